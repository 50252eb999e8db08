package com.torlerel.rt.core.transaction;

/**
 * Thrown by an Action to fail its transaction.
 */
public class ActionFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public ActionFailedException(String text) {
        super(text);
    }
}
