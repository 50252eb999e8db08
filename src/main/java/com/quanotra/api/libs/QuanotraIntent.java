package com.quanotra.api.libs;

/**
 * Receivers match action strings exactly, so this value must equal what the broadcaster sends.
 */
public class QuanotraIntent {
    /**
     * Triggered when the ignition is turned off
     */
    public static final String ACTION_CRADLE_ACC_OFF = "com.quanotra.intent.action.CRADLE_ACC_OFF";
}
