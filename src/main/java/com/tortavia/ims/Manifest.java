package com.tortavia.ims;

/**
 * Permission name for cloud-to-device messages, scoped to this package.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.tortavia.ims.permission.C2D_MESSAGE"; 
    }
}
