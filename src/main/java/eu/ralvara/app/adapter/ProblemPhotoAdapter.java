/*
 * Lists photo URLs in a RecyclerView, growing one at a time. addPhoto appends a URL and announces
 * just that new last row. Each bind hands the row's URL to Picasso, which loads it into the
 * holder's image view.
 */
package eu.ralvara.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import eu.ralvara.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The photos uploaded for a task's problem report, by their picture URLs, in upload order.
 */
public class ProblemPhotoAdapter extends RecyclerView.Adapter<ProblemPhotoAdapter.ViewHolder> {

    /**
     * Only addPhoto changes this list and nothing removes from it, so earlier photos never change
     * position.
     */
    private final List<String> mPhotos = new ArrayList<>();

    public void addPhoto(String url) {
        mPhotos.add(url);
        // size() - 1 is the index just filled: after the third add it is 2. Announcing one
        // insertion leaves the existing rows untouched.
        notifyItemInserted(mPhotos.size() - 1);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Picasso shows the gallery icon while loading and the close icon when loading fails; a
        // recycled holder's pending load for its ImageView is replaced by this one.
        Picasso.with(holder.itemView.getContext())
                .load(mPhotos.get(position))
                .placeholder(android.R.drawable.ic_menu_gallery)
                .error(android.R.drawable.ic_menu_close_clear_cancel)
                .into(holder.mPhotoView);
    }

    @Override
    public int getItemCount() {
        return mPhotos.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView mPhotoView;

        public ViewHolder(View v) {
            super(v);
            mPhotoView = v.findViewById(R.id.photo);
        }
    }
}
