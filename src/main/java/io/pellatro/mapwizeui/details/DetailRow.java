/*
 * A horizontal icon-and-label row of the details panel. It stores a row type and a priority flag,
 * which callers read back through the getters. The view itself never sorts or reorders anything by
 * them.
 */
package io.pellatro.mapwizeui.details;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One line of the details panel: an icon and a label. Row types: 1 floor, 2 phone, 3 website,
 * 6 report. Priority rows are sorted first.
 */
public class DetailRow extends LinearLayout {

    private final boolean priority;
    private final int rowType;

    public DetailRow(Context context, String label, int drawableRes, boolean priority, int rowType, View.OnClickListener onClickListener) {
        super(context);
        this.priority = priority;
        this.rowType = rowType;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(context);
        icon.setImageResource(drawableRes);
        addView(icon);
        TextView text = new TextView(context);
        text.setText(label);
        // Padding goes on the label only, in raw pixels, so the icon sits flush with the row's
        // edge.
        text.setPadding(16, 8, 16, 8);
        addView(text);
        // A null listener leaves the row without a click handler from this constructor.
        if (onClickListener != null) {
            setOnClickListener(onClickListener);
        }
    }

    public int getRowType() {
        return rowType;
    }

    public boolean isPriority() {
        return priority;
    }
}
