/*
 * Shows each Shipment as a recycler row with pallet, info, product, reference, quantity and
 * customer texts plus a status spinner. getItemCount re-sorts the caller's list in place by
 * descending position number, so the positions given to onBindViewHolder index that sorted order.
 * Every row's spinner shares the listener passed in at construction. Each row's spinner adapter
 * records its row position in mShipmentIndex. The tour stop state enables or disables all spinners
 * alike.
 */
package eu.ralvara.app.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import eu.ralvara.app.R;
import eu.ralvara.app.helper.ButtonHelper;
import eu.ralvara.app.viewmodel.LeclercShipmentsViewModel;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.TourStop;

import java.util.Collections;
import java.util.List;

public class LeclercShipmentsAdapter extends RecyclerView.Adapter<LeclercShipmentsAdapter.LeclercShipmentsViewHolder>
{
	/**
	 * The list is held, not copied, so sorting here reorders the caller's list.
	 */
	private List<Shipment> shipmentList;
	private AdapterView.OnItemSelectedListener mOnItemSelectedListener;
	private Context mContext;
	private List<String> mStatusStrings;
	private TourStop.State mTourStopState;

	public LeclercShipmentsAdapter(List<Shipment> shipmentList,
								   AdapterView.OnItemSelectedListener onItemSelectedListener,
								   Context context,
								   List<String> statusStrings,
								   TourStop.State state) 
	{
		this.shipmentList = shipmentList;
		mOnItemSelectedListener = onItemSelectedListener;
		mContext = context;
		mStatusStrings = statusStrings;
		mTourStopState = state;
	}

	@Override
	public LeclercShipmentsViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
	{
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_shipment_leclerc, viewGroup,false);

		return new LeclercShipmentsViewHolder(view);
	}

	@Override
	public void onBindViewHolder(LeclercShipmentsViewHolder leclercShipmentsViewHolder, int position) 
	{
		Shipment shipment = null;
		if (shipmentList != null) {
			shipment = shipmentList.get(position);
		}

		// A null list or a null entry leaves the recycled row showing its previous contents.
		if (leclercShipmentsViewHolder == null || shipment == null) {
			return;
		}

		// Pallets and info are set only when both the value and its view are non-null. Otherwise those
		// views keep the text they had before. Product name, reference and quantity are cleared when missing.
		if (shipment.getNumberPallets() != null && leclercShipmentsViewHolder.tv_value_lhm_num_and_name != null) {
			// A pallet count of 3 with pallet type T shows as "3 T".
			leclercShipmentsViewHolder.tv_value_lhm_num_and_name.setText(shipment.getNumberPallets() + " " + shipment.getPalletType());
		}

		if (shipment.getShipmentRef02() != null && leclercShipmentsViewHolder.tv_value_info != null) {
			leclercShipmentsViewHolder.tv_value_info.setText(shipment.getShipmentRef02());
		}

		if (leclercShipmentsViewHolder.tv_bezeichnung != null) {
			leclercShipmentsViewHolder.tv_bezeichnung.setText(shipment.getProductName() != null ? shipment.getProductName() : "");
		}

		if (leclercShipmentsViewHolder.tv_referenz != null) {
			leclercShipmentsViewHolder.tv_referenz.setText(shipment.getShipmentRef01() != null ? shipment.getShipmentRef01() : "");
		}

		if (leclercShipmentsViewHolder.tv_anzahl_stellplaetze != null) {
			// The quantity is truncated toward zero, so 2.7 shows as "2".
			leclercShipmentsViewHolder.tv_anzahl_stellplaetze.setText(shipment.getQuantity() != null ? Integer.toString((int)shipment.getQuantity().doubleValue()) : "");
		}

		if (leclercShipmentsViewHolder.tv_customer != null) {
			// Each present part is appended with a leading space. With only Name2 "B" and Town "C"
			// the text is " B C".
			String strCustomerText = "";
			if (shipment.getName1() != null) {
				strCustomerText += shipment.getName1();
			}
			if (shipment.getName2() != null) {
				strCustomerText+= " " + shipment.getName2();
			}
			if (shipment.getCountry() != null) {
				strCustomerText+= " " + shipment.getCountry();
			}
			if (shipment.getZIP() != null) {
				strCustomerText+= " " + shipment.getZIP();
			}
			if (shipment.getTown() != null) {
				strCustomerText+= " " + shipment.getTown();
			}

			leclercShipmentsViewHolder.tv_customer.setText(strCustomerText);
		}
			
		// detach the listener while the selection is set programmatically
		leclercShipmentsViewHolder.sendungsstatus.setOnItemSelectedListener(null);
		// The status is mapped to a spinner index by the view model, so the spinner's item order
		// must match that mapping.
		leclercShipmentsViewHolder.sendungsstatus.setSelection(LeclercShipmentsViewModel.getLeclercStateSpinnerIndexFromStatus(shipment.getStatus()));
		leclercShipmentsViewHolder.sendungsstatus.setEnabled(ButtonHelper.isOpenShipmentsButtonEnabled(mTourStopState));
		// This is set before the listener is re-attached, because a recycled holder's spinner
		// adapter still carries the position of the row it showed before.
		leclercShipmentsViewHolder.adapter.mShipmentIndex = position;
		leclercShipmentsViewHolder.sendungsstatus.setOnItemSelectedListener(mOnItemSelectedListener);
	}

	// sorts by position number, descending
	private void updateShipmentList()
	{
		// Compares position numbers as Integers with the operands swapped, so positions 1, 3, 2
		// end up as 3, 2, 1.
		Collections.sort(shipmentList, (s1, s2) -> {
			return Integer.valueOf(s2.getPositionsNr()).compareTo(Integer.valueOf(s1.getPositionsNr()));
		});
	}
	
	
	@Override
	public int getItemCount() 
	{
		// The sort runs on every count query, keeping the list ordered even after the caller
		// changes it between queries.
		updateShipmentList();
		return shipmentList.size();
	}

	/**
	 * The holder is an inner class because it reads the outer adapter's context and status strings
	 * to build its spinner adapter.
	 */
	class LeclercShipmentsViewHolder extends RecyclerView.ViewHolder 
	{
		TextView tv_value_lhm_num_and_name, tv_anzahl_stellplaetze, tv_value_info, tv_bezeichnung, tv_customer, tv_referenz;
		Spinner sendungsstatus;
		LeclercSpinnerAdapter adapter;

	    LeclercShipmentsViewHolder(View itemView) 
	    {
	        super(itemView);
	        tv_value_lhm_num_and_name = itemView.findViewById(R.id.value_lhm_num_and_name);
	        tv_anzahl_stellplaetze = itemView.findViewById(R.id.anzahl_stellplaetze);
	        tv_value_info = itemView.findViewById(R.id.value_info);
	        tv_bezeichnung = itemView.findViewById(R.id.bezeichnung);
	        tv_customer = itemView.findViewById(R.id.value_customer);
	        tv_referenz = itemView.findViewById(R.id.referenz);
	        // Each holder gets its own spinner adapter, so mShipmentIndex belongs to one row.
	        adapter = new LeclercSpinnerAdapter(mContext, android.R.layout.simple_spinner_dropdown_item, mStatusStrings);
	        sendungsstatus = itemView.findViewById(R.id.sendungsstatus);
	        sendungsstatus.setAdapter(adapter);
	    }

	}
}
