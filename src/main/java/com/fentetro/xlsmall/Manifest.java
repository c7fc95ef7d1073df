/*
 * Holds, as a constant, the app's custom push-message permission name.
 */
package com.fentetro.xlsmall;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.fentetro.xlsmall.permission.JPUSH_MESSAGE";
    }
}
