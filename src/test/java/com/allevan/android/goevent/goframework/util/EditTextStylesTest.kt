/*
 * Checks under Robolectric that applying the edit-text theme gives an EditText a GradientDrawable
 * border whose stroke uses the disabled-button colour and the edit_text_size width, while the text
 * takes the holo theme colour and the hint takes the hint colour.
 */
package com.allevan.android.goevent.goframework.util

import android.graphics.drawable.GradientDrawable
import android.widget.EditText
import com.allevan.Kadetten.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EditTextStylesTest {
    @Test
    fun appliesThemeBorderTextAndHintColours() {
        val app = RuntimeEnvironment.getApplication()
        val editText = EditText(app)
        EditTextStyles.applyEditTextTheme(editText)
        // A null view is passed as well, and the test expects the call to return without throwing.
        EditTextStyles.applyEditTextTheme(null)
        val border = shadowOf(editText.background as GradientDrawable)
        val colours = listOf(R.color.button_background_disabled, R.color.holo_theme, R.color.text_hint).map { app.getColor(it) }
        assertEquals(colours, listOf(border.strokeColor, editText.currentTextColor, editText.currentHintTextColor))
        // Requires the three resource colours to differ, so a swapped assignment of stroke, text
        // and hint cannot still pass.
        assertEquals(3, colours.toSet().size)
        assertEquals(app.resources.getDimensionPixelSize(R.dimen.edit_text_size), border.strokeWidth)
    }
}
