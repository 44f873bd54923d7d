// Stand-in for the tree-view library's tree view (its obfuscated com.calroren.treeview.view.a_2, an
// AndroidTreeView-style widget; the library is not served): shows the nodes under a root (s6.b_2)
// as rows in a vertical scrolling list, children indented below their parent; a tap opens or
// closes a node and tells the click listener, a hold tells the node's row listener or else the
// long-click listener. FoldersFragment2 names its members: r() animation, x() auto toggle,
// s() container style, u() click listener, v() long-click listener, w() default row holder,
// l() the view, y() selection mode, j() open a node, e() add a node, o() remove a node,
// q() restore the open nodes from a saved state.
package com.calroren.treeview.view;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import s6.b_2;

public class a_2 {
    private final Context context;
    private final b_2 root;
    private boolean animate;
    private boolean autoToggle = true;
    private boolean selectionMode;
    private int containerStyle;
    private b_2.b_3 clickListener;
    private b_2.c longClickListener;
    private Class<? extends b_2.BaseNodeViewHolder> holderClass;
    private LinearLayout list;

    public a_2(Context context, b_2 root) {
        this.context = context;
        this.root = root;
    }

    public void r(boolean defaultAnimation) {
        animate = defaultAnimation;
    }

    public void x(boolean useAutoToggle) {
        autoToggle = useAutoToggle;
    }

    public void s(int style) {
        containerStyle = style;
    }

    public void u(b_2.b_3 listener) {
        clickListener = listener;
    }

    public void v(b_2.c listener) {
        longClickListener = listener;
    }

    public void w(Class<? extends b_2.BaseNodeViewHolder> holder) {
        holderClass = holder;
    }

    public void y(boolean enabled) {
        selectionMode = enabled;
        if (!enabled) clearSelection(root);
    }

    public View l() {
        Context themed = containerStyle != 0 ? new ContextThemeWrapper(context, containerStyle) : context;
        ScrollView scroll = new ScrollView(themed);
        list = new LinearLayout(themed);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        for (b_2 child : root.f()) list.addView(nodeView(child));
        return scroll;
    }

    public void j(b_2 node) {
        if (node == root) return;
        // open the parents first, so the node's rows exist
        if (node.k() != null && node.k() != root && !node.k().isExpanded()) j(node.k());
        setExpanded(node, true);
    }

    public void e(b_2 parent, b_2 child) {
        parent.a(child);
        ViewGroup container = parent == root ? list : (parent.isExpanded() ? containerOf(parent) : null);
        if (container != null) container.addView(nodeView(child));
    }

    public void o(b_2 node) {
        b_2 parent = node.k();
        if (parent == null) return;
        int index = parent.f().indexOf(node);
        parent.f().remove(index);
        ViewGroup container = parent == root ? list : containerOf(parent);
        if (container != null && index < container.getChildCount()) container.removeViewAt(index);
    }

    /** Opens the nodes a saved state names: paths of child indexes ("0:2"), separated by ';'. */
    public void q(String state) {
        for (String path : state.split(";")) {
            b_2 node = root;
            for (String step : path.split(":")) {
                int i;
                try {
                    i = Integer.parseInt(step.trim());
                } catch (NumberFormatException e) {
                    node = null;
                    break;
                }
                if (i < 0 || i >= node.f().size()) {
                    node = null;
                    break;
                }
                node = node.f().get(i);
            }
            if (node != null && node != root) j(node);
        }
    }

    /** The saved state that q() reads: the paths of the open nodes. */
    public String getSaveState() {
        List<String> paths = new ArrayList<>();
        collectOpen(root, "", paths);
        return String.join(";", paths);
    }

    private void collectOpen(b_2 node, String prefix, List<String> paths) {
        List<b_2> children = node.f();
        for (int i = 0; i < children.size(); i++) {
            b_2 child = children.get(i);
            if (!child.isExpanded()) continue;
            String path = prefix.isEmpty() ? String.valueOf(i) : prefix + ":" + i;
            paths.add(path);
            collectOpen(child, path, paths);
        }
    }

    private View nodeView(final b_2 node) {
        if (node.n() == null) {
            try {
                node.w(holderClass.getConstructor(Context.class).newInstance(context));
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Could not instantiate " + holderClass, e);
            }
        }
        LinearLayout frame = new LinearLayout(context);
        frame.setOrientation(LinearLayout.VERTICAL);
        View row = node.n().f();
        if (row.getParent() != null) ((ViewGroup) row.getParent()).removeView(row);
        frame.addView(row);
        LinearLayout children = new LinearLayout(context);
        children.setOrientation(LinearLayout.VERTICAL);
        children.setVisibility(node.isExpanded() ? View.VISIBLE : View.GONE);
        frame.addView(children);
        node.n().setNodeItemsView(children);
        if (node.isExpanded()) for (b_2 child : node.f()) children.addView(nodeView(child));
        row.setOnClickListener(v -> {
            if (selectionMode) {
                clearSelection(root);
                setSelected(node, true);
            }
            if (clickListener != null) clickListener.c(node, node.m());
            if (autoToggle) setExpanded(node, !node.isExpanded());
        });
        row.setOnLongClickListener(v -> {
            if (node.getRowListener() != null) {
                node.getRowListener().a(node, v, node.m());
                return true;
            }
            return longClickListener != null && longClickListener.g(node, node.m());
        });
        return frame;
    }

    private void setExpanded(b_2 node, boolean expanded) {
        ViewGroup children = containerOf(node);
        if (expanded && children != null && children.getChildCount() == 0) {
            for (b_2 child : node.f()) children.addView(nodeView(child));
        }
        node.setExpanded(expanded);
        if (children != null) {
            children.setVisibility(expanded ? View.VISIBLE : View.GONE);
            if (animate) children.setAlpha(expanded ? 0f : 1f);
            if (animate && expanded) children.animate().alpha(1f).setDuration(200).start();
        }
        if (node.n() != null) node.n().toggle(expanded);
    }

    private void clearSelection(b_2 node) {
        for (b_2 child : node.f()) {
            setSelected(child, false);
            clearSelection(child);
        }
    }

    private void setSelected(b_2 node, boolean selected) {
        if (node.n() != null && node.n().f() != null) node.n().f().setSelected(selected);
        node.setSelected(selected);
    }

    private ViewGroup containerOf(b_2 node) {
        return node.n() != null ? node.n().getNodeItemsView() : null;
    }
}
