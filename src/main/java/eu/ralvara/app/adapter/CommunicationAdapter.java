/*
 * Shows a chat-style list of messages in a RecyclerView, picking one of four row layouts from the
 * message type and from whether the sender counts as own. onBindViewHolder fills the timestamp and
 * state icon that every row has, then either sets the text or wires a play button. Playback uses
 * one MediaPlayer and one Timer shared by all rows, so starting a voice message stops and releases
 * whatever was playing. A 100 ms timer posts progress updates onto the row's view until playback
 * ends. update stores the caller's list itself, so removeItem and removeAllItems change that list
 * too.
 */
package eu.ralvara.app.adapter;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.R;
import eu.ralvara.common.helper.Common;
import eu.ralvara.common.model.Message;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class CommunicationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Returned by getItemViewType and switched on in onCreateViewHolder; any other value falls
     * back to the own-text layout.
     */
    private static final int VIEW_TYPE_TEXT_OWN = 0;
    private static final int VIEW_TYPE_TEXT_OTHER = 1;
    private static final int VIEW_TYPE_VOICE_OWN = 2;
    private static final int VIEW_TYPE_VOICE_OTHER = 3;

    private List<Message> mMessages;

    /**
     * The date part is used only for messages not created today, and the time part is always
     * HH:mm, so a message from yesterday at 14:05 shows as the localized date followed by 14:05.
     */
    private DateFormat mDateFormat = DateFormat.getDateInstance();
    private DateFormat mTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    private int mBigMargin;
    /**
     * Shared by every row, so at most one voice message plays at a time.
     */
    private MediaPlayer mMediaPlayer;
    private Timer mProgressTimer;

    public CommunicationAdapter(Context context) {
        // Converts 48dp to pixels with the display density, e.g. 48 × 2.0 gives 96; the cast drops
        // any fraction.
        mBigMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, context.getResources().getDisplayMetrics());
        // With stable IDs, RecyclerView matches rows across changes by getItemId, and the playback
        // ticks compare it to see which message a recycled holder now shows.
        setHasStableIds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The view type decides both the layout and the holder class; voice rows need
        // ViewHolderVoice so onBindViewHolder can wire the play button.
        switch (viewType) {
            case VIEW_TYPE_TEXT_OWN:
                return new ViewHolderText(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_own, parent, false));
            case VIEW_TYPE_TEXT_OTHER:
                return new ViewHolderText(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_other, parent, false));
            case VIEW_TYPE_VOICE_OWN:
                return new ViewHolderVoice(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_voice_own, parent, false));
            case VIEW_TYPE_VOICE_OTHER:
                return new ViewHolderVoice(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_voice_other, parent, false));
            default:
                //no view matches, just take default own
                return new ViewHolderText(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_own, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // Every holder made by onCreateViewHolder extends ViewHolderCommon, so this cast holds for
        // all view types.
        ViewHolderCommon viewHolderCommon = (ViewHolderCommon)holder;
        final Message message = mMessages.get(position);

        // Messages created today on the device's calendar show only the time; older ones get date
        // and time.
        if(DateUtils.isToday(message.getCreateTime().getTime())) {
            viewHolderCommon.mTimestampView.setText(mTimeFormat.format(message.getCreateTime()));
        }
        else { viewHolderCommon.mTimestampView.setText(String.format("%1$s %2$s", mDateFormat.format(message.getCreateTime()), mTimeFormat.format(message.getCreateTime()))); }

        // The message state becomes the drawable level, so the icon picks its look from that
        // number; invalidate forces the redraw.
        viewHolderCommon.mStateView.getDrawable().setLevel(message.getState());
        viewHolderCommon.mStateView.invalidate();

        if(holder instanceof ViewHolderText) {
            ViewHolderText viewHolderText = (ViewHolderText)holder;
            viewHolderText.mTextView.setText(message.getContent());
        } else if(holder instanceof ViewHolderVoice) {
            final ViewHolderVoice viewHolderVoice = (ViewHolderVoice)holder;
            // Holders are recycled, so the bar is reset here or it would keep another message's
            // progress; the listener is replaced on each bind so a click plays the message bound
            // now.
            viewHolderVoice.mProgressView.setProgress(0);
            viewHolderVoice.mPlayButton.setOnClickListener(v -> {
                playbackMessage(viewHolderVoice, message);
            });
        }
    }

    @Override
    public int getItemCount() {
        return Common.nonNullCollection(mMessages).size();
    }

    @Override
    public long getItemId(int position) {
        // Derived from the message's unique id, so a message keeps the same id across update
        // calls.
        return mMessages.get(position).getUniqueId().hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        Message message = mMessages.get(position);

        // message type 2 is audio, 1 is text
        switch (message.getType()) {
            case 2:
                return isOwnMessage(message) ? VIEW_TYPE_VOICE_OWN : VIEW_TYPE_VOICE_OTHER;
            case 1:
                return isOwnMessage(message) ? VIEW_TYPE_TEXT_OWN : VIEW_TYPE_TEXT_OTHER;
            // Any type other than 1 or 2 is shown as text.
            default:
                return isOwnMessage(message) ? VIEW_TYPE_TEXT_OWN : VIEW_TYPE_TEXT_OTHER;
        }
    }

    /**
     * Case-sensitive match on the exact strings; a null sender counts as another party's message.
     */
    private boolean isOwnMessage(Message message) {
        return "99".equals(message.getSender()) || "you".equals(message.getSender());
    }

    /**
     * Stored without copying, then every row is rebound.
     */
    public void update(List<Message> messages) {
        mMessages = messages;
        notifyDataSetChanged();
    }

    /**
     * The position must be in range or List.remove throws; notifyItemRemoved lets only that row
     * animate out.
     */
    public void removeItem(int position) {
        if(mMessages != null) {
            mMessages.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void removeAllItems() {
        if(mMessages != null) {
            mMessages.clear();
            notifyDataSetChanged();
        }
    }

    public List<Message> getMessages() {
        return mMessages;
    }

    public class ViewHolderCommon extends RecyclerView.ViewHolder {

        public RelativeLayout       viewBackground;
        public View                 viewForeground;
        public View                 mMessageWrapper;
        public ImageView            mStateView;
        public TextView             mTimestampView;

        public ViewHolderCommon(View v) {
            super(v);

            viewBackground = v.findViewById(R.id.view_background);
            mStateView = v.findViewById(R.id.state);
            mTimestampView = v.findViewById(R.id.timestamp);
            // Both fields point at the same message_wrapper view.
            mMessageWrapper = viewForeground = v.findViewById(R.id.message_wrapper);
        }
    }

    public class ViewHolderText extends ViewHolderCommon {

        public TextView mTextView;

        public ViewHolderText(View v) {
            super(v);

            mTextView = v.findViewById(R.id.text);
        }
    }

    public class ViewHolderVoice extends ViewHolderCommon {

        public ProgressBar mProgressView;
        public View mPlayButton;

        public ViewHolderVoice(View v) {
            super(v);

            mProgressView = v.findViewById(R.id.progress);
            mPlayButton = v.findViewById(R.id.play);
        }
    }

    /**
     * Tears down the previous timer and player, prepares a new player on the message content
     * parsed as a URI, sizes the bar, starts progress ticks and then playback. Any exception, such
     * as an unreadable source, is logged and nothing plays.
     */
    private void playbackMessage(final ViewHolderVoice viewHolder, Message message) {
        try {

            // Cancelling stops further ticks; ticks already posted are dropped by the identity
            // check inside the task.
            if(mProgressTimer != null) {
                mProgressTimer.cancel();
                mProgressTimer.purge();
                mProgressTimer = null;
            }

            if(mMediaPlayer != null) {
                try {
                    mMediaPlayer.stop();
                } catch (IllegalStateException e) {
                    // The earlier player never got prepared; reset and release still apply.
                }
                // reset then release frees the previous player before it is replaced.
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }

            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mMediaPlayer.setDataSource(viewHolder.itemView.getContext(), Uri.parse(message.getContent()));
            // prepare blocks the calling thread until the source is ready.
            mMediaPlayer.prepare();

            // Duration and getCurrentPosition are both in milliseconds, so for a 12,000 ms clip a
            // position of 6,000 fills half the bar.
            viewHolder.mProgressView.setMax(mMediaPlayer.getDuration());

            final Timer timer = new Timer("audio-playback-progress");
            mProgressTimer = timer;
            // Kept so each tick can tell whether this holder has been rebound to a different
            // message.
            final long itemId = viewHolder.getItemId();
            // First tick runs at once, then every 100 ms.
            mProgressTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // The Timer runs on its own thread; post moves the work onto the UI thread,
                    // where the views and player are used.
                    viewHolder.itemView.post(() -> {
                        // A tick left over from an earlier playback does nothing.
                        if(mProgressTimer != timer) return;
                        // Only update the row while it still shows the playing message.
                        boolean sameRow = viewHolder.getItemId() == itemId;
                        if(sameRow) viewHolder.mProgressView.setProgress(mMediaPlayer.getCurrentPosition());
                        // Once playback ends the bar is filled and the timer stops; clearing
                        // mProgressTimer keeps the next playback from cancelling it again.
                        if(!mMediaPlayer.isPlaying()) {
                            if(sameRow) viewHolder.mProgressView.setProgress(viewHolder.mProgressView.getMax());
                            timer.cancel();
                            mProgressTimer = null;
                        }
                    });
                }
            }, 0, 100);

            // The first tick is posted to the UI thread and runs only after this click handler
            // returns, so the player is already started when isPlaying is checked.
            mMediaPlayer.start();
        } catch (Exception e) {
            // Any exception from the steps above is logged under this tag, with its stack trace.
            Log.e("Idem App", "Error starting playback", e);
        }
    }
}
