/*
 * Serializable holder for one vehicle's data: mileage and service distance, tire pressure and axle
 * flag, identifiers and names, a picture link, alerts, integer tab codes, onboard-unit type and
 * access, and a pending name or coupling state request. Callers fill it through setters, or get a
 * populated sample from createDummy keyed by an id. getChamberCount is the only derived value; it
 * reads tabs, so tabs must be set first. Getters return the stored lists themselves, so changes
 * made through them alter this vehicle.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.Constants;
import eu.ralvara.common.model.gwproconfig.ObuAccess;

import java.io.Serializable;
import java.util.ArrayList;

public class Vehicle implements Serializable {
	/**
	 * Uses the shared constant, so model classes that use it serialize under one version; changing
	 * it makes older serialized vehicles fail to deserialize.
	 */
	private static final long serialVersionUID = Constants.serialVersionUID;

	private Integer mileage;
	private Integer serviceDistance;
	/**
	 * Wrapper types here and below allow null for unknown values; unboxing a null from
	 * isAxleLifted or isBleFeatureMissing in a condition throws NullPointerException.
	 */
	private Boolean axleLifted;
	private Double tirePressure;
	
	private String uniqueId;
	private String name;
	private String vehicleRef01;
	private String vehicleRef02;
	private String requestedName = null;
	private CouplingRequest.CouplingRequestState requestedState = null;

	private String pictureUrl;
	private ArrayList<Alert> vehicleAlerts;
	
	private ArrayList<Integer> tabs;
	private OBU.OBUType obuType;
	private Boolean bleFeatureMissing;
	private ObuAccess obuAccess = null;
	
	/**
	 * Builds a sample vehicle by setting common values first, then name, reference and picture per
	 * id for "1" to "7". Any other id keeps only the common values, with no name, picture or
	 * alerts. A null id throws NullPointerException at the string switch.
	 */
	public static Vehicle createDummy(String vehicleId) {
		int severityNone = 0;
		int severityEmergency = 3;
		
		Vehicle veh = new Vehicle();
		veh.setUniqueId(vehicleId);
		
		veh.setMileage(1234567);
		veh.setServiceDistance(6543);
		// Default reference only; each case below replaces it with the number that leads the name,
		// e.g. id "3" ends with "640".
		veh.setVehicleRef01("VIN 134563245678964323245");
		
		// The list is attached only for ids "1" and "2"; for other ids vehicleAlerts stays null,
		// not empty.
		ArrayList<Alert> almList = new ArrayList<>();
		switch (vehicleId) {
		case "1":
			veh.setName("528 - Scania");
			veh.setVehicleRef01("528");
			veh.setPictureUrl("https://pictures.example/pubpix/truck.png");
			almList.add(Alert.createDummy(severityEmergency, "https://pictures.example/pubpix/ic_dot_red.png"));
			veh.setVehicleAlerts(almList);
			break;
		case "2":
			veh.setName("431 - Iveco");
			veh.setVehicleRef01("431");
			veh.setPictureUrl("https://pictures.example/pubpix/truck.png");
			almList.add(Alert.createDummy(severityEmergency, "https://pictures.example/pubpix/ic_dot_red.png"));
			almList.add(Alert.createDummy(severityNone, "https://pictures.example/pubpix/ThermoKing_alarm_rot.png"));
			veh.setVehicleAlerts(almList);
			break;
		case "3":
			veh.setName("640 - Iveco");
			veh.setVehicleRef01("640");
			veh.setPictureUrl("https://pictures.example/pubpix/truck.png");
			break;
		case "4":
			veh.setName("188 - Renault");
			veh.setVehicleRef01("188");
			veh.setPictureUrl("https://pictures.example/pubpix/truck.png");
			break;
		case "5":
			veh.setName("189 - Scania");
			veh.setVehicleRef01("189");
			veh.setPictureUrl("https://pictures.example/pubpix/truck.png");
			break;
		case "6":
			veh.setName("709 - MAN");
			veh.setVehicleRef01("709");
			veh.setPictureUrl("https://pictures.example/pubpix/truck.png");
			break;
		case "7":
			veh.setName("173 - MAN");
			veh.setVehicleRef01("173");
			veh.setPictureUrl("https://pictures.example/pubpix/truck.png");
			break;
		}
		
		// Every sample gets tabs [0, 4], which has no entry equal to 2, so getChamberCount returns
		// 0 for them.
		ArrayList<Integer> tabsList = new ArrayList<>();
		tabsList.add(0);
		tabsList.add(4);
		veh.setTabs(tabsList);
		return veh;
	}

	public Integer getMileage() {
		return mileage;
	}

	public void setMileage(Integer mileage) {
		this.mileage = mileage;
	}

	public Integer getServiceDistance() {
		return serviceDistance;
	}

	public void setServiceDistance(Integer serviceDistance) {
		this.serviceDistance = serviceDistance;
	}

	public Boolean isAxleLifted() {
		return axleLifted;
	}

	public void setAxleLifted(Boolean axleLifted) {
		this.axleLifted = axleLifted;
	}

	public Double getTirePressure() {
		return tirePressure;
	}

	public void setTirePressure(Double tirePressure) {
		this.tirePressure = tirePressure;
	}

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

	public String getVehicleRef01() {
		return vehicleRef01;
	}

	public void setVehicleRef01(String vehicleRef01) {
		this.vehicleRef01 = vehicleRef01;
	}

	public String getVehicleRef02() {
		return vehicleRef02;
	}

	public void setVehicleRef02(String vehicleRef02) {
		this.vehicleRef02 = vehicleRef02;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}

	public ArrayList<Alert> getVehicleAlerts() {
		return vehicleAlerts;
	}

	public void setVehicleAlerts(ArrayList<Alert> vehicleAlerts) {
		this.vehicleAlerts = vehicleAlerts;
	}

	public ArrayList<Integer> getTabs() {
		return tabs;
	}

	public void setTabs(ArrayList<Integer> tabs) {
		this.tabs = tabs;
	}

	/**
	 * Counts the entries of tabs that equal 2, e.g. [0, 2, 2, 4] gives 2. It throws
	 * NullPointerException if tabs is null or holds a null entry, because each element is unboxed
	 * for the comparison.
	 */
	public int getChamberCount() {
		int cntMax = 0;
		for (Integer tab : this.getTabs()) {
			if (tab == 2) cntMax++;
		}
		return cntMax;
	}
	
	public OBU.OBUType getObuType() {
		return obuType;
	}

	public void setObuType(OBU.OBUType obuType) {
		this.obuType = obuType;
	}

	public ObuAccess getObuAccess() {
		return obuAccess;
	}

	public void setObuAccess(ObuAccess obuAccess) {
		this.obuAccess = obuAccess;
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

	public Boolean isBleFeatureMissing() {
		return bleFeatureMissing;
	}

	public void setBleFeatureMissing(Boolean bleFeatureMissing) {
		this.bleFeatureMissing = bleFeatureMissing;
	}
}
