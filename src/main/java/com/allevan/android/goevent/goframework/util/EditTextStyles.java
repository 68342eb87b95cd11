/*
 * Gives an EditText a transparent rectangle outlined in a theme color, and sets its text and hint
 * colors from the same theme. applyEditTextTheme builds the outline through createStrokeDrawable
 * and looks up each color by key through ThemeManager.
 */
package com.allevan.android.goevent.goframework.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.EditText;

import com.allevan.Kadetten.R;
import com.allevan.android.goevent.gcframework.util.ViewStyleUtils;
import com.allevan.android.goevent.goframework.manager.ThemeManager;

public class EditTextStyles {

    /**
     * The stroke width comes from a dimension resource already converted to whole pixels. The fill
     * is transparent, so only the outline is drawn.
     */
    private static Drawable createStrokeDrawable(Context context, int strokeColor) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.TRANSPARENT);
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        int strokeSize = context.getResources().getDimensionPixelSize(R.dimen.edit_text_size);
        gradientDrawable.setStroke(strokeSize, strokeColor);
        return gradientDrawable;
    }

    public static final void applyEditTextTheme(EditText editText) {
        // A null field is ignored and nothing is styled.
        if(editText == null) {
            return;
        }
        ViewStyleUtils.setBackground(editText, createStrokeDrawable(editText.getContext(), ThemeManager.getInstance(editText.getContext()).getColor("button_background_disabled")));
        editText.setTextColor(ThemeManager.getInstance(editText.getContext()).getColor("holo_theme"));
        editText.setHintTextColor(ThemeManager.getInstance(editText.getContext()).getColor("text_hint"));
    }
}
