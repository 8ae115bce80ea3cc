package com.elmeto.autosender;

public class CompileTimeConstTemplate {
    /**
     * Placeholder token for the build year.
     */
    public static String BUILD_YEAR = "@BUILD_YEAR@";
}
