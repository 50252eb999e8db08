/*
 * Action strings for broadcast intents, shared so that senders and receivers match.
 */
package eu.ralvara.app.receiver;

public class ReceiverAction {
	public static final String KILL = "com.zendazo.action.kill";
	public static final String KILL_ALL = "com.zendazo.action.kill_all";
	public static final String NOTIFY = "com.zendazo.action.notify";
}
