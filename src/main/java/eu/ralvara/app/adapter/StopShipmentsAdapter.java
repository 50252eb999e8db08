/*
 * Binds the shipments at one tour stop to RecyclerView rows, choosing one of two row layouts from
 * each shipment's customer shipment type, or an empty view for any other type. getItemViewType
 * maps the type to 1 or 2, onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * fills its text fields and a status spinner. Each spinner lists the status strings passed to the
 * constructor, and a shipment's status code becomes a spinner position through its index in the
 * parallel status code array. Whether the spinner can be changed depends on the tour stop state
 * given at construction. The shipment list is re-sorted by descending position number whenever the
 * item count is read.
 */
package eu.ralvara.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.R;
import eu.ralvara.app.helper.ButtonHelper;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.TourStop;

import java.util.Collections;
import java.util.List;

public class StopShipmentsAdapter extends RecyclerView.Adapter<StopShipmentsAdapter.CustomerShipmentsViewHolder> {


    /**
     * Status codes in the same order as mStatusStrings: the index of a code in this array is used
     * as the spinner position of its string.
     */
    private int[] mStatusCodes;
    private List<String> mStatusStrings;
    /**
     * Fixed for the adapter's lifetime; on each bind it is passed to ButtonHelper to decide
     * whether the status spinners are enabled.
     */
    private TourStop.State mTourStopState;


    /**
     * Base holder, used directly for rows whose type matches neither known shipment type; it wraps
     * a bare View and onBindViewHolder writes nothing to it.
     */
    class CustomerShipmentsViewHolder extends RecyclerView.ViewHolder {
        CustomerShipmentsViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Holder for rows of view type 1. It builds its own spinner adapter from mContext and
     * mStatusStrings, which the outer constructor has already set before any holder can be
     * created.
     */
    class LeclercShipmentsViewHolder extends CustomerShipmentsViewHolder {

        TextView tv_value_lhm_num_and_name;
        TextView tv_anzahl_stellplaetze;
        TextView tv_value_info;
        TextView tv_bezeichnung;
        TextView tv_customer;
        TextView tv_referenz;
        Spinner sendungsstatus;
        /**
         * Spinner adapter owned by this holder; its mShipmentIndex is overwritten on every bind
         * because the holder is reused for different positions.
         */
        StopShipmentSpinnerAdapter adapter;


        LeclercShipmentsViewHolder(View v) {
            super(v);
            this.tv_value_lhm_num_and_name = v.findViewById(R.id.value_lhm_num_and_name);
            this.tv_anzahl_stellplaetze = v.findViewById(R.id.anzahl_stellplaetze);
            this.tv_value_info = v.findViewById(R.id.value_info);
            this.tv_bezeichnung = v.findViewById(R.id.bezeichnung);
            this.tv_customer = v.findViewById(R.id.value_customer);
            this.tv_referenz = v.findViewById(R.id.referenz);
            this.adapter = new StopShipmentSpinnerAdapter(mContext, android.R.layout.simple_spinner_dropdown_item, mStatusStrings);
            this.sendungsstatus = v.findViewById(R.id.sendungsstatus);
            this.sendungsstatus.setAdapter(adapter);
        }
    }

    /**
     * Holder for rows of view type 2. It works like the type 1 holder, but it shows the product
     * barcode in a shipment number field and has no quantity field.
     */
    class FriedspedShipmentsViewHolder extends CustomerShipmentsViewHolder {

        TextView tv_value_lhm_num_and_name;
        TextView tv_value_info;
        TextView tv_customer;
        TextView tv_inhalt;
        TextView tv_referenz;
        Spinner sendungsstatus;
        TextView tv_sendungsnr;
        StopShipmentSpinnerAdapter adapter;


        FriedspedShipmentsViewHolder(View v) {
            super(v);
            this.tv_value_lhm_num_and_name = v.findViewById(R.id.value_lhm_num_and_name);
            this.tv_value_info = v.findViewById(R.id.value_info);
            this.tv_inhalt = v.findViewById(R.id.inhalt);
            this.tv_customer = v.findViewById(R.id.value_customer);
            this.tv_referenz = v.findViewById(R.id.referenz);
            this.tv_sendungsnr = v.findViewById(R.id.value_shipmentnr);
            this.adapter = new StopShipmentSpinnerAdapter(mContext, android.R.layout.simple_spinner_dropdown_item, mStatusStrings);
            this.sendungsstatus = v.findViewById(R.id.sendungsstatus);
            this.sendungsstatus.setAdapter(adapter);
        }
    }

    private List<Shipment> shipmentList;
    private Context mContext;
    /**
     * One listener shared by every row's status spinner; it is detached and re-attached on each
     * bind.
     */
    private AdapterView.OnItemSelectedListener mOnItemSelectedListener;


    /**
     * Stores references only. Because the shipment list is later sorted in place, the caller's
     * list object is reordered too. statusStrings and statusCodes must line up index by index.
     */
    public StopShipmentsAdapter(List<Shipment> shipmentList, AdapterView.OnItemSelectedListener listener, Context context,List<String> statusStrings,int[] statusCodes, TourStop.State tourstopState) {

        this.shipmentList = shipmentList;
        this.mOnItemSelectedListener = listener;
        this.mContext = context;
        this.mStatusStrings = statusStrings;
        this.mStatusCodes = statusCodes;
        this.mTourStopState = tourstopState;
    }

    @Override
    public StopShipmentsAdapter.CustomerShipmentsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v;

        // viewType comes from getItemViewType. Types 1 and 2 inflate the two shipment layouts; any
        // other value, including 0, gets an empty View in a base holder.
        switch (viewType) {
            case 1:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_shipment_leclerc, parent, false);
                return new LeclercShipmentsViewHolder(v);
            case 2:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_shipment_friedsped, parent, false);
                return new FriedspedShipmentsViewHolder(v);
            default:
                v = new View(parent.getContext());
                return new CustomerShipmentsViewHolder(v);
        }
    }


    @Override
    public void onBindViewHolder(StopShipmentsAdapter.CustomerShipmentsViewHolder holder, int mShipmentIndex) {


        // When the list is null, or the holder is the plain base type, nothing is bound.
        Shipment shipment = null;
        if (shipmentList != null)
            shipment = shipmentList.get(mShipmentIndex);

        if (holder != null && shipment != null) {

            if (holder instanceof LeclercShipmentsViewHolder) {
                LeclercShipmentsViewHolder customerViewHolder = (LeclercShipmentsViewHolder) holder;

                // Shown as the count, a space and the pallet type. When the count is null this
                // field is not written and keeps any text set on the view earlier.
                if (shipment.getNumberPallets() != null && customerViewHolder.tv_value_lhm_num_and_name != null)
                    customerViewHolder.tv_value_lhm_num_and_name.setText(shipment.getNumberPallets() + " " + shipment.getPalletType());

                if (shipment.getShipmentRef02() != null && customerViewHolder.tv_value_info != null)
                    customerViewHolder.tv_value_info.setText(shipment.getShipmentRef02());

                // The product name and the first reference are always written, with an empty
                // string for null, so a reused row does not keep an earlier value.
                if (customerViewHolder.tv_bezeichnung != null)
                    customerViewHolder.tv_bezeichnung.setText(shipment.getProductName() != null ? shipment.getProductName() : "");

                if (customerViewHolder.tv_referenz != null)
                    customerViewHolder.tv_referenz.setText(shipment.getShipmentRef01() != null ? shipment.getShipmentRef01() : "");

                // The quantity is truncated toward zero to a whole number: 2.7 shows "2" and -1.5
                // shows "-1"; null shows an empty string.
                if (customerViewHolder.tv_anzahl_stellplaetze != null)
                    customerViewHolder.tv_anzahl_stellplaetze.setText(shipment.getQuantity() != null ? Integer.toString((int) shipment.getQuantity().doubleValue()) : "");

                // Joins the non-null parts in the order name1, name2, country, ZIP, town with
                // single spaces. For example, name1 "A", ZIP "123" and town "B" give "A 123 B".
                // When name1 is null the text starts with a space.
                if (customerViewHolder.tv_customer != null) {
                    String customer = "";
                    if (shipment.getName1() != null) {
                        customer += shipment.getName1();
                    }
                    if (shipment.getName2() != null) {
                        customer += " " + shipment.getName2();
                    }
                    if (shipment.getCountry() != null) {
                        customer += " " + shipment.getCountry();
                    }
                    if (shipment.getZIP() != null) {
                        customer += " " + shipment.getZIP();
                    }
                    if (shipment.getTown() != null) {
                        customer += " " + shipment.getTown();
                    }
                    customerViewHolder.tv_customer.setText(customer);
                }

                // The listener is removed while the spinner is set from the shipment data and is
                // attached again only after the selection, the enabled state and the row index are
                // in place. Passing false to setSelection skips the animation.
                customerViewHolder.sendungsstatus.setOnItemSelectedListener(null);
                customerViewHolder.sendungsstatus.setSelection(getStateSpinnerIndexFromStatus(shipment.getStatus()), false);
                customerViewHolder.sendungsstatus.setEnabled(ButtonHelper.isOpenShipmentsButtonEnabled(mTourStopState));
                // Records this row's position on the holder's own spinner adapter so that it
                // matches the shipment just bound.
                customerViewHolder.adapter.mShipmentIndex = mShipmentIndex;
                customerViewHolder.sendungsstatus.setOnItemSelectedListener(mOnItemSelectedListener);

            } else if (holder instanceof FriedspedShipmentsViewHolder) {
                FriedspedShipmentsViewHolder customerViewHolder = (FriedspedShipmentsViewHolder) holder;
                if (shipment.getNumberPallets() != null && customerViewHolder.tv_value_lhm_num_and_name != null)
                    customerViewHolder.tv_value_lhm_num_and_name.setText(shipment.getNumberPallets() + " " + shipment.getPalletType());

                if (shipment.getShipmentRef02() != null && customerViewHolder.tv_value_info != null)
                    customerViewHolder.tv_value_info.setText(shipment.getShipmentRef02());

                if (customerViewHolder.tv_inhalt != null)
                    customerViewHolder.tv_inhalt.setText(shipment.getProductName() != null ? shipment.getProductName() : "");

                if (customerViewHolder.tv_referenz != null)
                    customerViewHolder.tv_referenz.setText(shipment.getShipmentRef01() != null ? shipment.getShipmentRef01() : "");

                // The barcode is written only when it is not null.
                if (shipment.getProductBarcode() != null && customerViewHolder.tv_sendungsnr != null)
                    customerViewHolder.tv_sendungsnr.setText(shipment.getProductBarcode());

                if (customerViewHolder.tv_customer != null) {
                    String customer = "";
                    if (shipment.getName1() != null) {
                        customer += shipment.getName1();
                    }
                    if (shipment.getName2() != null) {
                        customer += " " + shipment.getName2();
                    }
                    if (shipment.getCountry() != null) {
                        customer += " " + shipment.getCountry();
                    }
                    if (shipment.getZIP() != null) {
                        customer += " " + shipment.getZIP();
                    }
                    if (shipment.getTown() != null) {
                        customer += " " + shipment.getTown();
                    }
                    customerViewHolder.tv_customer.setText(customer);
                }

                // Same steps and order as the other branch: detach the listener, select the
                // status, set the enabled state, set the index, then re-attach the listener.
                customerViewHolder.sendungsstatus.setOnItemSelectedListener(null);
                customerViewHolder.sendungsstatus.setSelection(getStateSpinnerIndexFromStatus(shipment.getStatus()), false);
                customerViewHolder.sendungsstatus.setEnabled(ButtonHelper.isOpenShipmentsButtonEnabled(mTourStopState));
                customerViewHolder.adapter.mShipmentIndex = mShipmentIndex;
                customerViewHolder.sendungsstatus.setOnItemSelectedListener(mOnItemSelectedListener);
            }
        }
    }

    /**
     * Searches linearly for the first index whose code equals status. It returns 0 when no code
     * matches or the array is null or empty. For example, with codes {10, 20, 30}, status 20 gives
     * 1 and status 99 gives 0.
     */
    private int getStateSpinnerIndexFromStatus(int status) {
        if ( (mStatusCodes != null) && (mStatusCodes.length > 0) ) {
            for (int i=0; i<mStatusCodes.length; i++) {
                if (status == mStatusCodes[i])
                    return i;
            }
        }
        return 0;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public int[] getStatusCodes() {
        return mStatusCodes;
    }

    /**
     * Sorts the shared list in place by position number, highest first: positions 1, 3, 2 become
     * 3, 2, 1.
     */
    private void updateShipmentList() {
        Collections.sort(shipmentList, (s1, s2) -> Integer.valueOf(s2.getPositionsNr()).compareTo(Integer.valueOf(s1.getPositionsNr())));
    }

    @Override
    public int getItemCount() {
        // Because the sort runs here, the order is set again each time RecyclerView asks for the
        // count, before it binds positions against the list.
        updateShipmentList();
        return shipmentList.size();
    }

    /**
     * Returns 1 or 2 for the two known customer shipment types and 0 for anything else, including
     * when the list is null.
     */
    @Override
    public int getItemViewType(int position) {

        if (shipmentList != null) {
            if (shipmentList.get(position).getCustomerShipmentType() == Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC)
                return 1;
            else if (shipmentList.get(position).getCustomerShipmentType() == Shipment.CustomerShipmentType.VIEW_TYPE_FRIEDSPED)
                return 2;
        }
        return 0;
    }

}
