// Stand-in for the tree-view library's tree node (its obfuscated s6.b_2, an AndroidTreeView-style
// TreeNode; the library is not served): a value, a parent, children, a view holder that draws the
// node's row, and the listeners named b_3 (click) and c (long click). FoldersFragment2 and
// MoveFolderTask name its members: r() root, a() add child, b() add children, c() remove all
// children, f() children, k() parent, m()/v() value, n()/w() view holder, t() row listener,
// y() redraw the row.
package s6;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class b_2 {
    /** Called when a node's row is tapped. */
    public interface b_3 {
        void c(b_2 node, Object value);
    }

    /** Called when a node's row is held; true when the event was used. */
    public interface c {
        boolean g(b_2 node, Object value);
    }

    /** Draws one node's row; the tree view makes one per node. */
    public abstract static class BaseNodeViewHolder {
        protected Context context;
        protected b_2 node;
        private View view;
        ViewGroup childrenContainer;

        public BaseNodeViewHolder(Context context) {
            this.context = context;
        }

        public abstract View createNodeView(b_2 node, Object value);

        /** Shows whether the node is open (e.g. by its arrow). */
        public void toggle(boolean expanded) {
        }

        /** The node's row, made on first use. */
        public View f() {
            if (view == null) view = createNodeView(node, node.value);
            return view;
        }

        /** The container of the children's rows, set by the tree view. */
        public ViewGroup getNodeItemsView() {
            return childrenContainer;
        }

        public void setNodeItemsView(ViewGroup container) {
            childrenContainer = container;
        }

        void dropView() {
            view = null;
        }
    }

    private Object value;
    private b_2 parent;
    private final List<b_2> children = new ArrayList<>();
    private BaseNodeViewHolder holder;
    private s6.a_2 rowListener;
    boolean expanded;
    boolean selected;

    public b_2(Object value) {
        this.value = value;
    }

    public static b_2 r() {
        b_2 root = new b_2(null);
        root.expanded = true;
        return root;
    }

    public b_2 a(b_2 child) {
        child.parent = this;
        children.add(child);
        return this;
    }

    public b_2 b(b_2... nodes) {
        for (b_2 n : nodes) a(n);
        return this;
    }

    /** Removes all children, from the tree and from the screen. */
    public void c() {
        if (holder != null && holder.childrenContainer != null) holder.childrenContainer.removeAllViews();
        for (b_2 child : children) child.parent = null;
        children.clear();
    }

    public List<b_2> f() {
        return children;
    }

    public b_2 k() {
        return parent;
    }

    public Object m() {
        return value;
    }

    public void v(Object value) {
        this.value = value;
    }

    public BaseNodeViewHolder n() {
        return holder;
    }

    public b_2 w(BaseNodeViewHolder holder) {
        this.holder = holder;
        if (holder != null) holder.node = this;
        return this;
    }

    /** Sets the listener that a hold on this node's row reaches first, with the row as anchor. */
    public void t(s6.a_2 listener) {
        rowListener = listener;
    }

    public s6.a_2 getRowListener() {
        return rowListener;
    }

    /** Redraws the node's row from its value, e.g. after a configuration change. */
    public void y() {
        if (holder == null || holder.view == null) return;
        View old = holder.view;
        ViewGroup frame = (ViewGroup) old.getParent();
        holder.dropView();
        if (frame != null) {
            int index = frame.indexOfChild(old);
            frame.removeView(old);
            frame.addView(holder.f(), index);
            holder.toggle(expanded);
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    /** 0 for the children of the root. */
    public int getLevel() {
        int level = -1;
        for (b_2 p = parent; p != null; p = p.parent) level++;
        return level;
    }
}
