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
	 * @param truckId: id of truck to couple/decouple
	 * @param truckName: name of truck to couple/decouple
	 * @param truckAction: action to perform for the truck
	 * @param trailerId: id of trailer to couple/decouple
	 * @param trailerName: name of trailer to couple/decouple
	 * @param trailerAction: action to perform for the trailer
	 * @return: success of the request
	 */
	public boolean couple (String truckId, String truckName, CouplingRequest.CouplingAction truckAction, String trailerId, String trailerName, CouplingRequest.CouplingAction trailerAction);
	
	/**
	 * trigger coupling command
	 * @param truckId: id of truck to couple to
	 * @param truckName: name of truck to couple to
	 * @param trailerId: id of trailer to couple to
	 * @param trailerName: name of trailer to couple to
	 * @return: success of the request
	 */
	public boolean couple (String truckId, String truckName, String trailerId, String trailerName);
	
	/**
	 * decouple trailer
	 * @param trailerId
	 * @return success of the request
	 */
	public boolean decoupleTrailer(String trailerId);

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
