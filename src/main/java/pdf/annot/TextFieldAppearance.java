/*
 * Fills in defaults on one form field from the document. apply fetches the field with b(null) and,
 * when one is returned, initFormDefaults does the following: it sets a default string when b() is
 * empty, creates a widget when c() returns none, and adds the i.H3 and i.qb entries when the
 * widget's i.i3 dictionary lacks them. Each object it changes is flagged with F1(true).
 */
package pdf.annot;

import j5.i;
import o5.e_2;
import o5.l_2;
import v5.c0_2;

public class TextFieldAppearance extends BaseDocumentHandler {

    public TextFieldAppearance(e_2 document)
    {
        super(document);
    }

    private void initFormDefaults(l6.d_2 field)
    {
        if (field.b().length() == 0) {
            String da = "/Helv 0 Tf 0 g ";
            field.j(da);
            field.getCOSObject().F1(true);
        }
        l_2 widget = field.c();
        if (widget == null) {
            widget = new l_2();
            field.k(widget);
            field.getCOSObject().F1(true);
        }
        j5.d_2 cosWidget = widget.getCOSObject();
        j5.d_2 ap = cosWidget.J0(i.i3);
        // An empty dictionary is created and stored under i.i3, so the two w0 checks below always
        // have a dictionary to test.
        if (ap == null) {
            ap = new j5.d_2();
            widget.getCOSObject().y1(i.i3, ap);
        }
        if (!ap.w0(i.H3)) {
            widget.H(i.H3, c0_2.A);
            widget.getCOSObject().F1(true);
            ap.F1(true);
        }
        if (!ap.w0(i.qb)) {
            widget.H(i.qb, c0_2.J);
            widget.getCOSObject().F1(true);
            ap.F1(true);
        }
    }

    public void apply()
    {
        l6.d_2 field = document.n().b(null);
        if (field != null) {
            initFormDefaults(field);
        }
    }
}
