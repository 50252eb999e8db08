package com.solmetor.app.proxy.standalone.appmgr;

import android.os.Messenger;
import com.solmetor.lib.proxy.common.appmgr.CompAppMgrBase;
import eu.ralvara.common.model.AirsaveState;
import eu.ralvara.common.model.BrakePadWear;
import eu.ralvara.common.model.Brakes;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.TPMS;
import eu.ralvara.common.model.Tire;
import java.util.ArrayList;
import java.util.Date;

/**
 * Serves demo data in place of live data when demo mode is on. mDemoState picks the variant: the
 * TPMS data cycles through 7 variants (remainder of 7) and the brake data through 4 (remainder of
 * 4).
 */
public class CompAppMgr extends CompAppMgrBase {
	private int mDemoState = 0; // for cycling demo data changes
	/**
	 * Builds one TPMS demo sample. Variants 0–3 carry tires. Variants 4–6 carry no tires,
	 * timestamp, state or type, only an airsave state. A negative mDemoState gives a negative
	 * remainder, which takes the first branch.
	 */
	private TPMS getDemoDataTPMS() {

		TPMS tpms = new TPMS();

		tpms.setDataFailure(false);
		tpms.setSignalState(0);
		tpms.setUpdateInterval(1);

		TPMS.TpmsSetPressures pressures = new TPMS.TpmsSetPressures();
		// Fixed set pressures, the same in every variant.
		pressures.setValues(9d, 8d, 10d, 6d, 12d);
		tpms.setSetPressures(pressures);
		tpms.setAssetName("GM-BA 2016");

		// cycle changes
		if (mDemoState % 7 <= 1) {
			tpms.setTimestamp(new Date());
			tpms.setTpmsState(0);
			tpms.setTpmsType("tpmsDemo");

			ArrayList<Tire> tires = new ArrayList<Tire>();

			tires.add(Tire.createTire(0, 1, 21.4, 9.1, 9.0, 0, 2, 1, 0, true));
			tires.add(Tire.createTire(0, 2, 21.3, 9.2, 9.0, 0, 2, 1, 0, true));
			tires.add(Tire.createTire(1, 1, 21.0, 8.9, 9.0, 0, 2, 1, 0, false));
			tires.add(Tire.createTire(1, 4, 41.1, 8.8, 9.0, 1, 2, 0, 0, false));
			tires.add(Tire.createTire(2, 1, 21.2, 8.7, 9.0, 0, 2, 1, 0, false));
			tires.add(Tire.createTire(2, 4, 21.3, 8.6, 9.0, 0, 2, 1, 0, false));
			tires.add(Tire.createTire(3, 1, 21.4, 8.5, 9.0, 0, 2, 1, 0, false));
			tires.add(Tire.createTire(3, 4, 21.5, 8.4, 9.0, 0, 2, 1, 0, false));

			if (mDemoState % 7 == 1) {
				// additional axles
				tires.add(Tire.createTire(4, 1, 21.4, 8.5, 9.0, 0, 2, 1, 0, false));
				tires.add(Tire.createTire(4, 4, 21.5, 8.4, 9.0, 0, 2, 1, 0, false));
				tires.add(Tire.createTire(5, 1, 21.4, 8.5, 9.0, 0, 2, 1, 0, false));
				tires.add(Tire.createTire(5, 4, 21.5, 8.4, 9.0, 0, 2, 1, 0, false));

			}

			tpms.setTires(tires);
		}

		else if (mDemoState % 7 <= 3) {
			tpms.setTimestamp(new Date());
			tpms.setTpmsState(0);
			tpms.setTpmsType("tpmsDemo");

			ArrayList<Tire> tires = new ArrayList<Tire>();

			tires.add(Tire.createTire(1, 1, 21.0, 8.9, 9.0, 0, 2, 1, 0, false));
			tires.add(Tire.createTire(1, 2, 21.1, 8.8, 9.0, 0, 2, 1, 0, false));
			tires.add(Tire.createTire(1, 3, 21.2, 8.7, 9.0, 0, 2, 1, 0, false));
			tires.add(Tire.createTire(1, 4, 21.3, 8.6, 9.0, 0, 2, 1, 0, false));
			tires.add(Tire.createTire(2, 1, 22.0, 8.5, 9.0, 0, 2, 1, 8, false));
			tires.add(Tire.createTire(2, 2, 22.1, 7.9, 9.0, 1, 3, 1, 0, false));
			tires.add(Tire.createTire(2, 3, 22.2, 8.7, 9.0, 0, 2, 1, 0, false));
			tires.add(Tire.createTire(2, 4, 22.3, 8.8, 9.0, 0, 2, 1, 0, false));
			tires.add(Tire.createTire(3, 1, 23.0, 8.9, 9.0, 0, 2, 1, 0, false));
			tires.add(Tire.createTire(3, 2, 23.1, 8.8, 9.0, 0, 2, 1, 0, false));
			tires.add(Tire.createTire(3, 3, 23.2, 8.4, 9.0, 2, 2, 1, 4, false));
			tires.add(Tire.createTire(3, 4, 23.3, 6.0, 9.0, 2, 4, 1, 0, false));

			if (mDemoState % 7 == 3) {
				// additional axles
				tires.add(Tire.createTire(4, 1, 23.0, 8.9, 9.0, 0, 2, 1, 0, false));
				tires.add(Tire.createTire(4, 2, 23.1, 8.8, 9.0, 0, 2, 1, 0, false));
				tires.add(Tire.createTire(4, 3, 23.2, 8.4, 9.0, 2, 2, 1, 4, false));
				tires.add(Tire.createTire(4, 4, 23.3, 6.0, 9.0, 2, 4, 1, 0, false));
				tires.add(Tire.createTire(5, 1, 23.0, 8.9, 9.0, 0, 2, 1, 0, false));
				tires.add(Tire.createTire(5, 2, 23.1, 8.8, 9.0, 0, 2, 1, 0, false));
				tires.add(Tire.createTire(5, 3, 23.2, 8.4, 9.0, 2, 2, 1, 4, false));
				tires.add(Tire.createTire(5, 4, 23.3, 6.0, 9.0, 2, 4, 1, 0, false));
			}

			tpms.setTires(tires);
		}

		// Each airsave variant picks an enum constant by position, so State needs at least three
		// constants or values()[2] throws. Reordering the enum changes which state each variant
		// shows.
		if (mDemoState % 7 == 4) {
			tpms.setAirsaveState(new AirsaveState(new Date(System.currentTimeMillis()), AirsaveState.State
				.values()[0]));
		}
		else if (mDemoState % 7 == 5) {
			tpms.setAirsaveState(new AirsaveState(new Date(System.currentTimeMillis()), AirsaveState.State
				.values()[1]));
		}
		else if (mDemoState % 7 == 6) {
			tpms.setAirsaveState(new AirsaveState(new Date(System.currentTimeMillis()), AirsaveState.State
				.values()[2]));
		}

		return tpms;
	}

	/**
	 * In demo mode the request data is ignored and generated brake data is sent back. The mode is
	 * checked on every request.
	 */
	@Override
	protected void handleRequestBBV(final Messenger replyTo, RequestData reqData, final int stacktrace) {
		if (FlavorConfig.isDemoModeEnabled()) {
				// demo mode: reply with generated brake data
				sendReplySuccess(replyTo, getDemoDataBBV(), stacktrace);
		}
		else {
			super.handleRequestBBV(replyTo, reqData, stacktrace);
		}
	}

	/**
	 * Builds one brake-pad-wear demo sample for variant mDemoState % 4. Axles 1–3 belong to hub 1
	 * and axles 4–6 to hub 2.
	 */
	private Brakes getDemoDataBBV() {
		Brakes result = new Brakes();
		result.setDataFailure(false);
		result.setUpdateInterval(1);
		result.setSignalState(0);

		result.setAssetName("GM-BA 2016");

		Date d = new Date();

		// Only 0–3 occur for a non-negative state. A negative state gives a negative remainder,
		// which falls through to default.
		switch(mDemoState % 4) {
			case 0:
				result.setTimestamp(d);
				result.setHubTimestamps(d, d);
				
				// The status, initial-operation flags and hub timestamps must be set before the
				// pads are created, because each pad reads them back through the getters below.
				result.setStatus(0,0);
				result.setInitalOperation(false, false);
				result.setHubsAvailable(true, true);
				result.setCountAxes(6);
				result.setBbvType("bbvDemo");

				ArrayList<BrakePadWear> brakesA1 = new ArrayList<BrakePadWear>();
				// Axles 1–3 take hub 1's status, flag and timestamp. Axles 4–6 take hub 2's.
				brakesA1.add(BrakePadWear.createBrakePad(1, 1, 85, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp1()));
				brakesA1.add(BrakePadWear.createBrakePad(1, 2, 75, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.tooNarrowOrOverheated, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp1()));
				brakesA1.add(BrakePadWear.createBrakePad(2, 1, 62, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp1()));
				brakesA1.add(BrakePadWear.createBrakePad(2, 2, 83, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.constrained, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp1()));

				brakesA1.add(BrakePadWear.createBrakePad(3, 1, 91, BrakePadWear.SensorState.notConnected, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp1()));
				brakesA1.add(BrakePadWear.createBrakePad(3, 2, 98, BrakePadWear.SensorState.notConnected, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp1()));

				ArrayList<BrakePadWear> brakesA2 = new ArrayList<BrakePadWear>();

				brakesA2.add(BrakePadWear.createBrakePad(4, 1, 80, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus2(), result.getInitalOperation2(), result.getTimestamp2()));
				brakesA2.add(BrakePadWear.createBrakePad(4, 2, 95, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus2(), result.getInitalOperation2(), result.getTimestamp2()));
				brakesA2.add(BrakePadWear.createBrakePad(5, 1, 37, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus2(), result.getInitalOperation2(), result.getTimestamp2()));
				brakesA2.add(BrakePadWear.createBrakePad(5, 2, 95, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus2(), result.getInitalOperation2(), result.getTimestamp2()));

				brakesA2.add(BrakePadWear.createBrakePad(6, 1, 78, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus2(), result.getInitalOperation2(), result.getTimestamp2()));
				brakesA2.add(BrakePadWear.createBrakePad(6, 2, 82, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus2(), result.getInitalOperation2(), result.getTimestamp2()));

				// Hub 1 pads come first, then hub 2, so the list stays in axle order.
				ArrayList<BrakePadWear> brakes = new ArrayList<BrakePadWear>();
				brakes.addAll(brakesA1);
				brakes.addAll(brakesA2);

				result.setBrakes(brakes);

				break;
			case 1:
				// Edge case: data of the second hub one day old
				Date dOld = new Date(d.getTime() - 1000 * 60 * 60 * 24);
				// The overall timestamp is the older of the two hub timestamps.
				result.setTimestamp(dOld);
				result.setHubTimestamps(d, dOld);
				
				result.setStatus(0,0);
				// Only hub 2 is flagged as in initial operation, so only axles 4–6 carry that
				// flag.
				result.setInitalOperation(false, true);
				result.setHubsAvailable(true, true);
				result.setCountAxes(6);
				result.setBbvType("bbvDemo");

				ArrayList<BrakePadWear> brakesB1 = new ArrayList<BrakePadWear>();
				brakesB1.add(BrakePadWear.createBrakePad(1, 1, 40, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp1()));
				brakesB1.add(BrakePadWear.createBrakePad(1, 2, 75, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.tooNarrowOrOverheated, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp1()));
				brakesB1.add(BrakePadWear.createBrakePad(2, 1, 62, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp1()));
				brakesB1.add(BrakePadWear.createBrakePad(2, 2, 83, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.constrained, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp1()));
				
				brakesB1.add(BrakePadWear.createBrakePad(3, 1, 91, BrakePadWear.SensorState.notConnected, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp1()));
				brakesB1.add(BrakePadWear.createBrakePad(3, 2, 98, BrakePadWear.SensorState.notConnected, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp1()));


				ArrayList<BrakePadWear> brakesB2 = new ArrayList<BrakePadWear>();

				brakesB2.add(BrakePadWear.createBrakePad(4, 1, 80, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus2(), result.getInitalOperation2(), result.getTimestamp2()));
				brakesB2.add(BrakePadWear.createBrakePad(4, 2, 95, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus2(), result.getInitalOperation2(), result.getTimestamp2()));
				// Axle 5 differs from variant 0 here (90 instead of 37).
				brakesB2.add(BrakePadWear.createBrakePad(5, 1, 90, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus2(), result.getInitalOperation2(), result.getTimestamp2()));
				brakesB2.add(BrakePadWear.createBrakePad(5, 2, 95, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus2(), result.getInitalOperation2(), result.getTimestamp2()));

				brakesB2.add(BrakePadWear.createBrakePad(6, 1, 78, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus2(), result.getInitalOperation2(), result.getTimestamp2()));
				brakesB2.add(BrakePadWear.createBrakePad(6, 2, 82, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus2(), result.getInitalOperation2(), result.getTimestamp2()));

				ArrayList<BrakePadWear> brakesB = new ArrayList<BrakePadWear>();
				brakesB.addAll(brakesB1);
				brakesB.addAll(brakesB2);

				result.setBrakes(brakesB);

				break;
			case 2:
				// Edge case: only the first hub available
				result.setTimestamp(d);
				// The null values for hub 2 mark it as absent. setHubTimestamps is not called, so
				// the pads use the overall timestamp instead of a hub timestamp.
				result.setStatus(0,null);
				result.setInitalOperation(false, null);
				result.setHubsAvailable(true, false);
				// Only hub 1's three axles are reported, matching the six pads below.
				result.setCountAxes(3);
				result.setBbvType("bbvDemo");

				ArrayList<BrakePadWear> brakesC = new ArrayList<BrakePadWear>();
				// Low wear values here (10, 30) give a variant with little pad left.
				brakesC.add(BrakePadWear.createBrakePad(1, 1, 10, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp()));
				brakesC.add(BrakePadWear.createBrakePad(1, 2, 30, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp()));
				brakesC.add(BrakePadWear.createBrakePad(2, 1, 42, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp()));
				brakesC.add(BrakePadWear.createBrakePad(2, 2, 40, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.constrained, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp()));

				brakesC.add(BrakePadWear.createBrakePad(3, 1, 61, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp()));
				brakesC.add(BrakePadWear.createBrakePad(3, 2, 98, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp()));

				result.setBrakes(brakesC);

				break;
			// Like variant 2, but it collects fault states: too wide, stuck, and a disrupted
			// sensor.
			case 3:
			default:
				// Edge case: only the first hub available
				result.setTimestamp(d);
				result.setStatus(0,null);
				result.setInitalOperation(false, null);
				result.setHubsAvailable(true, false);
				result.setCountAxes(3);
				result.setBbvType("bbvDemo");

				ArrayList<BrakePadWear> brakesD = new ArrayList<BrakePadWear>();
				brakesD.add(BrakePadWear.createBrakePad(1, 1, 85, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp()));
				brakesD.add(BrakePadWear.createBrakePad(1, 2, 75, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.tooWide, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp()));
				brakesD.add(BrakePadWear.createBrakePad(2, 1, 42, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.constrained, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp()));
				brakesD.add(BrakePadWear.createBrakePad(2, 2, 20, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.stuck, BrakePadWear.ClearanceState.tooNarrowOrOverheated, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp()));
				brakesD.add(BrakePadWear.createBrakePad(3, 1, 3, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp()));
				// A disrupted sensor reports no wear value, so null is passed in place of a
				// number.
				brakesD.add(BrakePadWear.createBrakePad(3, 2, null, BrakePadWear.SensorState.disrupted, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp()));

				result.setBrakes(brakesD);

				break;
		}
		return result;
	}

}
