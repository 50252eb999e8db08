/*
 * Wraps a DevMgrData object; the field is set once by the constructor and returned by the getter.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.DevMgrData;

public class DevMgrDataEvent {
    private DevMgrData devMgrData;

    public DevMgrDataEvent( DevMgrData devMgrData ) {
        this.devMgrData = devMgrData;
    }

    public DevMgrData getDevMgrData() {
        return devMgrData;
    }
}
