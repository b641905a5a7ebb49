/*
 * Declares the app's custom permission name as a nested string constant.
 */
package com.jalleria.juventuscam;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.jalleria.juventuscam.permission.C2D_MESSAGE";
    }
}
