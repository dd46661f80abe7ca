/*
 * A vertical icon-over-label button for the details panel's action bar, carrying an int type that
 * getButtonType exposes to code that sorts or filters the button list.
 */
package io.pellatro.mapwizeui.details;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A labelled button of the details panel's action bar. Button types: 1 call, 2 website,
 * 4 information.
 */
public class ActionButton extends LinearLayout {

    private final int buttonType;

    public ActionButton(Context context, String label, int drawableRes, boolean highlighted, int buttonType, View.OnClickListener onClickListener) {
        super(context);
        this.buttonType = buttonType;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Padding is in raw pixels, not dp, so its visual size varies with screen density.
        setPadding(16, 8, 16, 8);
        ImageView icon = new ImageView(context);
        icon.setImageResource(drawableRes);
        addView(icon);
        TextView text = new TextView(context);
        text.setText(label);
        addView(text);
        // The highlighted flag is kept only as the view's selected state, so a selector drawable
        // or colour state list can style it; there is no separate field.
        setSelected(highlighted);
        // With a null listener no click handler is installed, rather than a no-op one.
        if (onClickListener != null) {
            setOnClickListener(onClickListener);
        }
    }

    public int getButtonType() {
        return buttonType;
    }
}
