package com.allevan.android.goevent.goframework.manager;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

/**
 * Theme colours by name: each is the colour resource of that name in the app's resources
 * (res/values/colors.xml).
 */
public class ThemeManager {

    private static final String RESOURCE_PACKAGE = "com.allevan.Kadetten";

    private static ThemeManager instance;

    private final Context context;

    private ThemeManager(Context context) {
        this.context = context;
    }

    /**
     * @return the instance for the application of the given context
     */
    public static synchronized ThemeManager getInstance(Context context) {
        final Context applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != applicationContext) {
            instance = new ThemeManager(applicationContext);
        }
        return instance;
    }

    /**
     * @return the colour of that name
     * @throws Resources.NotFoundException if the theme has no colour of that name
     */
    @SuppressWarnings("deprecation")
    public int getColor(String name) {
        final Resources resources = context.getResources();
        final int resourceId = resources.getIdentifier(name, "color", RESOURCE_PACKAGE);
        if (resourceId == 0) {
            throw new Resources.NotFoundException("No theme colour named " + name);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return resources.getColor(resourceId, context.getTheme());
        }
        return resources.getColor(resourceId);
    }
}
