/*
 * Wraps a SysNotifications object; the constructor stores it, and getSysNotes returns that same
 * reference.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.SysNotifications;

public class SysNotificationsEvent {
    private SysNotifications mSysNotes;

    public SysNotificationsEvent( SysNotifications sysNotes ) {
        mSysNotes = sysNotes;
    }

    public SysNotifications getSysNotes() {
        return mSysNotes;
    }
}
