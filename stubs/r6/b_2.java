// Stand-in for the tree-view sample's icon item (obfuscated r6.b_2, shipped with the tree-view
// library, not served): what one node of the folder tree shows and stands for. FoldersFragment2
// reads a icon, b label, c folder, d document, e kind (0 All, 1 folder, 2 document).
package r6;

public class b_2 {
    public int a;
    public String b;
    public String c;
    public String d;
    public int e;

    public b_2(int icon, String text, String folder, String document, int kind) {
        a = icon;
        b = text;
        c = folder;
        d = document;
        e = kind;
    }
}
