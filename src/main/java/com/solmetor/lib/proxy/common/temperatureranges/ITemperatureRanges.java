/*
 * Contract for reading all temperature ranges and for storing and fetching the range assigned to
 * one temperature index of a named asset; COMP_NAME is this component's name in the framework.
 */
package com.solmetor.lib.proxy.common.temperatureranges;

import eu.ralvara.common.model.TemperatureRange;

import java.util.List;

public interface ITemperatureRanges {
	/** the name for this comp in the framework */
	static final String COMP_NAME = "TempRanges"; 
	//--------------------------------------------------------------------------
	/** 
	 * @return all available temperature ranges
	 */
	List<TemperatureRange> getRanges();
	//--------------------------------------------------------------------------
	TemperatureRange getTemperatureRange(String assetName, int temperatureIndex);
	//--------------------------------------------------------------------------
	void setTemperatureRange(String assetName, int temperatureIndex, String temperatureRangeName);
}
