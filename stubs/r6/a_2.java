// Stand-in for the tree-view sample's icon row holder (obfuscated r6.a_2, see r6.b_2): one row with
// an open/closed arrow (R.id.arrow_icon, hidden for a node without children), the item's icon and
// its label (R.id.node_value), indented by the node's depth.
package r6;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvetec.mdscanlite.R;

import s6.b_2.BaseNodeViewHolder;

public class a_2 extends BaseNodeViewHolder {
    private ImageView arrow;

    public a_2(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(s6.b_2 node, Object value) {
        b_2 item = (b_2) value;
        float dp = context.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight((int) (48 * dp));
        row.setPadding((int) ((8 + 20 * Math.max(0, node.getLevel())) * dp), 0, (int) (8 * dp), 0);

        arrow = new ImageView(context);
        arrow.setId(R.id.arrow_icon);
        arrow.setVisibility(node.isLeaf() && item.e != 1 ? View.INVISIBLE : View.VISIBLE);
        row.addView(arrow, new LinearLayout.LayoutParams((int) (24 * dp), (int) (24 * dp)));

        ImageView icon = new ImageView(context);
        if (item.a != 0) icon.setImageResource(item.a);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (32 * dp), (int) (32 * dp));
        lp.setMargins((int) (4 * dp), 0, (int) (8 * dp), 0);
        row.addView(icon, lp);

        TextView label = new TextView(context);
        label.setId(R.id.node_value);
        label.setText(item.b);
        row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        toggle(node.isExpanded());
        return row;
    }

    @Override
    public void toggle(boolean expanded) {
        if (arrow != null) {
            arrow.setImageResource(expanded ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float);
        }
    }
}
