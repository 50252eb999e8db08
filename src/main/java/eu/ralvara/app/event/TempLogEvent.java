/*
 * Holds one TempLog, set once in the constructor and only read through the getter.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.templog.TempLog;

public class TempLogEvent {

    private final TempLog tempLog;

    public TempLogEvent(TempLog tempLog) {
        this.tempLog = tempLog;
    }

    public TempLog getTempLog() {
        return tempLog;
    }

}
