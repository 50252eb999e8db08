/*
 * Routes each Trace callback to the tinylog Logger method of the matching level, mapping verbose
 * to trace and warning to warn. The message is formatted as 'tag: message'. Overloads that carry a
 * Throwable hand it to tinylog as well, so its stack trace is logged with the entry.
 */
package com.solmetor.lib.proxy.common;

import com.torlerel.rt.core.Trace;

import org.pmw.tinylog.Logger;

public class TinylogTracer implements Trace.ITracer {

    @Override
    public void onVerboseTrace(String tag, String message) {
        // tinylog fills each '{}' from the arguments in order, so tag 'Net' with message 'up' is
        // logged as 'Net: up'.
        Logger.trace("{}: {}", tag, message);
    }

    @Override
    public void onVerboseTrace(String tag, String message, Throwable exception) {
        // In tinylog's signature the Throwable comes before the format string, not after it.
        Logger.trace(exception, "{}: {}", tag, message);
    }

    @Override
    public void onDebugTrace(String tag, String message) {
        Logger.debug("{}: {}", tag, message);
    }

    @Override
    public void onDebugTrace(String tag, String message, Throwable exception) {
        Logger.debug(exception, "{}: {}", tag, message);
    }

    @Override
    public void onInfoTrace(String tag, String message) {
        Logger.info("{}: {}", tag, message);
    }

    @Override
    public void onInfoTrace(String tag, String message, Throwable exception) {
        Logger.info(exception, "{}: {}", tag, message);
    }

    @Override
    public void onWarningTrace(String tag, String message) {
        Logger.warn("{}: {}", tag, message);
    }

    @Override
    public void onWarningTrace(String tag, String message, Throwable exception) {
        Logger.warn(exception, "{}: {}", tag, message);
    }

    @Override
    public void onErrorTrace(String tag, String message) {
        Logger.error("{}: {}", tag, message);
    }

    @Override
    public void onErrorTrace(String tag, String message, Throwable exception) {
        Logger.error(exception, "{}: {}", tag, message);
    }
}
