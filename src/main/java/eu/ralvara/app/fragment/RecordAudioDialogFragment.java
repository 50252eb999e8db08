/*
 * Records a mono AAC clip from the microphone into a timestamp-named .3gp file in the external
 * cache directory, lets the user play it back, and on save sends the file path to the service.
 * onCreate configures and prepares the recorder, and onViewCreated wires the play, cancel and save
 * buttons and starts recording at once. One Timer field drives both the recording countdown and
 * the playback progress, so each start cancels the previous timer first, and the progress bar
 * changes its max to switch between the two roles. onDestroy cancels the timer and releases the
 * recorder and the player.
 */
package eu.ralvara.app.fragment;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DriverAction;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class RecordAudioDialogFragment extends DialogFragment {

    /**
     * Set to null when prepare fails, which turns startRecording and stopRecording into no-ops.
     */
    private MediaRecorder mMediaRecorder;
    private MediaPlayer mMediaPlayer;
    private Timer mProgressTimer;
    public ProgressBar mProgressView;
    public View mFinishedView;
    /**
     * Created once in onCreate and shared by the recorder, the player and the save action; its
     * name is the creation time in milliseconds plus ".3gp".
     */
    private File mFile;
    /**
     * Wall-clock time at which recording began, read by each timer tick to compute the elapsed
     * time.
     */
    private long mRecordStartTimestamp;

    public RecordAudioDialogFragment() {
        super();
    }


    public static RecordAudioDialogFragment newInstance() {
        return new RecordAudioDialogFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMediaRecorder = new MediaRecorder();
        mFile = new File(getActivity().getExternalCacheDir(), System.currentTimeMillis()+".3gp");

        setStyle(DialogFragment.STYLE_NO_TITLE,0);

        // Prepares the recorder here so that startRecording, called from onViewCreated, can call
        // start directly; MediaRecorder requires prepare before start.
        initMediaRecorder();
    }

    /**
     * The system calls this to get the DialogFragment's layout, regardless
     * of whether it's being displayed as a dialog or an embedded fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout to use as dialog or embedded fragment
        View v = inflater.inflate(R.layout.dialog_record_audio, container, false);

        mProgressView = (ProgressBar)v.findViewById(R.id.progress);
        mFinishedView = v.findViewById(R.id.finished);

        return v;
    }


    /**
     * Builds a fresh player on the recorded file and prepares it synchronously; an IOException is
     * only logged.
     */
    private void initMediaPlayer() {
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setDataSource(mFile.getAbsolutePath());
            mMediaPlayer.prepare();
        } catch (IOException e) {
            Log.e("Idem App", "Error initializing media player", e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The timer is cancelled before the media objects are released, so no queued tick touches
        // a released recorder or player.
        if(mProgressTimer != null) {
            mProgressTimer.cancel();
            mProgressTimer.purge();
        }

        if(mMediaRecorder != null) {
            mMediaRecorder.reset();
            mMediaRecorder.release();
        }

        if(mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mProgressView.setProgress(mProgressView.getMax());
        // The bar's max becomes the recording limit in ms; each tick sets progress to max minus
        // elapsed, so the bar drains as the recording runs.
        mProgressView.setMax(Application.Constants.MAX_AUDIO_RECORD_DURATION_MS);

        View v = view.findViewById(R.id.play);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPlayClick();
            }
        });

        v = view.findViewById(R.id.cancel);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancelClick();
            }
        });

        v = view.findViewById(R.id.save);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSaveClick();
            }
        });

        // Recording begins as soon as the view exists; no button press is needed to start it.
        startRecording();
    }

    private void startRecording() {
        if(mMediaRecorder != null) {
            // Cancels an earlier timer so that only one task updates the bar.
            if(mProgressTimer != null) {
                mProgressTimer.cancel();
                mProgressTimer.purge();
            }

            mProgressTimer = new Timer("record-audio-progress");
            mRecordStartTimestamp = System.currentTimeMillis();

            // Ticks every 100 ms with no initial delay on the Timer's own thread, so UI work is
            // posted to the view. With a limit of L ms, progress after t ms is L − t; for L =
            // 10000 and t = 2500 it is 7500.
            mProgressTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    final long elapsed = System.currentTimeMillis()-mRecordStartTimestamp;
                    // getView() is null once the view has been destroyed, and then the tick does
                    // nothing.
                    final View v = getView();

                    if(v != null) {
                        v.post(() -> {
                            mProgressView.setProgress((int) (mProgressView.getMax() - elapsed));

                            // Once the limit is exceeded, recording is stopped on the UI thread,
                            // which also cancels this timer.
                            if (elapsed > Application.Constants.MAX_AUDIO_RECORD_DURATION_MS) {
                                stopRecording();
                            }
                        });
                    }
                }
            }, 0, 100);

            mMediaRecorder.start();
        }
    }

    /**
     * Stops the recorder, cancels the countdown, refills the bar and reveals the finished view.
     */
    private void stopRecording() {
        if(mMediaRecorder != null) {
            mMediaRecorder.stop();

            if(mProgressTimer != null) {
                mProgressTimer.cancel();
                mProgressTimer.purge();
            }

            mProgressView.setProgress(mProgressView.getMax());

            mFinishedView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plays back mFile after a recording; the bar switches from countdown to playback position by
     * taking the clip's duration in ms as its max.
     */
    private void startPlayback() {
        initMediaPlayer();

        mMediaPlayer.start();

        if(mProgressTimer != null) {
            mProgressTimer.cancel();
            mProgressTimer.purge();
        }

        mProgressTimer = new Timer("playback-audio-timer");

        mProgressView.setMax(mMediaPlayer.getDuration());

        mProgressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the bar's thread; once the player reports it is no longer playing, the
                // bar is filled and the timer cancelled, which ends the updates.
                mProgressView.post(() -> {
                    mProgressView.setProgress(mMediaPlayer.getCurrentPosition());

                    if(!mMediaPlayer.isPlaying()) {
                        mProgressView.setProgress(mProgressView.getMax());

                        mProgressTimer.cancel();
                    }
                });
            }
        }, 0, 100);
    }

    /**
     * Releases any previous player before startPlayback creates a new one, so each press of play
     * restarts the clip from the beginning.
     */
    public void onPlayClick() {
        if(mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        startPlayback();
    }

    public void onCancelClick() {
        dismiss();
    }

    /**
     * Sends a DriverAction of type AUDIO_MESSAGE carrying the logged-in driver id and the file's
     * absolute path. The host must be a ServiceConnectedActivity; any exception, including a
     * failed cast, is logged and the dialog stays open.
     */
    public void onSaveClick() {
        try {
            String driverId = Common.getLoggedInDriverId(getActivity());
            ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(driverId, DriverAction.Type.AUDIO_MESSAGE, driverId, mFile.getAbsolutePath(), null)));
            dismiss();
        } catch(Exception e) {
            Log.e("Idem App", "Error sending audio file", e);
        }
    }


    /**
     * Resets the recorder, then configures it in the order MediaRecorder requires: audio source,
     * then output format, then encoder settings and output file, then prepare. If prepare fails,
     * the recorder is released and set to null.
     */
    private void initMediaRecorder() {
        if(mMediaRecorder != null) {
            mMediaRecorder.reset();

            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mMediaRecorder.setAudioChannels(1);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setAudioSamplingRate(44100);
            mMediaRecorder.setAudioEncodingBitRate(131072);
            mMediaRecorder.setOutputFile(mFile.getAbsolutePath());
            mMediaRecorder.setMaxDuration(11000);

            try {
                mMediaRecorder.prepare();
            } catch (IOException e) {
                Log.e("Idem App", "Error preparing media recorder", e);
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
        }
    }
}
