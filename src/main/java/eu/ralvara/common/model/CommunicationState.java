/*
 * Serializable connection status report: a unique id, an overall ok flag, a message, the Wi-Fi
 * SSID and whether the server is reachable. createDummy builds a "no server connection" state with
 * an empty SSID and a fresh random UUID, so each dummy gets a distinct id.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;
import java.util.UUID;

public class CommunicationState implements Serializable {
	private static final long serialVersionUID = Constants.serialVersionUID;

	private String uniqueId;
	private Boolean allOk;
	private String message;
	private String wifi_ssid;
	private Boolean connectedToServer;

	public static CommunicationState createDummy(){
		CommunicationState state = new CommunicationState();
		state.setUniqueId(UUID.randomUUID().toString());
		state.setAllOk(false);
		state.setMessage("Keine Verbindung zum Server");
		state.setWifiSSID("");
		state.setConnectedToServer(false);
		return state;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public Boolean getAllOk() {
		return allOk;
	}

	public void setAllOk(Boolean allOk) {
		this.allOk = allOk;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}


	public String getWifiSSID() {
		return wifi_ssid;
	}

	public void setWifiSSID(String wifi_ssid) {
		this.wifi_ssid = wifi_ssid;
	}

	/**
	 * Returns a Boolean that is null until set, so using it directly in a condition can throw
	 * NullPointerException on unboxing.
	 */
	public Boolean isConnectedToServer() {
		return connectedToServer;
	}

	public void setConnectedToServer(Boolean connectedToServer) {
		this.connectedToServer = connectedToServer;
	}

}
