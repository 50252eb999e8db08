package com.torlerel.rt.core.msg;

/**
 * Interface that (normally) every Component that wants to receive Messages has to implement.
 *
 */
public interface IMessageReceiver {

    /**
     * Get the component ID.
     * @return 0, if not used for the component, otherwise the component ID
     */
    public int getCompId();

    /**
     * Get the component name.
     * @return	null, if not used, otherwise the component name
     */
    public String getName();

    /**
     * Receive a message.
     * @param eventMessage the message
     */
    public void trigger(ETFMessage eventMessage);

    /**
     * Called when the timer with the given ID has fired.
     * @param timerId the timer ID
     */
    public void onTimer(int timerId);
}
