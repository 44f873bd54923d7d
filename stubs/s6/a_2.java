// Stand-in for the tree-view library's row listener (its obfuscated s6.a_2; see s6.b_2): called when
// a node's row is held, with the row's view, before the tree's default long-click listener.
package s6;

import android.view.View;

public interface a_2 {
    void a(b_2 node, View view, Object value);
}
