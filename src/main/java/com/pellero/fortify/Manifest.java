/*
 * Exposes the app's custom message permission name as a string constant.
 */
package com.pellero.fortify;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.pellero.fortify.permission.C2D_MESSAGE";
    }
}
