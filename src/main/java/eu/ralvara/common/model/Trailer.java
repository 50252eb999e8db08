package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable model of the trailer coupled to the vehicle, like Vehicle: tabs name the pages the
 * app shows for it, and the requested name and state tell of a pending coupling request.
 */
public class Trailer implements Serializable {

	private static final long serialVersionUID = Constants.serialVersionUID;

	private String uniqueId;
	private String name;
	private String requestedName = null;
	private CouplingRequest.CouplingRequestState requestedState = null;
	private ArrayList<Integer> tabs;
	private ArrayList<Alert> trailerAlerts;
	private boolean useCouplingCtrl = false;

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRequestedName() {
		return requestedName;
	}

	public void setRequestedName(String requestedName) {
		this.requestedName = requestedName;
	}

	public CouplingRequest.CouplingRequestState getRequestedState() {
		return requestedState;
	}

	public void setRequestedState(CouplingRequest.CouplingRequestState requestedState) {
		this.requestedState = requestedState;
	}

	public ArrayList<Integer> getTabs() {
		return tabs;
	}

	public void setTabs(ArrayList<Integer> tabs) {
		this.tabs = tabs;
	}

	/**
	 * Counts the chamber tabs (code 2), as Vehicle does. Tabs must be set first.
	 */
	public int getChamberCount() {
		int cntMax = 0;
		for (Integer tab : this.getTabs()) {
			if (tab == 2) cntMax++;
		}
		return cntMax;
	}

	public ArrayList<Alert> getTrailerAlerts() {
		return trailerAlerts;
	}

	/**
	 * Keeps a copy of the given list.
	 */
	public void setTrailerAlerts(List<Alert> trailerAlerts) {
		this.trailerAlerts = new ArrayList<>(trailerAlerts);
	}

	/**
	 * True when the trailer comes from a coupling control unit.
	 */
	public boolean getUseCouplingCtrl() {
		return useCouplingCtrl;
	}

	public void setUseCouplingCtrl(boolean useCouplingCtrl) {
		this.useCouplingCtrl = useCouplingCtrl;
	}
}
