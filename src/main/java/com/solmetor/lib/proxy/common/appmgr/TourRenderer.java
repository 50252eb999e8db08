/*
 * Declares what a tour renderer provides to the app manager. It turns tours, stops and shipments
 * into driver tasks, list items and display names. It reacts to checklist actions, status changes,
 * and shipment edits or acknowledgements. It also supplies job-container data and the
 * alarm-validity view details. The Context comes in once through setContext; the transaction
 * manager and event sender are passed into each method that needs them, not kept by this
 * interface.
 */
package com.solmetor.lib.proxy.common.appmgr;

import android.content.Context;

import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.msg.IAppEventSender;
import com.torlerel.rt.core.transaction.TransactionManager;

import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.TaskResult;
import eu.ralvara.common.model.Tour;

import java.util.ArrayList;

public interface TourRenderer {

	/**
	 * Lifecycle states of a tour in the app; createAddTourTasks receives one of them next to the
	 * tour it builds tasks for.
	 */
	public enum TourAppState {
		OPEN, STARTED, COMPLETED, COMPLETED_WITH_ERRORS, REJECTED
	}

	public void setContext(Context context);

	public void onLoad();

	public ArrayList<Task> createAddTourTasks(TourAppState tourAppState, Tour tour, FvDataList driverData);

	public Task handleChecklistItem(DriverAction da);

	/**
	 * Counterpart of handleChecklistItem that answers with a TaskResult instead of a Task.
	 */
	TaskResult handleChecklistItemWithResult(DriverAction da);

	public void setTourIdText2DataMgr(String tourId);

	public void setStopIdText2DataMgr(String text2);

	/**
	 * Declared to throw Exception, so callers must handle failures from the implementation around
	 * this status change.
	 */
	public int onStatusChange(String type, String id, String newState, TransactionManager transactionManager, IAppEventSender sender) throws Exception;

	public Shipment onChangeShipmentData(TransactionManager transactionManager, int shipmentIdxUuid, String shipmentUuid, String field, String value, FvDataList driverData, FvDataList funcArgs);

	public boolean onSendShipmentAck(final TransactionManager transactionManager, int shipmentIdxUuid, String shipmentUuid, String ackItem, FvDataList driverData);

	public FvDataList getJobContainerTourHead(FvDataList driverData, long tourJobId, FvDataList tourJC);

	public FvDataList getJobContainerTourStop(FvDataList driverData, long tourJobId, FvDataList stopJC);

	public FvDataList getJobContainerShipment(FvDataList driverData, long tourJobId, String uuid, FvDataList shipJC, String shipmentUuid);

	/**
	 * The alarm-validity methods belong together: this renders the validity flags from the driver
	 * data, and the next three give the view name, category reference ids and category names.
	 */
	public boolean[] renderAlarmValidity(FvDataList driverData);

	public String getAlarmValidityViewName();

	public String[] getAlarmValidityCategoryRefIds();

	public String[] getAlarmValidityCategoryNames();

	public void disableTourTask(Task tourTask, Tour tour, boolean tourStarted, boolean tourComplete);

	public boolean suppressTourProblems();

	public String getTourViewName(String tourId);

	public String getTourListViewName();

	public String createTourName(FvDataList driverContainer, String tourId, String text2);

    public String createStopName(FvDataList driverContainer, String stopId, String text2);

	public boolean allowMoreThan1ActiveTour();
	public ArrayList<ListItem> createTourList(FvDataList driverContainer);

	public boolean IsStopSequenceFixed();

	public Tour createTour(FvDataList driverContainer, ArrayList<ListItem> xDataTour);

	public void disableTourStart(Tour tour, ArrayList<ListItem> tourTasks);

	/**
	 * Returns a boxed Integer, so an implementation can answer null instead of a number.
	 */
	Integer getNewJobEventGuardTime();
}
