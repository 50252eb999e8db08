/*
 * TaskPictureResponse carries the result of a task picture operation: a success flag, a picture
 * URL and a task id, set once in the constructor and then only read through getters.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

public class TaskPictureResponse implements Serializable
{
	private boolean success;
	private String pictureURL;
	private String taskID;

	public TaskPictureResponse(boolean success, String pictureURL, String taskID)
	{
		this.success = success;
		this.pictureURL = pictureURL;
		this.taskID = taskID;
	}
	public boolean isSuccess() { return success; }
	public String getPictureURL() { return pictureURL; }
	public String getTaskID() { return taskID; }
}
