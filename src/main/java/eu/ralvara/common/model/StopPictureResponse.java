/*
 * Carries a success flag, a picture URL and a stop ID, all set once in the constructor and
 * read-only afterwards because there are no setters.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

public class StopPictureResponse implements Serializable {

	private boolean success;
	private String pictureURL;
	private String stopID;

	public StopPictureResponse( boolean success, String pictureURL, String stopID ){
		this.success = success;
		this.pictureURL = pictureURL;
		this.stopID = stopID;
	}

	public boolean isSuccess(){
		return success;
	}

	public String getPictureURL(){
		return pictureURL;
	}

	public String getStopID(){
		return stopID;
	}
}
