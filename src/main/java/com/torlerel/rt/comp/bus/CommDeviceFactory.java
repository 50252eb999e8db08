/*
 * Keeps a process-wide registry from device type name to creator. Devices are built from a
 * configuration list whose "Name" item selects the creator and whose "Config" sublist is handed to
 * that creator.
 */
package com.torlerel.rt.comp.bus;

import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommDeviceFactory
{
	private static final Map<String, ICommDeviceCreator> mCreators = new ConcurrentHashMap<String, ICommDeviceCreator>();

	public static void registerCreator(String name, ICommDeviceCreator creator)
	{
	    mCreators.put(name, creator);
	}

	public static void unregisterCreator(String name)
	{
	    mCreators.remove(name);
	}

	public static Collection<String> getRegisteredCreatorNames()
	{
		// Returns the live key view of the concurrent map, so later registrations and removals
		// show up in it.
		return mCreators.keySet();
	}

	public static ICommDevice newInstance(FvDataList config) throws CommDeviceException, FvDataException
	{
		final String solutionName = config.getItemOrThrow("Name", FvDataString.class).mValue;
		// A name with no registered creator throws CommDeviceException before the "Config" item is
		// read.
		final ICommDeviceCreator creator = mCreators.get(solutionName);
		if (creator == null)
			throw new CommDeviceException("No comm device creator found for name: " + solutionName);

		FvDataList params = config.getItemOrThrow("Config", FvDataList.class);
		return creator.newInstance(params);
	}
}
