/*
 * Shows a non-cancelable spinner while a request identified by an id hash waits for its answer.
 * onCreate registers a response listener for that hash with the hosting ServiceConnectedActivity
 * and schedules a timeout on a Timer. The listener, the timeout task and onDestroy share that
 * Timer. An ACK cancels it and closes the dialog; otherwise the timeout closes the dialog and
 * shows a "request timed out" snackbar.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import com.google.android.material.snackbar.Snackbar;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.MessageCodes;

import java.util.Timer;
import java.util.TimerTask;

public class AwaitResponseDialogFragment extends DialogFragment {
    private int mIdHash;
    private long mTimeout;
    private Timer mTimer;

    public static AwaitResponseDialogFragment newInstance(int id, long timeout) {
        AwaitResponseDialogFragment f = new AwaitResponseDialogFragment();
        Bundle args = new Bundle();
        args.putInt("id-hash", id);
        args.putLong("timeout", timeout);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Because the instance is retained, onCreate is not called again when the activity is
        // recreated, so the listener and timer are set up only once.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);

        setCancelable(false);

        mIdHash = getArguments().getInt("id-hash");
        mTimeout = getArguments().getLong("timeout");

        mTimer = new Timer("request-dialog-" + mIdHash);

        // add listener
        ((ServiceConnectedActivity) getActivity()).addResponseListener(mIdHash, msg -> {
            // Only ACK messages close the dialog; all others are ignored.
            if (msg.what == MessageCodes.ACK) {
                // The timer is nulled after cancelling, so onDestroy skips it.
                mTimer.cancel();
                mTimer.purge();
                mTimer = null;

                dismissAllowingStateLoss();
            }
        });

        // schedule timeout dialog
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's thread, so the UI work is posted to the main thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    // The fragment may already be detached when the timeout fires; then there is
                    // no activity to show a snackbar in.
                    if (getActivity() == null) {
                        return;
                    }
                    dismissAllowingStateLoss();
                    Common.showIdemColoredSnackbar(getActivity().findViewById(android.R.id.content), AwaitResponseDialogFragment.this.getContext().getResources().getString(R.string.request_timed_out), Snackbar.LENGTH_SHORT);
                });
            }
        }, mTimeout);
    }

    @Override
    public void onDestroy() {
        // Null when an ACK has already stopped the timer; otherwise this stops a timeout still
        // pending.
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        return progressDialog;
    }
}
