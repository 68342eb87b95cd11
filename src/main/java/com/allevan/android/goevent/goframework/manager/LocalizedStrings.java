package com.allevan.android.goevent.goframework.manager;

import android.content.Context;
import android.content.res.Resources;

/**
 * Texts known by number. Each text is the string resource "localized_{number}" of the app's
 * resources (res/values/localized_strings.xml).
 */
public class LocalizedStrings {

    private static final String RESOURCE_PACKAGE = "com.allevan.Kadetten";

    private static LocalizedStrings instance;

    private final Context context;

    private LocalizedStrings(Context context) {
        this.context = context;
    }

    /**
     * @return the instance for the application of the given context
     */
    public static synchronized LocalizedStrings getInstance(Context context) {
        final Context applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != applicationContext) {
            instance = new LocalizedStrings(applicationContext);
        }
        return instance;
    }

    /**
     * @return the text of the number, or null if there is none
     */
    public String getString(int id) {
        final Resources resources = context.getResources();
        final int resourceId = resources.getIdentifier("localized_" + id, "string", RESOURCE_PACKAGE);
        if (resourceId == 0) {
            return null;
        }
        return resources.getString(resourceId);
    }
}
