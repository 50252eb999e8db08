/*
 * Custom permission names as string constants, for use wherever a permission name is needed as a
 * string.
 */
package com.solmetor.app.proxy.standalone;

public final class Manifest {
    public static final class permission {
        public static final String ACCESS_PROXY="com.zendazo.permission.ACCESS_PROXY";

        public static final String NAVI_INTERFACE="com.zendazo.permission.NAVI_INTERFACE";
    }

}
