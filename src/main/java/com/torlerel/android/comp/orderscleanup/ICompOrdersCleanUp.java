package com.torlerel.android.comp.orderscleanup;

/**
 *  Interface for the Component that handles the deletion and archiving of old tours
 */
public interface ICompOrdersCleanUp
{
    String SHORT_NAME = "DeleteOldOrders";

    /**
     * In CompOrdersCleanUp this sends ArchiveOld only when archiving old orders is enabled.
     */
    void deleteOrders();
}
