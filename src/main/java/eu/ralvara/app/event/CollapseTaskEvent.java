/*
 * Carries the Task to collapse; the constructor stores it and getTask returns it.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.Task;

public class CollapseTaskEvent {
    private Task task;

    public CollapseTaskEvent(Task task){
        this.task = task;
    }
    public Task getTask() {
        return task;
    }
}
