/*
 * Declares the flashlight permission name as a string constant in a nested holder class.
 */
package com.tordenor;

public final class Manifest {

    public final static class permission {

        public static final String FLASHLIGHT = "android.permission.FLASHLIGHT";
    }
}
