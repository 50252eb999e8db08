package com.solmetor.lib.proxy.common.appmgr.renderer;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.transaction.TransactionManager;
import com.solmetor.lib.proxy.common.appmgr.QueryUtilities;
import eu.ralvara.common.model.Consignment;
import eu.ralvara.common.model.Shipment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

class LeclercTourRenderer extends CargoFleetTourRenderer {


	/**
	 * Builds the shipments belonging to a stop from the stop's sub items
	 * @param tourLegItem - item holding the stop
	 * @param shipType	  - shipment type set on each shipment
	 * @param shipState	  - shipment state used when an item has no state of its own
	 * @return a list of shipments for a pickup/delivery stop. Doesn't have any line items
	 */
	private List<Shipment> createShipmentListForStop( FvDataList tourLegItem, int shipType, Integer shipState )
	{
		List<Shipment> shipments = new ArrayList<>();

		FvDataList subItems = tourLegItem.getItem( "SubItems", FvDataList.class );

		if( subItems != null )
		{
			for( IFvData subItem : subItems )
			{
				// Sub items that are not lists are skipped.
				if( subItem instanceof FvDataList )
				{
					Shipment shipment = parseLeclercShipment((FvDataList)subItem, false, shipType, shipState);
					// A null shipment is never added, so the list holds only parsed shipments and
					// is empty, never null, when there are no sub items.
					if (shipment != null) {
						shipments.add(shipment);
					}
				}
			}
		}

		return shipments;
	}


	/**
	 * Handle a change of shipment data request.
	 *
	 * @param manager
	 * 		- transaction manager
	 * @param driverId
	 * 		- id of the driver
	 * @param uniqueShipId
	 * 		- unique ID of the shipment
	 * @param requestId
	 * 		- id of the request which was sent for the change
	 * @param shipmentId
	 * 		- not used here
	 * @param requestData
	 * 		- not used here
	 * @param errorData
	 * 		- not used here
	 * @return the changed shipment, or null if it could not be read
	 */
	@Override
	public Shipment onChangeShipmentData(TransactionManager manager, int driverId, String uniqueShipId, String requestId, String shipmentId, FvDataList requestData, FvDataList errorData) {
		QueryUtilities.queryChangeShipmentReq(manager, driverId, uniqueShipId, requestId);
		Future<FvDataList> shipmentData = QueryUtilities.startQueryShipmentById(manager, driverId, uniqueShipId);
		Shipment mShipment = null;
		// Any exception from the query or the parse, including a malformed number, is swallowed
		// and the method returns null.
		try {
			FvDataList shipmentList = QueryUtilities.extractShipmentById(shipmentData);
			if (shipmentList != null && shipmentList != null) {
				// If the list has no entry under uniqueShipId, the parse gets null and the result
				// is null.
				mShipment = parseLeclercShipment((FvDataList) shipmentList.getItem(uniqueShipId), true, Shipment.SHIPMENT_TYPE_NONE, null);
			}
		} catch (Exception exc) {
		}
		return mShipment;
	}

	/**
	 * Parses a Leclerc shipment from the given data
	 * @param shipmentItem	Shipment item
	 * @param isDocShip		true reads the "StateID", "Scancode" and "Doc/" keys, false reads the
	 * 						"shipmentStateID", "shipmentScancode" and "DocShip/" keys
	 * @param shipType		shipment type set on the shipment
	 * @param shipState		state used when the item's state is 0
	 * @return the parsed shipment, or null if the item is null
	 */
	private Shipment parseLeclercShipment(FvDataList shipmentItem, boolean isDocShip, int shipType, Integer shipState) {
		if (shipmentItem != null) {
			Shipment shipment;
			String id;
			String shipmentRef01, shipmentRef02;
			String productName;
			String quantityString;
			String palletCountString;
			String palletType;
			String barcode;
			String countryCode;
			String zip;
			String tempMin;
			String name1;
			String name2;
			String town;
			String sendungNr;
			int status;

			shipment = new Shipment();
			id = shipmentItem.getFeature();
			// A missing state key reads as "0"; a non-numeric value throws NumberFormatException,
			// which is not caught in this method.
			status = Integer.parseInt(shipmentItem.findValueAsString(isDocShip ? "StateID" : "shipmentStateID", "0"));
			// The caller's state replaces only a state of 0; any other item state is kept as is.
			if (shipState != null && status == 0) { // fall back to the caller's state
				status = shipState;
			}

			// Every document field below is read under this prefix, so both key sets must use the
			// same suffixes.
			String prefix = isDocShip ? "Doc/" : "DocShip/";

			shipmentRef01 = shipmentItem.findValueAsString(prefix + "162", "");
			shipmentRef02 = shipmentItem.findValueAsString(prefix + "177", "");
			productName = shipmentItem.findValueAsString(prefix + "188", "");
			quantityString = shipmentItem.findValueAsString(prefix + "170", "0");
			palletCountString = shipmentItem.findValueAsString(prefix + "186", "0");
			palletType = shipmentItem.findValueAsString(prefix + "175", "");
			tempMin = shipmentItem.findValueAsString(prefix + "179", "");

			barcode = shipmentItem.findValueAsString(isDocShip ? "Scancode" : "shipmentScancode", "");

			name1 = shipmentItem.findValueAsString(prefix + "27_3", "");
			name2 = shipmentItem.findValueAsString(prefix + "27_4", "");
			countryCode = shipmentItem.findValueAsString(prefix + "27_8", "");
			zip = shipmentItem.findValueAsString(prefix + "27_9", "");
			town = shipmentItem.findValueAsString(prefix + "27_6", "");
			sendungNr = shipmentItem.findValueAsString(prefix + "165", "");

			String posNr = shipmentItem.findValueAsString(prefix + "172", "0");
			// A missing position number becomes 0, but a value like "3.0" is not an integer and
			// throws.
			int positionsNr = Integer.parseInt(posNr);


			shipment.setUniqueId(id);
			shipment.setType(shipType); //use hint by the caller
			shipment.setStatus(status);

			shipment.setProductBarcode(barcode);
			shipment.setNumberPallets(palletCountString);
			shipment.setPalletType(palletType);

			shipment.setName1(name1);
			shipment.setName2(name2);
			shipment.setCountry(countryCode);
			shipment.setZIP(zip);
			shipment.setTown(town);

			shipment.setProductName(productName);
			shipment.setShipmentRef01(shipmentRef01);
			shipment.setShipmentRef02(shipmentRef02);

			// A missing quantity parses as 0.0; a non-numeric one throws out of this method.
			shipment.setQuantity(Double.parseDouble(quantityString));

			shipment.setSendungNr1(sendungNr);
			shipment.setPositionsNr(positionsNr);

			shipment.setTempMin(tempMin);
			// The maximum temperature is always cleared; only the minimum is read.
			shipment.setTempMax(null);

			shipment.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN);


			return shipment;
		}
		return null;
	}

        /**
         * Collects the distinct minimum temperatures of all shipments
         * in the list of Consignments, each followed by "<br>"
         * @param consignments List of consignments
         * @return Temperatures as String, or null if there are none
         */
        private String getTempRangeText(List<Consignment> consignments){
            // Duplicate temperatures collapse, so two shipments at "-18" give one "-18<br>". A
            // HashSet gives no fixed order, so the lines may not follow the input order.
            Set<String> temperatures = new HashSet<String>();
            String result = "";
            if (consignments != null){
                for (Consignment consignment: consignments){
                    if (consignment.getShipments() != null){
                        for (Shipment shipment : consignment.getShipments()){
                            if (shipment.getTempMin() != null && !shipment.getTempMin().isEmpty()){
                                temperatures.add(shipment.getTempMin());
                            }
                        }
                    }
                }
            }
            if (!temperatures.isEmpty()){
                for (String raw : temperatures){
                    result = result + raw + "<br>";
                }
            } else {
                // Null, not an empty string, signals that no shipment has a minimum temperature.
                result = null;
            }
            return result;
        }

}
