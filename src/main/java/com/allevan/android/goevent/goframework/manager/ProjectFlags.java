package com.allevan.android.goevent.goframework.manager;

/**
 * Feature flags of the project this build is made for.
 */
public class ProjectFlags {

    /**
     * Whether the project is a Deezer project; the kadetten-2022 project is not.
     */
    private static final boolean DEEZER_PROJECT = false;

    public static boolean isDeezer() {
        return DEEZER_PROJECT;
    }
}
