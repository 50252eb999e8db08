/*
 * Shows a list of vehicles whose full details are loaded lazily. Each row starts from a ListItem,
 * and the full Vehicle is cached in a map keyed by unique id. Binding a row with no cached Vehicle
 * shows a placeholder and sends a request through the hosting ServiceConnectedActivity. When the
 * answer arrives, updateVehicle() stores it and rebinds every row, so that row then shows the
 * picture and name and becomes clickable.
 */
package eu.ralvara.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Vehicle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VehiclesAdapter extends RecyclerView.Adapter<VehiclesAdapter.ViewHolder> {

  /**
   * Cache of loaded vehicles keyed by unique id; a row counts as loaded once its ListItem id is a
   * key here.
   */
  private Map<String, Vehicle> mVehicles;
  /**
   * Defines the rows and their order; the cache never changes the row count.
   */
  private List<ListItem> mVehicleListItems;
  private OnVehicleClickListener mOnVehicleClickListener;

  public VehiclesAdapter(List<ListItem> vehicles, OnVehicleClickListener onVehicleClickListener) {
    mVehicleListItems = vehicles;
    mVehicles = new HashMap<>();
    mOnVehicleClickListener = onVehicleClickListener;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vehicle, parent, false);
    return new ViewHolder(v);
  }

  /**
   * Each bind of a row that is still unloaded sends a new request, so a row that scrolls back into
   * view before its answer arrives is requested again.
   */
  @Override
  public void onBindViewHolder(final ViewHolder viewHolder, int position) {
    // ask for all missing details
    if (!mVehicles.containsKey(mVehicleListItems.get(position).getUniqueId())) {
      // A recycled holder may still carry a listener for another row's vehicle, so clicks are
      // cleared until this row's details arrive.
      viewHolder.itemView.setOnClickListener(null);
      viewHolder.imageView.setImageResource(R.drawable.ic_image_auto);
      viewHolder.nameView.setText(mVehicleListItems.get(position).getDescription());

      RequestData rs = new RequestData();
      rs.setId(mVehicleListItems.get(position).getUniqueId());
      rs.setType(RequestData.Type.VEHICLE);

      // The row's context is cast to ServiceConnectedActivity, so the list must be hosted by such
      // an activity or binding throws ClassCastException.
      ServiceConnectedActivity activity = ((ServiceConnectedActivity) viewHolder.itemView.getContext());
      activity.sendMessage(MessageHelper.createMessage(rs));
    } else {
      final Vehicle vehicle = mVehicles.get(mVehicleListItems.get(position).getUniqueId());

      // The auto icon is shown while the picture loads and again if loading fails.
      Picasso.with(viewHolder.itemView.getContext())
        .load(vehicle.getPictureUrl())
        .placeholder(R.drawable.ic_image_auto)
        .error(R.drawable.ic_image_auto)
        .into(viewHolder.imageView);

      viewHolder.nameView.setText(vehicle.getName());
      viewHolder.itemView.setOnClickListener(v ->
        mOnVehicleClickListener.onClick(vehicle)
      );
    }
  }

  @Override
  public int getItemCount() {
    return mVehicleListItems.size();
  }

  /**
   * Replaces any earlier entry with the same id and rebinds all rows, because the position that
   * matches this id is not looked up.
   */
  public void updateVehicle(Vehicle vehicle) {
    mVehicles.put(vehicle.getUniqueId(), vehicle);
    notifyDataSetChanged();
  }

  public class ViewHolder extends RecyclerView.ViewHolder {
    public ImageView imageView;
    public TextView nameView;

    public ViewHolder(View itemView) {
      super(itemView);
      imageView = (ImageView) itemView.findViewById(R.id.image);
      nameView = (TextView) itemView.findViewById(R.id.name);
    }
  }

  public interface OnVehicleClickListener {
    void onClick(Vehicle vehicle);
  }
}
