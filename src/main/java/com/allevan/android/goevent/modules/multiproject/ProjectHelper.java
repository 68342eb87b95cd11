package com.allevan.android.goevent.modules.multiproject;

/**
 * Settings of the project this build is made for.
 */
public class ProjectHelper {

    /**
     * Slug of the project, also carried by the fixed preference keys ("sound_kadetten-2022").
     */
    private static final String PROJECT_SLUG = "kadetten-2022";

    public static String getProjectSlug() {
        return PROJECT_SLUG;
    }
}
