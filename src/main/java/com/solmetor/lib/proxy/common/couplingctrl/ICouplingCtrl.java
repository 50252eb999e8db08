package com.solmetor.lib.proxy.common.couplingctrl;

import eu.ralvara.common.model.BaseAsset;
import eu.ralvara.common.model.CouplingRequest;
import eu.ralvara.common.model.CouplingState;

import java.util.ArrayList;

/**
 * SHORT_NAME is the same string that CouplingCtrlHelper uses as its log tag.
 */
public interface ICouplingCtrl {
	
	public static final String SHORT_NAME = "CouplingCtrl";
	
	/**
	 * trigger coupling command
	 * @param truckName: name of truck to couple/decouple
	 * @param truckId: id of truck to couple/decouple
	 * @param truckAction: action to perform for the truck
	 * @param trailerName: name of trailer to couple/decouple
	 * @param trailerId: id of trailer to couple/decouple
	 * @param trailerAction: action to perform for the trailer
	 * @return: success of the request
	 */
	public boolean couple (String truckName, String truckId, CouplingRequest.CouplingAction truckAction, String trailerName, String trailerId, CouplingRequest.CouplingAction trailerAction);
	
	/**
	 * trigger coupling command
	 * @param truckName: name of truck to couple to
	 * @param truckId: id of truck to couple to
	 * @param trailerName: name of trailer to couple to
	 * @param trailerId: id of trailer to couple to
	 * @return: success of the request
	 */
	public boolean couple (String truckName, String truckId, String trailerName, String trailerId);
	
	/**
	 * decouple trailer
	 * @param trailerName
	 * @return success of the request
	 */
	public boolean decoupleTrailer(String trailerName);

	/**
	 * get current coupling state
	 * @return: current coupling state
	 */
	public CouplingState getCurrentCouplingState();
	
	/**
	 * get last truck assets coupled
	 * @return: recently coupled truck assets
	 */
	public ArrayList<BaseAsset> getTruckMruList();
	
	/**
	 * get last trailer assets coupled
	 * @return: recently coupled trailer assets
	 */
	public ArrayList<BaseAsset> getTrailerMruList();
	
}
