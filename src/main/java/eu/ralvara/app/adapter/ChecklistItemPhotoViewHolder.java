/*
 * Binds a photo-type checklist item whose value is a comma-separated list of photo paths, split
 * into a list for a nested horizontal ChecklistItemPhotoAdapter. That adapter reports additions
 * and deletions back through updatePhotoList, which joins the list again and passes it to the
 * checklist's value listener. The camera button names a timestamped file under the app's external
 * "pictures/" folder, registers the holder on the EventBus and starts an image capture for that
 * file. The result comes back as a ChecklistItemPhotoTakenEvent on the main thread, and the photo
 * is scaled in the background before it is added. The camera button is disabled once the item's
 * maximum number of entries is reached.
 */
package eu.ralvara.app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.event.ChecklistItemPhotoTakenEvent;
import eu.ralvara.app.helper.PhotoCompressHelper;
import eu.ralvara.common.model.ChecklistItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public  class ChecklistItemPhotoViewHolder
        extends ChecklistAdapter.ChecklistItemViewHolder
        implements IChecklistItemPhotoDataUpdateListener
{
    private static final String TAG = "CLIPhoto";
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private boolean mEnabled = true;

    /**
     * The same "pictures/" folder is used for signature files.
     */
    private final File outDir = new File(Application.getInstance().getExternalFilesDir(null), "pictures/");

    /**
     * Formats capture times in UTC with a US locale, so the digits in file names don't depend on
     * the device's zone or language.
     */
    private final SimpleDateFormat picDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);

    /**
     * Set on each camera tap and consumed once by onEventMainThread; null means no capture is
     * pending, and a second tap replaces the file that is waited for.
     */
    private File requestedFile;

    /**
     * The item bound most recently; the scaling task compares it with the item that started the
     * capture.
     */
    private ChecklistItem checklistItem;

    private final TextView asteriskTextView;
    public TextView label;
    public RecyclerView photos;
    public View value;

    public ChecklistItemPhotoViewHolder(View v, ChecklistAdapter.OnValuesChangedListener listener, ChecklistAdapter adapter) {
        super(v, listener, adapter);
        asteriskTextView = v.findViewById(R.id.asterisk);
        label = v.findViewById(R.id.label);
        value = v.findViewById(R.id.button);
        photos = v.findViewById(R.id.photos);

        // One photo adapter is created per holder and reused; each onBind only refreshes its list
        // and enabled flag.
        ChecklistItemPhotoAdapter photoAdapter = new ChecklistItemPhotoAdapter();
        photoAdapter.setDataUpdateListener( this );
        photos.setAdapter( photoAdapter );

        picDateFormat.setTimeZone(UTC);
    }

    @Override
    public void onBind(final ChecklistItem ci, boolean enabled, boolean selected) {
        asteriskTextView.setVisibility(ci.isCompulsory() ? View.VISIBLE : View.INVISIBLE);
        checklistItem = ci;
        final String text = ci.getName();
        label.setText(TextUtils.isEmpty(text) ? itemView.getContext().getString(R.string.checklistitem_photo_label) : text);

        // show horizontal photo list
        photos.setLayoutManager(new LinearLayoutManager(photos.getContext(), LinearLayoutManager.HORIZONTAL, false));

        photos.setVisibility( TextUtils.isEmpty(ci.getValue() )? View.GONE : View.VISIBLE );

        // the holder is rebound on recycling, add the spacing only once
        if (photos.getItemDecorationCount() == 0) {
            photos.addItemDecoration(new RecyclerView.ItemDecoration() {

                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // Adds an 8dp gap to the right of each photo; applyDimension turns dp into
                    // pixels, e.g. 8dp at density 2.0 gives 16px.
                    outRect.set(0, 0,
                            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, photos.getContext().getResources().getDisplayMetrics()),
                            0);
                }
            });
        }

        final View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refId starts the file name, so without it no capture is started.
                if (ci.getRefId() == null) {
                    Log.e(TAG, "no RefId found in picture checklist item");
                    return;
                }

                // when the camera takes the picture the activity itemViewholder registers at eventbus to get result
                if (!EventBus.getDefault().isRegistered(ChecklistItemPhotoViewHolder.this)) {
                    EventBus.getDefault().register(ChecklistItemPhotoViewHolder.this);
                }

                outDir.mkdirs();
                // With refId "R7" the file is "R7_" followed by the UTC timestamp and ".jpg".
                requestedFile = new File(outDir, createPictureFilename(ci.getRefId()));
                final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                Uri photoURI = FileProvider.getUriForFile(v.getContext(),
                        v.getContext().getApplicationContext().getPackageName()
                        + ".fileProvider", requestedFile);

                // On API 21 and below the URI is also attached as ClipData with read and write
                // grants so that the camera app gets permission for it; later versions get only
                // the read flag here.
                if (Build.VERSION.SDK_INT <= 21) {
                    intent.setClipData( ClipData.newRawUri("", photoURI ) );
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                // The camera writes the full image to this URI instead of returning a small
                // bitmap.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                ((Activity) itemView.getContext()).startActivityForResult(intent, Application.Requests.TAKE_PICTURE_CHECKLISTITEM);
            }
        };

        List<String> photoList = new ArrayList<String>();
        if (!TextUtils.isEmpty(ci.getValue())) {
            // Value "a.jpg,b.jpg" becomes ["a.jpg", "b.jpg"] and count 2; it is copied into an
            // ArrayList because Arrays.asList is fixed-size and the photo adapter adds and removes
            // entries.
            photoList.addAll( Arrays.asList(ci.getValue().split(",")) );
        }
        final int count = photoList.size();

        ChecklistItemPhotoAdapter photos_adapter = (ChecklistItemPhotoAdapter) photos.getAdapter();
        if ( photos_adapter != null) {
            photos_adapter.setEnabled( enabled );
            photos_adapter.setPhotoList(photoList);
        }

        this.mEnabled = enabled;

        // A maxEntries of 0 or less means no limit; with maxEntries 3 and count 3 the button is
        // disabled.
        boolean camera_button_is_enabled = enabled && !(ci.getMaxEntries() > 0 && count >= ci.getMaxEntries());

        // In a disabled checklist the button gets no click listener at all, besides being
        // disabled.
        value.setOnClickListener(enabled ? onClick : null );
        value.setEnabled(camera_button_is_enabled );
    }

    @Override
    public void updatePhotoList(List<String> photos) {
        // The list joins back into one value, e.g. ["a.jpg", "b.jpg"] gives "a.jpg,b.jpg"; an
        // empty list gives "" and a null list gives null.
        String filenames_with_delimiter = photos != null ? TextUtils.join(",", photos) : null;

        // The change and refresh callbacks only run when onValueUpdated reports that the value was
        // accepted.
        if (mListener.onValueUpdated(checklistItem, filenames_with_delimiter)) {
            mListener.onValuesChanged();
            mListener.onValueChanged(checklistItem, filenames_with_delimiter);
        }

        int count = photos != null ? photos.size() : 0;

        boolean camera_button_is_enabled = !(checklistItem.getMaxEntries() > 0 && count >= checklistItem.getMaxEntries());

        // Uses the enabled flag from the last onBind, because this path has no enabled argument.
        value.setEnabled(mEnabled && camera_button_is_enabled );
    }

    private String createPictureFilename(String refId) {
        return refId + "_" + picDateFormat.format(new Date()) + ".jpg";
    }

    public void onEventMainThread(ChecklistItemPhotoTakenEvent event) {
        // the result has arrived, so we can unregister from the bus immediately
        EventBus.getDefault().unregister(this);

        // sanity check
        File requestedFile = this.requestedFile;
        // A holder without a pending capture ignores the event, having already unregistered.
        if (requestedFile == null) {
            return;
        }
        // Cleared before the work starts so a repeated event can't process the same file again.
        this.requestedFile = null;

        // check the result
        if (event.resultCode == Activity.RESULT_OK) {
            // Kept because the holder may be rebound to another item while scaling runs.
            final ChecklistItem requestedItem = checklistItem;
            // scale down and submit
            @SuppressLint("StaticFieldLeak") final AsyncTask<File, Integer, String> t = new AsyncTask<File, Integer, String>() {
                @Override
                protected String doInBackground(File... files) {
                    // The helper's returned path is what gets stored as the new entry.
                    return PhotoCompressHelper.executePhotoScalingTask( files[0] );
                }

                @Override
                protected void onPostExecute(String filepath) {
                    if (requestedItem != checklistItem) {
                        // the row shows another item now: the photo goes to the item that took it
                        String taken = TextUtils.isEmpty(requestedItem.getValue()) ? filepath : requestedItem.getValue() + "," + filepath;
                        if (mListener.onValueUpdated(requestedItem, taken)) {
                            mListener.onValuesChanged();
                            mListener.onValueChanged(requestedItem, taken);
                        }
                        return;
                    }
                    // The list may have been GONE because the value was empty before this photo.
                    photos.setVisibility( View.VISIBLE );
                    ((ChecklistItemPhotoAdapter) photos.getAdapter()).addPhoto(filepath);
                }
            };
            // If the task can't be started the error is only logged and the photo is not added.
            try {
                t.execute(requestedFile);
            } catch (Exception e) {
                Log.e(TAG, "Error executing photo scaling task", e);
            }
        }
    }
}
