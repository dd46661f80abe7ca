/*
 * An ImageButton that only adds a fixed int type, read back by getButtonType, next to the icon it
 * is given.
 */
package io.pellatro.mapwizeui.details;

import android.content.Context;
import android.widget.ImageButton;

/**
 * A round icon button floating over the top edge of the details panel. Button types: 1 call,
 * 2 website.
 */
public class FloatingButton extends ImageButton {

    /**
     * Set once in the constructor and never changed afterwards.
     */
    private final int buttonType;

    public FloatingButton(Context context, int drawableRes, int buttonType) {
        super(context);
        this.buttonType = buttonType;
        setImageResource(drawableRes);
    }

    public int getButtonType() {
        return buttonType;
    }
}
