/*
 * Wraps one TaskPictureResponse, given at construction, so it can be passed on as a single event
 * object and read back through its getter.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.TaskPictureResponse;

public class TaskPictureUploadedEvent
{
    private TaskPictureResponse mTaskPictureResponse;

    public TaskPictureUploadedEvent(TaskPictureResponse taskPictureResponse)
    {
        this.mTaskPictureResponse = taskPictureResponse;
    }

    /** get TaskPictureResponse */
    public TaskPictureResponse getTaskPictureResponse() { return this.mTaskPictureResponse; }
}
