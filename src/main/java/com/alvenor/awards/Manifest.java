/*
 * Holds the app's custom message permission name as a constant.
 */
package com.alvenor.awards;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.alvenor.awards.permission.C2D_MESSAGE";
    }
}
