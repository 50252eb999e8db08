/*
 * Holds a single integer configuration key constant, nested in ConfigItemKey.
 */
package com.solmetor.lib.proxy.common.appmgr;

public class NoTimeConstants {

    public class ConfigItemKey {
        public static final int GIVE_ME_A_NAME = 40;
    }
}
