package com.zendazo.lib_devmgr.fleetdevmgr;

import eu.ralvara.common.model.ManagedFleetDevConnInfo;

/**
 * When disconnecting, the manager passes an empty ManagedFleetDevConnInfo to
 * setAcceptedFleetDevParams.
 */
public interface IManagedFleetDevConnection
{
    /**
     * Set the accepted fleet device parameter.
     */
	public void setAcceptedFleetDevParams(ManagedFleetDevConnInfo deviceInfo);

    /**
     * Returns the current managed device connection info.
     */
    public ManagedFleetDevConnInfo getManagedDevConnInfo();
}
