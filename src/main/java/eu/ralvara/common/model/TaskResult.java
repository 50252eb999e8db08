package eu.ralvara.common.model;

/**
 * A task a renderer handed back for a driver's input, and whether the app must be told of it.
 */
public class TaskResult {

	public enum ResultState {
		NONE,
		UPDATE_UI_REQUIRED
	}

	private final Task task;
	private final ResultState result;

	public TaskResult(Task task, ResultState result) {
		this.task = task;
		this.result = result;
	}

	public Task getTask() {
		return task;
	}

	public ResultState getResult() {
		return result;
	}
}
