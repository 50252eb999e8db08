/*
 * Holds one snapshot of a driver's driving, break, rest and work-time counters, plus work
 * statuses, timestamps and the driver card id, as a serializable bean that is mostly plain getters
 * and setters. Per the field comments, most counters are in seconds. updateOldModelDataFields
 * derives the two older-style remaining-time values from two newer counters, and
 * hasNewModelDrivingTimeData checks whether those inputs are present. updateDriverUniqueId and
 * isDrivingCardChangeDetected share the pair driverUniqueId/lastDriverUniqueId to report a card
 * change. getCopy, clearSignalValues and toString copy, reset or print the whole state.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Date;

public class DrivingTime implements Serializable
{

	/**
	 * Only stored and returned by this class, never interpreted here; the field holding it may
	 * also be null, separately from UNKNOWN.
	 */
	public enum DrivingTimeConstraint 
	{
		UNKNOWN,
		BLOCK,
		DAY,
		WEEK,
		DOUBLE_WEEK,
		BLOCK_WORK,
		DAY_WORK,
		SHIFT_END,
		WEEK_REST
	}
	
	/**
	 * Used by getStateSinceWithOffset, which keeps only the whole seconds of this value before
	 * applying it.
	 */
	private Float offsetTCOToOBUTime; 

	/**
	 * Compared against new Date().getTime() in updateOldModelDataFields, so it is expected in
	 * epoch milliseconds.
	 */
	private Long timeStampDataRequest;
	
	/**
	 * updateOldModelDataFields multiplies this by 60 to get seconds, so it is treated as minutes
	 * there; it is also one of the four fields hasNewModelDrivingTimeData requires.
	 */
	private Integer drivingTimeTodayLeft = null;
	private Integer drivingTimeTodayUsed = null; //seconds
	/**
	 * Also multiplied by 60 in updateOldModelDataFields, so treated as minutes there like
	 * drivingTimeTodayLeft.
	 */
	private Integer blockDrivingTimeLeft = null;
	private Integer blockDrivingTimeUsed = null; // seconds
	private Integer addDrivingTimeUsed = null; // seconds
	private Integer addDrivingTimeLeft = null; // seconds
	private Integer blockWorkDriveUsed = null; // seconds
	private Integer blockWorkDriveLeft = null; // seconds
	private Integer drivingTimeWeek = null; // seconds
	private Integer drivingTimeWeekUsed = null; // seconds
	private Integer drivingTimeWeekLeft = null; // seconds
	private Integer drivingTime2WeeksUsed = null; // seconds
	private Integer drivingTime2WeeksLeft = null; // seconds
	private Integer drivingTimeNextWeekLeft = null; // seconds
	private Integer weeklyExtensionsUsed = null;
	private Integer weeklyExtensionsLeft = null;
	private Integer breakTime = null; // seconds
	private Integer breakEndIn = null; // seconds
	private Integer blockBreakTimeLeft = null; // seconds
	private Integer restTimeDay = null; // seconds
	private Integer restTimeReductionUsed = null; // seconds
	private Integer restTimeReductionLeft = null; // seconds
	private Integer restTimeLastWeek = null;
	private Integer timeToWeekRest = null; // seconds
	private Integer dayRestTimeLeft = null; // seconds
	private Integer sumWorkTimeToday = null; // seconds
	private Long shiftStart = null; // unix time of last work start, same as work drive or work status manual change
	private Long shiftEnd = null; 
	private Integer blockWorkUsed = null; // seconds
	private Integer dayWorkDrvLeft = null; // seconds
	private Integer workTimeWeek = null; // seconds
	private Integer workTimeWeekLeft = null; // seconds
	private Integer workTime2WeeksLeft = null; // seconds
	private Integer blockWorkTimeLeft = null; // seconds
	private Long obuWorkStatusTimestamp = null; // last change as unix timestamp
	/**
	 * Written either unchanged through setDriverUniqueId or cut to its last 16 characters through
	 * updateDriverUniqueId.
	 */
	private String driverUniqueId = null;
	private Integer sumWorkTimeAndDriveToday = null; // seconds
	private Integer tcoUpdateTime = null; // seconds
	private Integer standbyTimeToday = null;
	private Long tcoStateSince = null; // unix timestamp
	private DrivingTimeConstraint drivingTimeConstraint = null;
	/**
	 * Has no getter or setter; only updateDriverUniqueId and getCopy write it, and
	 * clearSignalValues leaves it as it is.
	 */
	private String lastDriverUniqueId = null;
	private Integer obuWorkStatus = null;
	/**
	 * The constructor overwrites this initializer with null, so a new instance reports null; only
	 * clearSignalValues puts 10 back.
	 */
	private Integer updateInterval = 10;
	
	private Boolean dataFailure = null;

	private Integer tcoWorkStatus = null;

	/**
	 * time remaining until daily driving limis is reached (one timer must be reached)
	 */
	private Integer LeftDRVTime;

	/**
	 * time remaining until a break is required
	 */
	private Integer LeftDRVTimeUntilBreak;
	
	/**
	 * Most of these assignments repeat the field initializers; the one that changes state is
	 * updateInterval, which goes from 10 to null.
	 */
	public DrivingTime()
	{
		obuWorkStatusTimestamp = null;
		blockDrivingTimeLeft = null;
		drivingTimeTodayLeft = null;
		addDrivingTimeLeft = null;
		restTimeDay = null;
		restTimeReductionLeft = null;
		sumWorkTimeToday = null;
		shiftStart = null;
		shiftEnd = null;
		drivingTimeWeekLeft = null;
		drivingTime2WeeksLeft = null;
		LeftDRVTime = null;
		LeftDRVTimeUntilBreak = null;
		drivingTimeTodayUsed = null;
		blockBreakTimeLeft = null;
		workTimeWeek = null;
		updateInterval = null;
		obuWorkStatus = null;
		dayRestTimeLeft = null;
		blockWorkTimeLeft = null;
		blockWorkDriveUsed = null;
		blockWorkDriveLeft = null;
		blockWorkUsed = null;
		dayWorkDrvLeft = null;
		tcoWorkStatus = null;
	}
	
	public Long getOBUWorkStatusTimestamp()
	{
		return obuWorkStatusTimestamp;
	}

	public void setOBUWorkStatusTimestamp(Long workStatusTimestamp)
	{
		this.obuWorkStatusTimestamp = workStatusTimestamp;
	}

	public Integer getBlockDrivingTimeLeft()
	{
		return blockDrivingTimeLeft;
	}

	public void setBlockDrivingTimeLeft(Integer blockDrivingTimeLeft)
	{
		this.blockDrivingTimeLeft = blockDrivingTimeLeft;
	}
	
	public Integer getBlockDrivingTimeUsed()
	{
		return blockDrivingTimeUsed;
	}

	public void setBlockDrivingTimeUsed(Integer blockDrivingTimeUsed)
	{
		this.blockDrivingTimeUsed = blockDrivingTimeUsed;
	}

	public Integer getDrivingTimeTodayLeft()
	{
		return drivingTimeTodayLeft;
	}

	public void setDrivingTimeTodayLeft(Integer drivingTimeTodayLeft)
	{
		this.drivingTimeTodayLeft = drivingTimeTodayLeft;
	}

	public Integer getAddDrivingTimeUsed()
	{
		return addDrivingTimeUsed;
	}

	public void setAddDrivingTimeUsed(Integer addDrivingTimeUsed)
	{
		this.addDrivingTimeUsed = addDrivingTimeUsed;
	}

	public Integer getAddDrivingTimeLeft()
	{
		return addDrivingTimeLeft;
	}

	public void setAddDrivingTimeLeft(Integer addDrivingTimeLeft)
	{
		this.addDrivingTimeLeft = addDrivingTimeLeft;
	}

	public Integer getBreakTime()
	{
		return breakTime;
	}

	public void setBreakTime(Integer breakTime)
	{
		this.breakTime = breakTime;
	}

	public Integer getRestTimeDay()
	{
		return restTimeDay;
	}

	public void setRestTimeDay(Integer restTimeDay)
	{
		this.restTimeDay = restTimeDay;
	}

	public Integer getRestTimeReductionUsed()
	{
		return restTimeReductionUsed;
	}

	public void setRestTimeReductionUsed(Integer restTimeReductionUsed)
	{
		this.restTimeReductionUsed = restTimeReductionUsed;
	}

	public Integer getRestTimeReductionLeft()
	{
		return restTimeReductionLeft;
	}

	public void setRestTimeReductionLeft(Integer restTimeReductionLeft)
	{
		this.restTimeReductionLeft = restTimeReductionLeft;
	}

	public Integer getSumWorkTimeToday()
	{
		return sumWorkTimeToday;
	}

	public void setSumWorkTimeToday(Integer sumWorkTimeToday)
	{
		this.sumWorkTimeToday = sumWorkTimeToday;
	}

	public Integer getSumWorkTimeAndDriveToday()
	{
		return sumWorkTimeAndDriveToday;
	}

	public void setSumWorkTimeAndDriveToday(Integer sumWorkTimeAndDriveToday)
	{
		this.sumWorkTimeAndDriveToday = sumWorkTimeAndDriveToday;
	}

	public Long getShiftStart()
	{
		return shiftStart;
	}

	public void setShiftStart(Long shiftStart)
	{
		this.shiftStart = shiftStart;
	}

	public Long getShiftEnd()
	{
		return shiftEnd;
	}

	public void setShiftEnd(Long shiftEnd)
	{
		this.shiftEnd = shiftEnd;
	}

	public Integer getDrivingTimeWeekLeft()
	{
		return drivingTimeWeekLeft;
	}

	public void setDrivingTimeWeekLeft(Integer drivingTimeWeekLeft)
	{
		this.drivingTimeWeekLeft = drivingTimeWeekLeft;
	}

	public Integer getDrivingTimeWeekUsed()
	{
		return drivingTimeWeekUsed;
	}

	public void setDrivingTimeWeekUsed(Integer drivingTimeWeekUsed)
	{
		this.drivingTimeWeekUsed = drivingTimeWeekUsed;
	}

	public Integer getDrivingTime2WeeksLeft()
	{
		return drivingTime2WeeksLeft;
	}

	public void setDrivingTime2WeeksLeft(Integer drivingTime2WeeksLeft)
	{
		this.drivingTime2WeeksLeft = drivingTime2WeeksLeft;
	}

	public Integer getDrivingTime2WeeksUsed()
	{
		return drivingTime2WeeksUsed;
	}

	public void setDrivingTime2WeeksUsed(Integer drivingTime2WeeksUsed)
	{
		this.drivingTime2WeeksUsed = drivingTime2WeeksUsed;
	}

	public Integer getWorkTimeWeekLeft()
	{
		return workTimeWeekLeft;
	}

	public void setWorkTimeWeekLeft(Integer workTimeWeekLeft)
	{
		this.workTimeWeekLeft = workTimeWeekLeft;
	}

	public Integer getWorkTime2WeeksLeft()
	{
		return workTime2WeeksLeft;
	}

	public void setWorkTime2WeeksLeft(Integer workTime2WeeksLeft)
	{
		this.workTime2WeeksLeft = workTime2WeeksLeft;
	}

	/**
	 * Reads and writes the LeftDRVTime field, which updateOldModelDataFields fills in seconds.
	 */
	public Integer getDrivingTimeToDayEnd() 
	{
		return LeftDRVTime;
	}

	public void setDrivingTimeToDayEnd(Integer drivingTimeToDayEnd) 
	{
		LeftDRVTime = drivingTimeToDayEnd;
	}

	public Integer getLeftDRVTimeUntilBreak() 
	{
		return LeftDRVTimeUntilBreak;
	}

	public void setLeftDRVTimeUntilBreak(Integer leftDRVTimeUntilBreak)
	{
		LeftDRVTimeUntilBreak = leftDRVTimeUntilBreak;
	}

	public Integer getDrivingTimeTodayUsed()
	{
		return drivingTimeTodayUsed;
	}
	
	public void setDrivingTimeTodayUsed(Integer drivingTimeTodayUsed)
	{
		this.drivingTimeTodayUsed = drivingTimeTodayUsed;
	}
	
	public Integer getBlockWorkDriveUsed()
	{
		return blockWorkDriveUsed;
	}
	
	public void setBlockWorkDriveUsed(Integer blockWorkDriveUsed)
	{
		this.blockWorkDriveUsed = blockWorkDriveUsed;
	}
	
	public Integer getBlockWorkDriveLeft()
	{
		return blockWorkDriveLeft;
	}
	
	public void setBlockWorkDriveLeft(Integer blockWorkDriveLeft)
	{
		this.blockWorkDriveLeft = blockWorkDriveLeft;
	}
	
	public Integer getBlockWorkUsed()
	{
		return blockWorkUsed;
	}
	
	public void setBlockWorkUsed(Integer blockWorkUsed)
	{
		this.blockWorkUsed = blockWorkUsed;
	}
	
	public Integer getBreakEndIn()
	{
		return breakEndIn;
	}

	public void setBreakEndIn(Integer breakEndIn)
	{
		this.breakEndIn = breakEndIn;
	}

	public Integer getDrivingTimeWeek()
	{
		return drivingTimeWeek;
	}

	public void setDrivingTimeWeek(Integer drivingTimeWeek)
	{
		this.drivingTimeWeek = drivingTimeWeek;
	}

	public Integer getWeeklyExtensionsUsed()
	{
		return weeklyExtensionsUsed;
	}

	public void setWeeklyExtensionsUsed(Integer weeklyExtensionsUsed)
	{
		this.weeklyExtensionsUsed = weeklyExtensionsUsed;
	}

	public Integer getWeeklyExtensionsLeft()
	{
		return weeklyExtensionsLeft;
	}

	public void setWeeklyExtensionsLeft(Integer weeklyExtensionsLeft)
	{
		this.weeklyExtensionsLeft = weeklyExtensionsLeft;
	}

	public Integer getDrivingTimeNextWeekLeft()
	{
		return drivingTimeNextWeekLeft;
	}

	public void setDrivingTimeNextWeekLeft(Integer drivingTimeNextWeekLeft)
	{
		this.drivingTimeNextWeekLeft = drivingTimeNextWeekLeft;
	}

	public Integer getBlockBreakTimeLeft()
	{
		return blockBreakTimeLeft;
	}

	public void setBlockBreakTimeLeft(Integer blockBreakTimeLeft)
	{
		this.blockBreakTimeLeft = blockBreakTimeLeft;
	}

	public Integer getRestTimeLastWeek()
	{
		return restTimeLastWeek;
	}

	public void setRestTimeLastWeek(Integer restTimeLastWeek)
	{
		this.restTimeLastWeek = restTimeLastWeek;
	}

	public Integer getStandbyTimeToday()
	{
		return standbyTimeToday;
	}

	public void setStandbyTimeToday(Integer standbyTimeToday)
	{
		this.standbyTimeToday = standbyTimeToday;
	}

	public Integer getTimeToWeekRest()
	{
		return timeToWeekRest;
	}

	public void setTimeToWeekRest(Integer timeToWeekRest)
	{
		this.timeToWeekRest = timeToWeekRest;
	}

	public Long getTcoStateSince()
	{
		return tcoStateSince;
	}

	public void setTcoStateSince(Long tcoStateSince)
	{
		this.tcoStateSince = tcoStateSince;
	}

	public Integer getTcoUpdateTime()
	{
		return tcoUpdateTime;
	}

	public void setTcoUpdateTime(Integer tcoUpdateTime)
	{
		this.tcoUpdateTime = tcoUpdateTime;
	}

	public Integer getWorkTimeWeek()
	{
		return workTimeWeek;
	}

	public void setWorkTimeWeek(Integer workTimeWeek)
	{
		this.workTimeWeek = workTimeWeek;
	}

	public Integer getBlockWorkTimeLeft()
	{
		return blockWorkTimeLeft;
	}

	public void setBlockWorkTimeLeft(Integer blockWorkTimeLeft)
	{
		this.blockWorkTimeLeft = blockWorkTimeLeft;
	}

	public Integer getUpdateInterval()
	{
		return updateInterval;
	}
	
	public void setUpdateInterval(Integer updateInterval)
	{
		this.updateInterval = updateInterval;
	}

	/**
	 * Sets driver unique id and at the same time remembers the old one.
	 * @param driverUniqueId
	 */
	public void updateDriverUniqueId(String driverUniqueId)
	{
		// Null or empty input is ignored and leaves both the current and previous ids unchanged.
		if (driverUniqueId != null && driverUniqueId.length() > 0)
		{
			// Keeps the last 16 characters, so an 18-character id drops its first two characters.
			if (driverUniqueId.length() > 16)
				driverUniqueId = driverUniqueId.substring(driverUniqueId.length() - 16);
			// The previous id moves only when the id actually differs, so repeating the current id
			// keeps an earlier change visible: after A then B then B, last is still A.
			if (!driverUniqueId.equals(this.driverUniqueId))
				lastDriverUniqueId = this.driverUniqueId;
			this.driverUniqueId = driverUniqueId;
			// On the very first id, last was null and is set to the same id, so the first card
			// seen does not count as a change.
			if (lastDriverUniqueId == null || lastDriverUniqueId.length() == 0)
				lastDriverUniqueId = driverUniqueId;
		}
	}
	
	public boolean isDrivingCardChangeDetected()
	{
		// True when a current id exists and differs from the remembered previous one;
		// setDriverUniqueId bypasses this tracking because it does not touch lastDriverUniqueId.
		return driverUniqueId != null && !driverUniqueId.equals(lastDriverUniqueId);
	}
	
	public Long getTimestampDataRequest() {
		return timeStampDataRequest;
	}

	public void setTimestampDataRequest(Long timestampDataRequest) {
		this.timeStampDataRequest = timestampDataRequest;
	}

	public Integer getDayRestTimeLeft() 
	{
		return dayRestTimeLeft;
	}

	/**
	 * The primitive parameter means a null Integer argument throws NullPointerException on
	 * unboxing, which is why getCopy checks for null first.
	 */
	public void setDayRestTimeLeft(int dayRestTimeLeft)
	{
		this.dayRestTimeLeft = dayRestTimeLeft;
	}

	public String getDriverUniqueId()
	{
		return driverUniqueId;
	}

	public void setDriverUniqueId(String driverUniqueId)
	{
		this.driverUniqueId = driverUniqueId;
	}

	public Boolean getDataFailure()
	{
		return dataFailure;
	}

	public void setDataFailure( Boolean dataFailure )
	{
		this.dataFailure = dataFailure;
	}

	/** Retrieve the offset between tco time and obu time in seconds */
	public Float getOffsetTCOToOBUTime() {
		return offsetTCOToOBUTime;
	}

	/** Set the offset between tco time and obu time in seconds */
	public void setOffsetTCOToOBUTime(Float offsetTCOToOBUTime)
	{
		this.offsetTCOToOBUTime = offsetTCOToOBUTime;
	}

	/** Get the daily work time remaining */
	public Integer getDayWorkDrvLeft() {
		return dayWorkDrvLeft;
	}

	/** Set the daily work time remaining */
	public void setDayWorkDrvLeft(Integer dayWorkDrvLeft) {
		this.dayWorkDrvLeft = dayWorkDrvLeft;
	}
	
	/** get the obu workstatus */
	public Integer getOBUWorkStatus()
	{
		return this.obuWorkStatus;
	}
	
	public void setOBUWorkStatus(Integer obuWorkStatus)
	{
		this.obuWorkStatus = obuWorkStatus;
	}

	/**
	 * Sets the latest TCO work status
	 */
	public void setTCOWorkStatus(Integer tcoWorkStatus) {
		this.tcoWorkStatus = tcoWorkStatus;
	}

	/**
	 * Gets the latest TCO work status
	 */
	public Integer getTCOWorkStatus() {
		return this.tcoWorkStatus;
	}
	
	/**
	 * Get the limit for the driver, e.g. daily driving time, block driving time
	 * or weekly driving time
	 * 
	 * @return null if unknown.
	 */
	public DrivingTimeConstraint getDrivingTimeConstraint() {
		return this.drivingTimeConstraint;
	}

	/**
	 * Sets the limit for the driver, e.g. daily driving time, block driving
	 * time or weekly driving time
	 */
	public void setDrivingTimeConstraint(
			DrivingTimeConstraint drivingTimeConstraint) {
		this.drivingTimeConstraint = drivingTimeConstraint;
	}

	public boolean hasNewModelDrivingTimeData() {
		// Requires both minute-based counters that updateOldModelDataFields reads, plus the work
		// status and its timestamp.
		return drivingTimeTodayLeft != null && blockDrivingTimeLeft != null && obuWorkStatusTimestamp != null && obuWorkStatus != null;
	}
	
	public void updateOldModelDataFields() {
		// If any of these four is null, LeftDRVTime and LeftDRVTimeUntilBreak keep whatever they
		// held before.
		if (obuWorkStatus != null  && timeStampDataRequest != null 	&& drivingTimeTodayLeft != null	&& blockDrivingTimeLeft != null) {
			// seconds elapsed since the data request; subtracted only while work status is 4
			int nowTs = (int) ((new Date().getTime() - timeStampDataRequest) / 1000);
			// Example: 120 minutes left, status 4 and a request made 30 000 ms ago give 7200 - 30
			// = 7170 seconds; any other status gives 7200. Integer division truncates, so 1999 ms
			// counts as 1 second.
			int oldDrivingTimeToDayEnd = drivingTimeTodayLeft * 60 - (obuWorkStatus == 4 ? nowTs : 0);
			setDrivingTimeToDayEnd(oldDrivingTimeToDayEnd);
			// Same derivation for the block counter: 45 minutes with status 4 and 10 s elapsed
			// gives 2700 - 10 = 2690 seconds.
			int oldDrivingTimeUntilBreak = blockDrivingTimeLeft * 60 - (obuWorkStatus == 4 ? nowTs : 0);
			setLeftDRVTimeUntilBreak(oldDrivingTimeUntilBreak);
		}
	}
	
	/**
	 * creates a copy of the current driving time instance
	 * @return
	 */
	public DrivingTime getCopy()
	{
		// The new instance starts from the constructor's nulls. Fields not set below keep null:
		// LeftDRVTime and LeftDRVTimeUntilBreak.
		DrivingTime ret = new DrivingTime();
		// Values are shared, not cloned, which is enough because Integer, Long, Float, String,
		// Boolean and enum instances are immutable.
		ret.setDrivingTimeTodayLeft(getDrivingTimeTodayLeft());
		ret.setDrivingTimeTodayUsed(getDrivingTimeTodayUsed());
		ret.setBlockDrivingTimeLeft(getBlockDrivingTimeLeft());
		ret.setBlockDrivingTimeUsed(getBlockDrivingTimeUsed());
		ret.setAddDrivingTimeUsed(getAddDrivingTimeUsed());
		ret.setAddDrivingTimeLeft(getAddDrivingTimeLeft());
		ret.setDrivingTimeWeek(getDrivingTimeWeek());
		ret.setDrivingTimeWeekUsed(getDrivingTimeWeekUsed());
		ret.setDrivingTimeWeekLeft(getDrivingTimeWeekLeft());
		ret.setDrivingTime2WeeksUsed(getDrivingTime2WeeksUsed());
		ret.setDrivingTime2WeeksLeft(getDrivingTime2WeeksLeft());
		ret.setDrivingTimeNextWeekLeft(getDrivingTimeNextWeekLeft());
		ret.setWeeklyExtensionsUsed(getWeeklyExtensionsUsed());
		ret.setWeeklyExtensionsLeft(getWeeklyExtensionsLeft());
		ret.setBreakTime(getBreakTime());
		ret.setBreakEndIn(getBreakEndIn());
		ret.setBlockBreakTimeLeft(getBlockBreakTimeLeft());
		ret.setRestTimeDay(getRestTimeDay());
		ret.setRestTimeReductionUsed(getRestTimeReductionUsed());
		ret.setRestTimeReductionLeft(getRestTimeReductionLeft());
		ret.setRestTimeLastWeek(getRestTimeLastWeek());
		ret.setTimeToWeekRest(getTimeToWeekRest());
		ret.setSumWorkTimeToday(getSumWorkTimeToday());
		ret.setShiftStart(getShiftStart());
		ret.setShiftEnd(getShiftEnd());
		ret.setWorkTimeWeek(getWorkTimeWeek());
		ret.setWorkTimeWeekLeft(getWorkTimeWeekLeft());
		ret.setWorkTime2WeeksLeft(getWorkTime2WeeksLeft());
		ret.setOBUWorkStatusTimestamp(getOBUWorkStatusTimestamp());
		ret.setBlockWorkTimeLeft(getBlockWorkTimeLeft());
		ret.setDriverUniqueId(getDriverUniqueId());
		// Assigned directly because there is no setter; copying it keeps the copy's card-change
		// result equal to the source's.
		ret.lastDriverUniqueId = lastDriverUniqueId;
		ret.setSumWorkTimeAndDriveToday(getSumWorkTimeAndDriveToday());
		ret.setTcoUpdateTime(getTcoUpdateTime());
		ret.setStandbyTimeToday(getStandbyTimeToday());
		ret.setTcoStateSince(getTcoStateSince());
		ret.setOBUWorkStatus(getOBUWorkStatus());
		// Copied explicitly because the new instance's constructor has already set updateInterval
		// to null.
		ret.setUpdateInterval(getUpdateInterval());
		ret.setDataFailure(getDataFailure());
		ret.setOffsetTCOToOBUTime(getOffsetTCOToOBUTime());
		ret.setTimestampDataRequest(getTimestampDataRequest());
		ret.setBlockWorkDriveUsed(getBlockWorkDriveUsed());
		ret.setBlockWorkDriveLeft(getBlockWorkDriveLeft());
		ret.setDayWorkDrvLeft(getDayWorkDrvLeft());
		ret.setBlockWorkUsed(getBlockWorkUsed());
		ret.setTCOWorkStatus(getTCOWorkStatus());
		// The guard avoids unboxing null into the int parameter of setDayRestTimeLeft; when
		// skipped, the copy keeps the constructor's null.
		if (getDayRestTimeLeft() != null)
			ret.setDayRestTimeLeft(getDayRestTimeLeft());
		// A null constraint needs no call, since the copy already holds null from its field
		// initializer.
		if (getDrivingTimeConstraint() != null)
			ret.setDrivingTimeConstraint(getDrivingTimeConstraint());
		return ret;
	}
	
	/**
	 * get obu or tco tcoStateSince with applied offset
	 * @return
	 */
	public Long getStateSinceWithOffset()
	{
		// Returns the raw value when no offset is known, and null when tcoStateSince is null.
		Long correctedTime = tcoStateSince;
		if (getOffsetTCOToOBUTime() != null && tcoStateSince != null)
		{
			// The offset is cut to whole seconds before scaling by 1000, so this treats
			// tcoStateSince as milliseconds; an offset of 2.7 subtracts 2000.
			correctedTime = tcoStateSince - getOffsetTCOToOBUTime().longValue() * 1000L;
		}
		return correctedTime;
	}
	
	/**
	 * Resets the signal-derived values, including driverUniqueId, so isDrivingCardChangeDetected
	 * then returns false. lastDriverUniqueId, timeStampDataRequest and dataFailure are not
	 * touched, so a later updateDriverUniqueId still compares against the previous id.
	 */
	public void clearSignalValues()
	{
		driverUniqueId = null;
		obuWorkStatusTimestamp = null;
		blockDrivingTimeLeft = null;
		drivingTimeTodayLeft = null;
		addDrivingTimeUsed = null;
		addDrivingTimeLeft = null;
		breakTime = null;
		restTimeDay = null;
		restTimeReductionUsed = null;
		restTimeReductionLeft = null;
		sumWorkTimeToday = null;
		shiftStart = null;
		shiftEnd = null;
		drivingTimeTodayUsed = null;
		breakEndIn = null;
		drivingTimeWeekLeft = null;
		drivingTime2WeeksLeft = null;
		drivingTimeWeek = null;
		workTimeWeekLeft = null;
		workTime2WeeksLeft = null;
		weeklyExtensionsUsed = null;
		weeklyExtensionsLeft = null;
		drivingTimeNextWeekLeft = null;
		LeftDRVTime = null;
		LeftDRVTimeUntilBreak = null;
		drivingTime2WeeksUsed = null;
		blockBreakTimeLeft = null;
		blockDrivingTimeUsed = null;
		standbyTimeToday = null;
		sumWorkTimeAndDriveToday = null;
		restTimeLastWeek = null;
		tcoStateSince = null;
		timeToWeekRest = null;
		tcoUpdateTime = null;
		drivingTimeWeekUsed = null;
		workTimeWeek = null;
		obuWorkStatus = null;
		// Unlike the constructor, which leaves updateInterval null, this restores the field
		// initializer's value of 10.
		updateInterval = 10;
		dayRestTimeLeft = null;
		drivingTimeConstraint = null;
		offsetTCOToOBUTime = null;
		blockWorkTimeLeft = null;
		blockWorkDriveUsed = null;
		blockWorkDriveLeft = null;
		blockWorkUsed = null;
		dayWorkDrvLeft = null;
		tcoWorkStatus = null;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		Class<?> cl = this.getClass();
		// getClass returns the runtime class, so only fields declared on that exact class are
		// listed, and getDeclaredFields gives no guaranteed order.
		for (Field f:cl.getDeclaredFields())
		{
			try
			{
				// Any field whose read throws IllegalAccessException is left out of the output
				// without a marker; null values print as "null".
				sb.append(f.getName()).append(": ").append(f.get(this)).append("; ");
			} catch (IllegalAccessException e) {}
		}
		return sb.toString();
	}
}
