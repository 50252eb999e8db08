/*
 * Shows system notifications as rows with title, formatted timestamp, message, a type icon and a
 * coloured side bar. The list is a public field assigned from outside: while it is null the
 * adapter reports zero rows and binds nothing. A tap on a row's delete icon is passed from the
 * view holder to the ClickListener given in the constructor, together with the row's current
 * adapter position. The adapter itself never removes anything from the list; the listener decides
 * what happens.
 */
package eu.ralvara.app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import eu.ralvara.app.R;
import eu.ralvara.app.helper.NotificationsHelper;
import eu.ralvara.common.model.SystNotification;

import java.util.ArrayList;
import java.util.Date;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.NotifViewHolder>
{

	// system notification list
	public ArrayList<SystNotification> mSystemNotificationList;

	/**
	 * Used to read colours, drawables and the theme while binding, and passed to
	 * NotificationsHelper.dateToString to format the timestamp.
	 */
	private Context mContext;

	/**
	 * Handed to every view holder created in onCreateViewHolder, which calls it when a delete icon
	 * is tapped.
	 */
	private ClickListener listener;

	public NotificationsAdapter(ClickListener listener, Context context)
	{

		this.listener = listener;
		mContext = context;
	}

	public interface ClickListener
	{

		/**
		 * Receives the adapter position of the tapped row. Removing the entry from
		 * mSystemNotificationList and notifying the adapter is left to the implementer.
		 */
		void onNotificationDeleteClicked(int pos);
	}

	@Override
	public NotifViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
		return new NotifViewHolder(view,listener);
	}

	@Override
	public void onBindViewHolder(NotifViewHolder holder, int position)
	{

		// getItemCount reports 0 while the list is null, so a bind normally does not arrive then.
		// This return still keeps a bind from throwing if the field is cleared between the count
		// and the bind.
		if (mSystemNotificationList == null)
			return;

		SystNotification notification = mSystemNotificationList.get(position);

		// main texts,values
		holder.title.setText(notification.getTitle());
		Date date = notification.getTimestamp();

		// The timestamp is passed to NotificationsHelper.dateToString unchanged, so formatting a
		// null Date is up to that helper.
		holder.timestamp.setText(NotificationsHelper.dateToString(date, mContext));
		holder.text.setText(notification.getMessage());

		// icons for tour, temperature and normal notifications
		int notificationType = notification.getType();
		// SYSNOTE_TYPE_ORDERS gets the tour icon, SYSNOTE_TYPE_TEMPALARM the temperature icon,
		// anything else the general icon; SYSNOTE_STATE_RECEIVED picks the active variant.
		switch (notificationType) {
			case SystNotification.SYSNOTE_TYPE_ORDERS: {
				if (notification.getState() == SystNotification.SYSNOTE_STATE_RECEIVED) {

					// SDK_INT > M (23) means API 24 and up, which loads the vector resource with the
					// theme directly; below that VectorDrawableCompat loads it.
					Drawable mDrawable = Build.VERSION.SDK_INT > Build.VERSION_CODES.M ?
							mContext.getResources().getDrawable(R.drawable.ic_actionbar_tour_active, mContext.getTheme()) :
							VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_actionbar_tour_active, mContext.getTheme());
					holder.type.setBackground(mDrawable);
				} else {
					// Inactive tour icons and both temperature icons are set with
					// setBackgroundResource directly, without the version-dependent vector loading
					// used for the other icons.
					holder.type.setBackgroundResource(R.drawable.ic_actionbar_tour);
				}
			} break;
			case SystNotification.SYSNOTE_TYPE_TEMPALARM: {
				if (notification.getState() == SystNotification.SYSNOTE_STATE_RECEIVED) {
					holder.type.setBackgroundResource(R.drawable.ic_actionbar_temp_notification_active);
				} else {
					holder.type.setBackgroundResource(R.drawable.ic_actionbar_temp_notification);
				}
			} break;
			default: {
				if (notification.getState() == SystNotification.SYSNOTE_STATE_RECEIVED) {

					Drawable mDrawable = Build.VERSION.SDK_INT > Build.VERSION_CODES.M ?
							mContext.getResources().getDrawable(R.drawable.ic_actionbar_notifications_active, mContext.getTheme()) :
							VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_actionbar_notifications_active, mContext.getTheme());

					holder.type.setBackground(mDrawable);
				} else {

					Drawable mDrawable = Build.VERSION.SDK_INT > Build.VERSION_CODES.M ?
							mContext.getResources().getDrawable(R.drawable.ic_actionbar_notifications, mContext.getTheme()) :
							VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_actionbar_notifications, mContext.getTheme());
					holder.type.setBackground(mDrawable);
				}
			}
		}


		// side bar state color
		if (notification.getState() == SystNotification.SYSNOTE_STATE_RECEIVED)
		{
			// The same SYSNOTE_STATE_RECEIVED that picks the active icon also colours the side bar.
			holder.state.setBackgroundColor(mContext.getResources().getColor(R.color.content_compulsory));
		}
		else
		{
			holder.state.setBackgroundColor(mContext.getResources().getColor(R.color.content_darkgrey));
		}

	}

	/**
	 * The row count follows the public list directly. Anyone who replaces or changes that list
	 * must notify the adapter, or the rows go out of step with it.
	 */
	@Override
	public int getItemCount()
	{

		// A null list counts as empty.
		return mSystemNotificationList != null ? mSystemNotificationList.size() : 0;
	}

	public class NotifViewHolder extends RecyclerView.ViewHolder
	{

		View state;

		TextView title;

		ImageView type;

		TextView timestamp;

		ImageView delete;

		TextView text;

		public NotifViewHolder(View itemView,ClickListener clickListener)
		{
			super(itemView);
			state = itemView.findViewById(R.id.state_bar);
			title = (TextView) itemView.findViewById(R.id.title);
			type = (ImageView) itemView.findViewById(R.id.type);
			timestamp = (TextView) itemView.findViewById(R.id.timestamp);
			delete = (ImageView) itemView.findViewById(R.id.delete);
			text = (TextView) itemView.findViewById(R.id.text);

			// The position is read when the tap happens, not when the row was bound, so it stays
			// correct after rows move. NO_POSITION is returned while a row is being removed or
			// before layout, and the check keeps -1 from reaching the listener.
			delete.setOnClickListener(v->{ if (getAdapterPosition() != RecyclerView.NO_POSITION) clickListener.onNotificationDeleteClicked(getAdapterPosition()); });
		}
	}
}
