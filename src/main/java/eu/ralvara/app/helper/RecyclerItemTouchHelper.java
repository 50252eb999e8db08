/*
 * Adapts ItemTouchHelper callbacks for swiping in the message list. Dragging is refused because
 * onMove returns false, and a finished swipe goes to the listener together with the holder's
 * adapter position. onChildDraw and clearView both choose their view through foreground, so the
 * view that is moved during a swipe is the same one that is reset afterwards. Rows of other holder
 * types, or rows without a foreground view, move as a whole.
 */
package eu.ralvara.app.helper;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.adapter.CommunicationAdapter;

/**
 * Swipe handling for the message list. Only the row's foreground slides, so the background under
 * it stays in place; a finished swipe goes to the listener with the row's position.
 */
public class RecyclerItemTouchHelper extends ItemTouchHelper.SimpleCallback {

    public interface RecyclerCommunicationItemTouchHelperListener {
        void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
    }

    private final RecyclerCommunicationItemTouchHelperListener mListener;

    /**
     * dragDirs and swipeDirs are ItemTouchHelper direction flags such as LEFT or RIGHT, and they
     * are passed on to SimpleCallback.
     */
    public RecyclerItemTouchHelper(int dragDirs, int swipeDirs, RecyclerCommunicationItemTouchHelperListener listener) {
        super(dragDirs, swipeDirs);
        mListener = listener;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // getAdapterPosition can return RecyclerView.NO_POSITION if the row's data changed during
        // the swipe, so the listener must handle that value.
        mListener.onSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Only the chosen view is offset by dX; the rest of the row stays in place and shows
        // underneath it.
        getDefaultUIUtil().onDraw(c, recyclerView, foreground(viewHolder), dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Resets the offset on the same view that onChildDraw moved, so a recycled row does not
        // keep a shifted foreground.
        getDefaultUIUtil().clearView(foreground(viewHolder));
    }

    private static View foreground(RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof CommunicationAdapter.ViewHolderCommon && ((CommunicationAdapter.ViewHolderCommon) viewHolder).viewForeground != null) {
            return ((CommunicationAdapter.ViewHolderCommon) viewHolder).viewForeground;
        }
        return viewHolder.itemView;
    }
}
