package com.allevan.android.goevent.gcframework.util;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ViewStyleUtils {

    /**
     * Sets the background of the view; a null view is ignored and a null drawable removes the
     * background.
     */
    public static void setBackground(View view, Drawable drawable) {
        if (view == null) {
            return;
        }
        view.setBackground(drawable);
    }
}
