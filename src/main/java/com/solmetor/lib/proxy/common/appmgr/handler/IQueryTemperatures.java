/*
 * Supplies temperature data for one asset index, failing with the temperatures handler's
 * exception.
 */
package com.solmetor.lib.proxy.common.appmgr.handler;

import eu.ralvara.common.model.Temperatures;

public interface IQueryTemperatures
{
	Temperatures queryTemperatures(final Integer assetIndex) throws TemperaturesHandler.QueryFailedException;
}
