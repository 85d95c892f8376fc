/*
 * Makes the app's C2D_MESSAGE permission name available as a constant.
 */
package com.ralrivia.nightstorejj;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.ralrivia.nightstorejj.permission.C2D_MESSAGE";
    }
}
