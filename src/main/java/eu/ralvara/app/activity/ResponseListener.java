/*
 * Callback that gets the service's reply Message to a sent request.
 */
package eu.ralvara.app.activity;

import android.os.Message;

public interface ResponseListener {
    void onResponse(Message message);
}
