/*
 * Holds the current driver's id and name together with that driver's licence check data: tag, last
 * check date, interval, valid-to date and check state. All mutators and getCopy lock the instance,
 * but the getters and isCurrentDriverId do not. changeDriver calls resetDrvData and then sets the
 * new id and name. updateDrvLicCheckData first switches driver when the id differs, then merges
 * only the non-null arguments.
 */
package com.solmetor.lib.proxy.common.drvdata;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.common.model.DrivingLicenceCheck.State;

import java.util.Date;

public class DrvData {
	private String mCurDriver1Id;
	private String mCurDriverName;

	private String mCurDrvLicTag;
	private Date mLastDrvLicCheck;
	private Integer mDrvLicCheckInt;
	private Date mDrvLicValidTo;
	private State mCurDrvLicCheckState;
	
	/**
	 * Starts in the reset state: all fields null and the state ERROR_NO_DRIVER_ID.
	 */
	DrvData() {
		resetDrvData();
	}

	public DrvData(String driver1Id, String driverName, String drvLicTag, Date lastDrvLicCheck, Integer interval,
			Date validTo) {
		mCurDriver1Id = driver1Id;
		mCurDriverName = driverName;
		mCurDrvLicTag = drvLicTag;
		mLastDrvLicCheck = lastDrvLicCheck;
		mDrvLicCheckInt = interval;
		mDrvLicValidTo = validTo;
		// Unlike resetDrvData, the state starts null here, so any later non-null check state is
		// accepted.
		mCurDrvLicCheckState = null;
	}

	public synchronized void resetDrvData() {
		mCurDriver1Id = null;
		mCurDrvLicTag = null;
		mLastDrvLicCheck = null;
		mDrvLicCheckInt = null;
		mDrvLicValidTo = null;
		mCurDrvLicCheckState = State.ERROR_NO_DRIVER_ID;
		mCurDriverName = null;
	}

	public synchronized DrvData getCopy() {
		DrvData newData = new DrvData();
		// Setting the id first makes the id match in updateDrvLicCheckData, so that call does not
		// reset the copied name.
		newData.changeDriver(mCurDriver1Id, mCurDriverName);
		newData.updateDrvLicCheckData(mCurDriver1Id, mCurDrvLicTag, mLastDrvLicCheck, mDrvLicCheckInt, mDrvLicValidTo, mCurDrvLicCheckState);

		return newData;
	}
	
	public synchronized void changeDriver(String newDriver1Id, String driverName) {
		resetDrvData();
		mCurDriver1Id = newDriver1Id;
		mCurDriverName = driverName;
		// An empty id keeps ERROR_NO_DRIVER_ID from the reset.
		if (!StringUtils.isEmpty(newDriver1Id)){
			mCurDrvLicCheckState = State.REQUEST_TAG;
		}
	}

	public synchronized void updateDrvData(String driver1Id, String driverName) {
		// Only the current driver's name is replaced; calls with any other id are ignored.
		if (!StringUtils.isEmpty(driver1Id) && driver1Id.equals(mCurDriver1Id)) {
			mCurDriverName = driverName;
		}
	}
	
	public synchronized void updateDrvLicCheckData(String driver1Id, String drvLicTag, Date lastDrvLicCheck, Integer interval, Date validTo, State checkState) {
		// An empty id makes the whole update a no-op.
		if (!StringUtils.isEmpty(driver1Id)) {
			if (!driver1Id.equals(mCurDriver1Id)) {
				changeDriver(driver1Id, null);
			}
			if (drvLicTag != null) {
				mCurDrvLicTag = drvLicTag;
			}
			if (lastDrvLicCheck != null) {
				mLastDrvLicCheck = lastDrvLicCheck;
			}
			if (interval != null) {
				mDrvLicCheckInt = interval;
			}
			if (validTo != null) {
				mDrvLicValidTo = validTo;
			}
			if (checkState != null) {
				// Once the state is CONTROL_SUCCESSFUL it stays so until changeDriver or
				// resetDrvData runs.
				if (mCurDrvLicCheckState == null
						|| mCurDrvLicCheckState != State.CONTROL_SUCCESSFUL) {
					mCurDrvLicCheckState = checkState;
				}
			}
		} 
	}
	
	public boolean isCurrentDriverId(String driver1Id) {
		// Two empty ids count as the same driver, for example null against "".
		return (!StringUtils.isEmpty(driver1Id) && driver1Id.equals(mCurDriver1Id)) || (StringUtils.isEmpty(driver1Id) && StringUtils.isEmpty(mCurDriver1Id));
	}

	public String getCurDriver1Id() {
		return mCurDriver1Id;
	}

	public String getCurDriverName() {
		return mCurDriverName;
	}

	public Date getDrvLicValidTo() {
		return mDrvLicValidTo;
	}
	
	public String getCurDrvLicTag() {
		return mCurDrvLicTag;
	}

	public Date getLastDrvLicCheck() {
		return mLastDrvLicCheck;
	}
	
	public Integer getDrvLicCheckInt() {
		return mDrvLicCheckInt;
	}

	public State getCurDrvLicCheckState() {
		return mCurDrvLicCheckState;
	}
}
