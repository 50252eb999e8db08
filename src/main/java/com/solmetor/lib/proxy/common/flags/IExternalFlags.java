/*
 * Declares a query for whether a named external flag is enabled.
 */
package com.solmetor.lib.proxy.common.flags;

public interface IExternalFlags {
    String COMP_NAME = "ExternalFlags";

    boolean isFlagEnabled(String flagName);
}
