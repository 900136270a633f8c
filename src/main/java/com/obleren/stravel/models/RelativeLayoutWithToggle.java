/*
 * A RelativeLayout that carries its own visible/hidden flag, set from a boolean and read back
 * either as 1 or 0 or as a boolean. The flag starts at 0 (HIDDEN), and the shown code never
 * changes the view's actual visibility.
 */
package com.obleren.stravel.models;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RelativeLayoutWithToggle extends RelativeLayout {

    public static int VISIBLE = 1;
    public static int HIDDEN = 0;
    private int visible;

    public RelativeLayoutWithToggle(Context context) {
        super(context);
    }

    public RelativeLayoutWithToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        if (visible) {
            this.visible = VISIBLE;
        } else {
            this.visible = HIDDEN;
        }
    }

    public boolean isVisible() {
        return visible == VISIBLE;
    }
}
