package com.torlerel.rt.comp.bus;

import com.torlerel.rt.core.fvdata.FvDataList;

/**
 * Builds a communication device from its configuration sublist.
 */
public interface ICommDeviceCreator
{
	public ICommDevice newInstance(FvDataList config) throws CommDeviceException;
}
