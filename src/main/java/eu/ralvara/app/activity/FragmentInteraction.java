/*
 * Contract through which fragments send Messages via their hosting activity and toggle its drawer
 * indicator. ServiceConnectedActivity implements every overload.
 */
package eu.ralvara.app.activity;

import android.os.Message;

public interface FragmentInteraction {
    public void sendMessage(Message message);
    public void sendMessage(Message message, ResponseListener responseListener);
    public void sendMessage(Message message, ResponseListener responseListener, long maxWaitTime);
    public void sendMessage(Message message, ResponseListener responseListener, long maxWaitTime, boolean queueIfNotConnected);

    void setDrawerIndicatorEnabled(boolean enabled);
}
