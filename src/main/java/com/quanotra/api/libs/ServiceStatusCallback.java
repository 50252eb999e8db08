package com.quanotra.api.libs;

/**
 * Required by the two-argument constructors, which reject null and start binding immediately.
 */
public interface ServiceStatusCallback {
    /**
     * Used to notify that the service is ready to be used
     */
    public void ready();
}
