/*
 * Holds one permission-name string constant in a nested permission class.
 */
package com.fenvovio.crosscheck;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.fenvovio.crosscheck.permission.MAPS_RECEIVE";
    }
}
