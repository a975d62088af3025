package com.DrabeVex.p179e;

public final class Manifest {
    /**
     * Holds the permission name as a constant string for code that references it.
     */
    public static final class permission {
        /**
         * Permission required to receive GCM push notifications.
         */
        public static final String C2D_MESSAGE = "com.DrabeVex.p179e.permission.C2D_MESSAGE";
    }
}
