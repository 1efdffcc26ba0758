package com.tortavia.ims;

/**
 * Permission name for cloud-to-device messages, scoped to this package. The app's own broadcasts
 * are sent and received with it, so no other app can read or send them.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.tortavia.ims.permission.C2D_MESSAGE"; 
    }
}
