/*
 * Shows a checklist item's photos, given as a list of path or URI strings, as rows of thumbnails
 * in a RecyclerView, loading each through a lazily built Picasso that has a Base64RequestHandler
 * added. Tapping a thumbnail opens the file in an external viewer through a FileProvider content
 * URI. The delete icon asks for confirmation, deletes the file, removes the entry and reports the
 * whole list to the update listener, which addPhoto also does after appending. The enabled flag
 * only decides whether delete icons are shown.
 */
package eu.ralvara.app.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.torlerel.rt.core.Trace;
import com.squareup.picasso.Picasso;

import eu.ralvara.app.R;
import eu.ralvara.app.helper.Base64RequestHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChecklistItemPhotoAdapter extends RecyclerView.Adapter<ChecklistItemPhotoAdapter.ViewHolder> {

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView photoImageView;
        public ImageView deleteBtn;
        public ViewHolder(View v) {
            super(v);
            photoImageView = v.findViewById(R.id.photo);
            deleteBtn = v.findViewById(R.id.delete);
        }
    }

    private List<String> mPhotos = new ArrayList<>();

    private IChecklistItemPhotoDataUpdateListener mPhotoDataUpdateListener = null;

    /**
     * Read on every bind; setEnabled refreshes all rows so visible delete icons appear or
     * disappear at once.
     */
    private boolean enabled = true;

    /**
     * Built on the first bind of a non-empty entry from the application context, then reused for
     * every later row of this adapter.
     */
    private Picasso mPicasso = null;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final String url = mPhotos.get(position);

        // Null or empty entries are not loaded, so the image view is left as it was.
        if (url != null && url.length()  > 0) {
            if (mPicasso == null) {
                mPicasso = new Picasso.Builder(holder.itemView.getContext().getApplicationContext())
                        .addRequestHandler(new Base64RequestHandler() ).build();
            }

            mPicasso.load(url)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .error(android.R.drawable.ic_menu_close_clear_cancel)
                    .into(holder.photoImageView);
        }

        // Initiate intent to open picture when clicking at it
        holder.photoImageView.setOnClickListener(v -> {
            final Intent imageIntent = new Intent(Intent.ACTION_VIEW);
            File imageFile = new File(url.startsWith("file://") ? url.substring(7) : url);

            Uri photoURI;
            try {
                // getUriForFile throws IllegalArgumentException when the file lies outside the
                // paths of the provider with authority package name plus ".fileProvider"; the tap
                // is then only logged.
                photoURI = FileProvider.getUriForFile(holder.itemView.getContext(),
                        holder.itemView.getContext().getApplicationContext().getPackageName()
                                + ".fileProvider", imageFile);
            } catch (IllegalArgumentException e) {
                Trace.i("ChecklistItemPhotoAdapter", "cannot open picture: " + url);
                return;
            }
            imageIntent.setDataAndType(photoURI, "image/*");
            // NO_HISTORY keeps the viewer out of the back stack, and the read grant lets the
            // viewer open the content URI.
            imageIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Starts only if some activity handles image viewing, since startActivity with no
            // match throws ActivityNotFoundException.
            if ( imageIntent.resolveActivity(holder.photoImageView.getContext().getPackageManager()) != null) {
                holder.photoImageView.getContext().startActivity(imageIntent);
            }
        });

        // Delete picture when clicking the delete icon
        holder.deleteBtn.setOnClickListener(v -> {
            if ( url == null || url.length() <= 0) {
                return;
            }

            final Context c = holder.deleteBtn.getContext();

            new AlertDialog.Builder( c )
                    .setMessage( c.getString( R.string.checklistitem_photo_delete_confirm) )
                    .setPositiveButton( c.getString( R.string.yes) , new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Trace.i("ChecklistItemPhotoAdapter", "delete picture: " + url);
                            File f = new File(url.startsWith("file://") ? url.substring(7) : url);
                            // The result of delete is ignored, so the entry is removed from the
                            // list even if the file stays.
                            f.delete();

                            // remove(Object) drops the first equal string, so of two identical
                            // entries only one goes.
                            mPhotos.remove(url);
                            notifyDataSetChanged();

                            if (mPhotoDataUpdateListener != null) {
                                // The listener receives the adapter's list instance, already
                                // without the deleted entry.
                                mPhotoDataUpdateListener.updatePhotoList(mPhotos);
                            }

                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(c.getString( R.string.no), null)
                    .show();

        });

        // Set on every bind because recycled holders keep the visibility of their previous row.
        holder.deleteBtn.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return mPhotos.size();
    }

    public void setDataUpdateListener( IChecklistItemPhotoDataUpdateListener listener) {
        mPhotoDataUpdateListener = listener;
    }

    public void setPhotoList(List<String> photo_list) {
        mPhotos = photo_list;
        notifyDataSetChanged();
    }

    public void addPhoto(String filepath) {
        mPhotos.add(filepath);

        // The new entry is always last, so only that position is announced as inserted.
        notifyItemInserted(mPhotos.size() - 1);

        if (mPhotoDataUpdateListener != null) {
            mPhotoDataUpdateListener.updatePhotoList(mPhotos);
        }
    }

}
