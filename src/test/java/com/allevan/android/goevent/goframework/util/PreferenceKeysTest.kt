/*
 * Checks the preference key helper: type names and numeric ids map both ways, and slug-based keys
 * end in the current project slug.
 */
package com.allevan.android.goevent.goframework.util

import com.allevan.android.goevent.modules.multiproject.ProjectHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferenceKeysTest {
    @Test
    fun typeNamesAndIdsShareCodes() {
        // An unknown, plural or null name gives 0 rather than failing.
        assertEquals(listOf(4, 8, 0, 0, 0), listOf("venue", "allevanAd", "ads", "unknown", null).map { PreferenceKeys.getTypeId(it) })
        // An id with no type, such as 5, gives null.
        assertEquals(listOf("venue", null, "allevanAd"), listOf(4, 5, 8).map { PreferenceKeys.getTypeName(it) })
        // Plurals have their own ids: 6 gives venues, while 8 gives ads for the type whose
        // singular is allevanAd.
        assertEquals(listOf("venues", null, "ads"), listOf(6, 5, 8).map { PreferenceKeys.getTypePluralName(it) })
    }

    @Test
    fun slugKeysUseTheProjectOfTheFixedKeys() {
        val slug = ProjectHelper.getProjectSlug()
        assertEquals(PreferenceKeys.getSoundKey(), "sound_$slug")
        assertEquals(listOf("favorites_kadetten-2022", "root_state_kadetten-2022"),
            listOf(PreferenceKeys.getFavoritesKey(), PreferenceKeys.getRootStateKey()))
    }
}
