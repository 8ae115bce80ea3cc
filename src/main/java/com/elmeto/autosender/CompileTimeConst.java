package com.elmeto.autosender;

/**
 * Holds the values filled in at build time.
 */
public class CompileTimeConst {
    /**
     * Year the program was built.
     */
    public static String BUILD_YEAR = "2013";
}
