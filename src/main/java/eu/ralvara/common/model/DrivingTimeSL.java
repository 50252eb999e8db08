/*
 * Holds one snapshot of driving and rest time figures as a serializable bean of nullable fields
 * with plain getters and setters and no computation or validation of its own. A new instance gets
 * its defaults from the constructor calling init(null). getCopy builds a second instance and fills
 * it through init(this), which reads each source value through its getter. Copies share Date and
 * String references with the source, so only a later setter call on one side separates them. Four
 * nested enums are declared, two of which type the receive-state and constraint fields.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.Date;

/**
 * data about driving and rest times
 */
@SuppressWarnings({"UnusedDeclaration", "unused"})
public class DrivingTimeSL implements Serializable {


    // Java runs the field initializers before this body, so the values written by init(null) are
    // the last ones on a fresh object; because init is protected and overridable, a subclass
    // override would run here before that subclass's own field initializers.
    public DrivingTimeSL() {
        init(null);
    }

    /**
     * initializing values using values from the given object or default values
     * @param sl copy this
     */
    protected void init(DrivingTimeSL sl) {
        // copy initial values
        if (sl!=null) {
            // Every value is read through the source's getter rather than its field, so a subclass
            // that overrides a getter changes what gets copied; Date, String, Long and enum
            // references are assigned as they are, giving a shallow copy.
            isChildFixedMobileCoupling = sl.isChildFixedMobileCoupling();
            dataReceivedState = sl.getDataReceivedState();
            nextUpdateTime = sl.getNextUpdateTime();
            // driverName is copied here, but the default branch below does not set it, so on a new
            // object it keeps Java's implicit null for a field without an initializer.
            driverName = sl.getDriverName();

            // When adding a field, add an assignment here, one in the default branch and a
            // getter/setter pair, or getCopy will not carry that field across.
            bdTcoStateTime = sl.getBdTcoStateTime();
            bdDrvId = sl.getBdDrvId();
            adTcoBlockDrvLeft = sl.getAdTcoBlockDrvLeft();
            adTcoAddDrvLeft = sl.getAdTcoAddDrvLeft();
            adTcoNextWeekDrvLeft = sl.getAdTcoNextWeekDrvLeft();
            adTcoStateTime = sl.getAdTcoStateTime();
            adTcoBlockWorkUsed = sl.getAdTcoBlockWorkUsed();
            adTcoDrivingTimeConstraint = sl.getAdTcoDrivingTimeConstraint();
            adTcoDayWorkDrvLeft = sl.getAdTcoDayWorkDrvLeft();
            // Reads a getter whose matching setter discards its argument, so the value copied is
            // whatever the source itself received from init.
            adTcoDayRest = sl.getAdTcoDayRest();
            adTcoDayStandby = sl.getAdTcoDayStandby();
            adTcoBlockDrvUsed = sl.getAdTcoBlockDrvUsed();
            // The copy refers to the same Date object as the source; mutating it through either
            // object changes both.
            adObuUpdateTime = sl.getAdObuUpdateTime();
            adTcoBlockBreakUsed = sl.getAdTcoBlockBreakUsed();
            adLastWeekDrv = sl.getAdLastWeekDrv();
            adTco2weekDrvUsed = sl.getAdTco2weekDrvUsed();
            adTco2WeekDrvLeft = sl.getAdTco2WeekDrvLeft();
            adTcoWeekDrvLeftRaw = sl.getAdTcoWeekDrvLeftRaw();
            adTcoTimetoWeekRest = sl.getAdTcoTimetoWeekRest();
            adTcoBlockDrvLeftRaw = sl.getAdTcoBlockDrvLeftRaw();
            adTcoDayWork = sl.getAdTcoDayWork();
            adTcoAddDrvUsed = sl.getAdTcoAddDrvUsed();
            adTcoShiftEnd = sl.getAdTcoShiftEnd();
            adTcoDayWorkDrv = sl.getAdTcoDayWorkDrv();
            // backupBdDrvId is a Long while bdDrvId is a String, so the two cannot be assigned to
            // each other without conversion.
            backupBdDrvId = sl.getBackupBdDrvId();
            adTcoBoxOffset = sl.getAdTcoBoxOffset();
            adTcoStateSince = sl.getAdTcoStateSince();
            adTcoWeekDrvLeft = sl.getAdTcoWeekDrvLeft();
            adTcoBlockWorkDrv = sl.getAdTcoBlockWorkDrv();
            adTcoBlockWorkDrvLeft = sl.getAdTcoBlockWorkDrvLeft();
            bdTcoState = sl.getBdTcoState();
            adTcoBlockWorkLeftRaw = sl.getAdTcoBlockWorkLeftRaw();
            adTcoBlockBreakLeft = sl.getAdTcoBlockBreakLeft();
            adTcoReduceRestUsed = sl.getAdTcoReduceRestUsed();
            adTcoWeekWork = sl.getAdTcoWeekWork();
            adTcoUpdateTime = sl.getAdTcoUpdateTime();
            adTcoDayDrvUsed = sl.getAdTcoDayDrvUsed();
            adTcoReduceRestLeft = sl.getAdTcoReduceRestLeft();
            adTcoWeekDrvUsed = sl.getAdTcoWeekDrvUsed();
            adTcoState = sl.getAdTcoState();
            adTcoDayRestLeft = sl.getAdTcoDayRestLeft();
            adTcoDayDrvLeftRaw = sl.getAdTcoDayDrvLeftRaw();
            adTcoLastWeekRest = sl.getAdTcoLastWeekRest();
            adTcoWeekRest = sl.getAdTcoWeekRest();
            adTcoShiftStart = sl.getAdTcoShiftStart();
            adTcoDayDrvLeft = sl.getAdTcoDayDrvLeft();
            adTcoLastDownloadEventTime = sl.getAdTcoLastDownloadEventTime();
            // The remaining assignments copy fields that have no counterpart in the default branch
            // below.
            adTcoLastDayRestDate = sl.getAdTcoLastDayRestDate();
            adTcoLastWeekRestDate = sl.getAdTcoLastWeekRestDate();
            adObuStateSince = sl.getAdObuStateSince();
            adTcoBlockBreakTimeLeft = sl.getAdTcoBlockBreakTimeLeft();


          } else {
            // initializing values
            isChildFixedMobileCoupling        = false;
            // Null here is distinct from DataReceivedState.UNKNOWN; a switch on this value while
            // it is still null throws NullPointerException, so callers must check for null first.
            dataReceivedState                 = null;
            // Being a boxed Long, this null turns into a NullPointerException if the getter's
            // result is unboxed into a long before a setter has run.
            nextUpdateTime                    = null;

            bdTcoStateTime                    = null;
            bdDrvId                           = null;
            adTcoBlockDrvLeft                 = null;
            adTcoAddDrvLeft                   = null;
            adTcoNextWeekDrvLeft              = null;
            adTcoStateTime                    = null;
            adTcoBlockWorkUsed                = null;
            // Null, not DrivingTimeSLConstraint.UNKNOWN, so a caller cannot tell "never set" from
            // "unknown constraint" unless it tests both.
            adTcoDrivingTimeConstraint        = null;
            adTcoDayWorkDrvLeft               = null;
            adTcoDayRest                      = null;
            adTcoDayStandby                   = null;
            adTcoBlockDrvUsed                 = null;
            adObuUpdateTime                   = null;
            adTcoBlockBreakUsed               = null;
            adLastWeekDrv                     = null;
            adTco2weekDrvUsed                 = null;
            adTco2WeekDrvLeft                 = null;
            adTcoWeekDrvLeftRaw               = null;
            adTcoTimetoWeekRest               = null;
            adTcoBlockDrvLeftRaw              = null;
            adTcoDayWork                      = null;
            adTcoAddDrvUsed                   = null;
            adTcoShiftEnd                     = null;
            adTcoDayWorkDrv                   = null;
            // Reset like the String bdDrvId above it, even though this one is numeric.
            backupBdDrvId                     = null;
            adTcoBoxOffset                    = null;
            adTcoStateSince                   = null;
            adTcoWeekDrvLeft                  = null;
            adTcoBlockWorkDrv                 = null;
            adTcoBlockWorkDrvLeft             = null;
            bdTcoState                        = null;
            adTcoBlockWorkLeftRaw             = null;
            adTcoBlockBreakLeft               = null;
            adTcoReduceRestUsed               = null;
            adTcoWeekWork                     = null;
            adTcoUpdateTime                   = null;
            adTcoDayDrvUsed                   = null;
            adTcoReduceRestLeft               = null;
            adTcoWeekDrvUsed                  = null;
            adTcoState                        = null;
            adTcoDayRestLeft                  = null;
            adTcoDayDrvLeftRaw                = null;
            adTcoLastWeekRest                 = null;
            adTcoWeekRest                     = null;
            adTcoShiftStart                   = null;
            adTcoDayDrvLeft                   = null;
            // driverName, adTcoLastDayRestDate, adTcoLastWeekRestDate, adObuStateSince and
            // adTcoBlockBreakTimeLeft are not listed in this branch and rely on their implicit
            // null on a fresh object.
            adTcoLastDownloadEventTime        = null;
          }
    }

    /**
     * @return a copy of this object
     */
    public DrivingTimeSL getCopy(){
        // The constructor's init(null) pass runs first; the init(this) call below then overwrites
        // every field it lists with this object's getter values.
        DrivingTimeSL result = new DrivingTimeSL();
        result.init(this);
        // The returned object is separate, but its Date fields point to the same Date objects as
        // this one.
        return result;
    }



    // The only primitive field, so unlike every other getter this one never returns null.
    public boolean isChildFixedMobileCoupling() {
        return isChildFixedMobileCoupling;
    }

    // Under the JavaBeans naming rule the isX getter and this setX setter form one boolean
    // property named childFixedMobileCoupling.
    public void setChildFixedMobileCoupling(boolean childFixedMobileCoupling) {
        isChildFixedMobileCoupling = childFixedMobileCoupling;
    }

    // Same value as init(null) assigns, so construction gives false either way.
    private boolean isChildFixedMobileCoupling = false;



    // Java serialization stores enum constants by name, so renaming a constant breaks reading
    // objects that were serialized earlier, while reordering does not.
    public enum DataReceivedState {
        UNKNOWN,
        NONE,
        OK,
        ERROR,
        ERROR_TOO_OLD,
        ERROR_COUPLING_OR_DRIVER,
        ERROR_NOT_REQ,
    }

    // ordinal() follows declaration order, so inserting a constant shifts the ordinals of every
    // constant after it.
    public enum DrivingTimeSLConstraint {
        UNKNOWN,
        BLOCK,
        DAY,
        WEEK,
        DOUBLE_WEEK,
        BLOCK_WORK,
        DAY_WORK,
        SHIFT_END,
        WEEK_REST,
    }

    // Nested enums are implicitly static, so this type is used as DrivingTimeSL.DriverActions
    // without any instance.
    public enum DriverActions {
        REFRESH_REQUEST,
        CLEAR_DATA
    }

    // Like the enum above, implicitly static and reached through the enclosing class name.
    public enum DataRequests {
        INIT,
        UPDATE
    }



    // Returns null both for a new object and after setDataReceivedState(null).
    public DataReceivedState getDataReceivedState() {
        return dataReceivedState;
    }


    public void setDataReceivedState(DataReceivedState dataReceivedState) {
        this.dataReceivedState = dataReceivedState;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    // Stored as a boxed Long rather than a Date, unlike the other time fields; unboxing a null
    // result throws NullPointerException.
    public Long getNextUpdateTime() {
        return nextUpdateTime;
    }

    public void setNextUpdateTime(Long nextUpdateTime) {
        this.nextUpdateTime = nextUpdateTime;
    }

    // Returns the stored Date itself, not a copy; a caller that mutates it changes this object and
    // any copy made by getCopy.
    public Date getBdTcoStateTime() {
        return bdTcoStateTime;
    }

    public void setBdTcoStateTime(Date bdTcoStateTime) {
        this.bdTcoStateTime = bdTcoStateTime;
    }

    public String getBdDrvId() {
        return bdDrvId;
    }

    public void setBdDrvId(String bdDrvId) {
        this.bdDrvId = bdDrvId;
    }

    // Like every Long getter here, returns null until a setter or init assigns a value, and no
    // range is checked on what is stored.
    public Long getAdTcoBlockDrvLeft() {
        return adTcoBlockDrvLeft;
    }

    public void setAdTcoBlockDrvLeft(Long adTcoBlockDrvLeft) {
        this.adTcoBlockDrvLeft = adTcoBlockDrvLeft;
    }

    public Long getAdTcoAddDrvLeft() {
        return adTcoAddDrvLeft;
    }

    public void setAdTcoAddDrvLeft(Long adTcoAddDrvLeft) {
        this.adTcoAddDrvLeft = adTcoAddDrvLeft;
    }

    public Long getAdTcoNextWeekDrvLeft() {
        return adTcoNextWeekDrvLeft;
    }

    public void setAdTcoNextWeekDrvLeft(Long adTcoNextWeekDrvLeft) {
        this.adTcoNextWeekDrvLeft = adTcoNextWeekDrvLeft;
    }

    public Long getAdTcoStateTime() {
        return adTcoStateTime;
    }

    public void setAdTcoStateTime(Long adTcoStateTime) {
        this.adTcoStateTime = adTcoStateTime;
    }

    public Long getAdTcoBlockWorkUsed() {
        return adTcoBlockWorkUsed;
    }

    public void setAdTcoBlockWorkUsed(Long adTcoBlockWorkUsed) {
        this.adTcoBlockWorkUsed = adTcoBlockWorkUsed;
    }

    // Null on a new object; see the default branch of init for how that differs from UNKNOWN.
    public DrivingTimeSLConstraint getAdTcoDrivingTimeConstraint() {
        return adTcoDrivingTimeConstraint;
    }

    public void setAdTcoDrivingTimeConstraint(DrivingTimeSLConstraint adTcoDrivingTimeConstraint) {
        this.adTcoDrivingTimeConstraint = adTcoDrivingTimeConstraint;
    }

    public Long getAdTcoDayWorkDrvLeft() {
        return adTcoDayWorkDrvLeft;
    }

    public void setAdTcoDayWorkDrvLeft(Long adTcoDayWorkDrvLeft) {
        this.adTcoDayWorkDrvLeft = adTcoDayWorkDrvLeft;
    }

    public Long getAdTcoDayRest() {
        return adTcoDayRest;
    }

    public void setAdTcoDayRest(Long adTcoDayRest) {
        this.adTcoDayRest = adTcoDayRest;
    }

    // Because setAdTcoDayStandby discards its argument, this returns only what init assigned: null
    // on a new object, or the source's value when filled by getCopy.
    public Long getAdTcoDayStandby() {
        return  adTcoDayStandby;
    }

    // Discards its argument, so a set followed by a get returns the old value, normally null.
    public void setAdTcoDayStandby(Long adTcoDayStandby) {
        // value is not stored
    }

    public Long getAdTcoBlockDrvUsed() {
        return adTcoBlockDrvUsed;
    }

    public void setAdTcoBlockDrvUsed(Long adTcoBlockDrvUsed) {
        this.adTcoBlockDrvUsed = adTcoBlockDrvUsed;
    }

    public Date getAdObuUpdateTime() {
        return adObuUpdateTime;
    }

    public void setAdObuUpdateTime(Date adObuUpdateTime) {
        this.adObuUpdateTime = adObuUpdateTime;
    }

    public Long getAdTcoBlockBreakUsed() {
        return adTcoBlockBreakUsed;
    }

    public void setAdTcoBlockBreakUsed(Long adTcoBlockBreakUsed) {
        this.adTcoBlockBreakUsed = adTcoBlockBreakUsed;
    }

    public Long getAdLastWeekDrv() {
        return adLastWeekDrv;
    }

    public void setAdLastWeekDrv(Long adLastWeekDrv) {
        this.adLastWeekDrv = adLastWeekDrv;
    }

    public Long getAdTco2weekDrvUsed() {
        return adTco2weekDrvUsed;
    }

    public void setAdTco2weekDrvUsed(Long adTco2weekDrvUsed) {
        this.adTco2weekDrvUsed = adTco2weekDrvUsed;
    }

    public Long getAdTco2WeekDrvLeft() {
        return adTco2WeekDrvLeft;
    }

    public void setAdTco2WeekDrvLeft(Long adTco2WeekDrvLeft) {
        this.adTco2WeekDrvLeft = adTco2WeekDrvLeft;
    }

    public Long getAdTcoWeekDrvLeftRaw() {
        return adTcoWeekDrvLeftRaw;
    }

    public void setAdTcoWeekDrvLeftRaw(Long adTcoWeekDrvLeftRaw) {
        this.adTcoWeekDrvLeftRaw = adTcoWeekDrvLeftRaw;
    }

    public Long getAdTcoTimetoWeekRest() {
        return adTcoTimetoWeekRest;
    }

    public void setAdTcoTimetoWeekRest(Long adTcoTimetoWeekRest) {
        this.adTcoTimetoWeekRest = adTcoTimetoWeekRest;
    }

    public Long getAdTcoBlockDrvLeftRaw() {
        return adTcoBlockDrvLeftRaw;
    }

    public void setAdTcoBlockDrvLeftRaw(Long adTcoBlockDrvLeftRaw) {
        this.adTcoBlockDrvLeftRaw = adTcoBlockDrvLeftRaw;
    }

    public Long getAdTcoDayWork() {
        return adTcoDayWork;
    }

    public void setAdTcoDayWork(Long adTcoDayWork) {
        this.adTcoDayWork = adTcoDayWork;
    }

    public Long getAdTcoAddDrvUsed() {
        return adTcoAddDrvUsed;
    }

    public void setAdTcoAddDrvUsed(Long adTcoAddDrvUsed) {
        this.adTcoAddDrvUsed = adTcoAddDrvUsed;
    }

    public Date getAdTcoShiftEnd() {
        return adTcoShiftEnd;
    }

    // Stores the caller's Date reference, so later changes to that Date by the caller show up
    // here.
    public void setAdTcoShiftEnd(Date adTcoShiftEnd) {
        this.adTcoShiftEnd = adTcoShiftEnd;
    }

    public Long getAdTcoDayWorkDrv() {
        return adTcoDayWorkDrv;
    }

    public void setAdTcoDayWorkDrv(Long adTcoDayWorkDrv) {
        this.adTcoDayWorkDrv = adTcoDayWorkDrv;
    }

    // Numeric, unlike the String returned by getBdDrvId.
    public Long getBackupBdDrvId() {
        return backupBdDrvId;
    }

    public void setBackupBdDrvId(Long backupBdDrvId) {
        this.backupBdDrvId = backupBdDrvId;
    }

    public Long getAdTcoBoxOffset() {
        return adTcoBoxOffset;
    }

    public void setAdTcoBoxOffset(Long adTcoBoxOffset) {
        this.adTcoBoxOffset = adTcoBoxOffset;
    }

    public Date getAdTcoStateSince() {
        return adTcoStateSince;
    }

    public void setAdTcoStateSince(Date adTcoStateSince) {
        this.adTcoStateSince = adTcoStateSince;
    }

    public Long getAdTcoWeekDrvLeft() {
        return adTcoWeekDrvLeft;
    }

    public void setAdTcoWeekDrvLeft(Long adTcoWeekDrvLeft) {
        this.adTcoWeekDrvLeft = adTcoWeekDrvLeft;
    }

    public Long getAdTcoBlockWorkDrv() {
        return adTcoBlockWorkDrv;
    }

    public void setAdTcoBlockWorkDrv(Long adTcoBlockWorkDrv) {
        this.adTcoBlockWorkDrv = adTcoBlockWorkDrv;
    }

    public Long getAdTcoBlockWorkDrvLeft() {
        return adTcoBlockWorkDrvLeft;
    }

    public void setAdTcoBlockWorkDrvLeft(Long adTcoBlockWorkDrvLeft) {
        this.adTcoBlockWorkDrvLeft = adTcoBlockWorkDrvLeft;
    }

    // A Long, whereas getAdTcoState returns a String.
    public Long getBdTcoState() {
        return bdTcoState;
    }

    public void setBdTcoState(Long bdTcoState) {
        this.bdTcoState = bdTcoState;
    }

    public Long getAdTcoBlockWorkLeftRaw() {
        return adTcoBlockWorkLeftRaw;
    }

    public void setAdTcoBlockWorkLeftRaw(Long adTcoBlockWorkLeftRaw) {
        this.adTcoBlockWorkLeftRaw = adTcoBlockWorkLeftRaw;
    }

    public Long getAdTcoBlockBreakLeft() {
        return adTcoBlockBreakLeft;
    }

    public void setAdTcoBlockBreakLeft(Long adTcoBlockBreakLeft) {
        this.adTcoBlockBreakLeft = adTcoBlockBreakLeft;
    }

    public Long getAdTcoReduceRestUsed() {
        return adTcoReduceRestUsed;
    }

    public void setAdTcoReduceRestUsed(Long adTcoReduceRestUsed) {
        this.adTcoReduceRestUsed = adTcoReduceRestUsed;
    }

    public Long getAdTcoWeekWork() {
        return adTcoWeekWork;
    }

    public void setAdTcoWeekWork(Long adTcoWeekWork) {
        this.adTcoWeekWork = adTcoWeekWork;
    }

    public Date getAdTcoUpdateTime() {
        return adTcoUpdateTime;
    }

    public void setAdTcoUpdateTime(Date adTcoUpdateTime) {
        this.adTcoUpdateTime = adTcoUpdateTime;
    }

    public Long getAdTcoDayDrvUsed() {
        return adTcoDayDrvUsed;
    }

    public void setAdTcoDayDrvUsed(Long adTcoDayDrvUsed) {
        this.adTcoDayDrvUsed = adTcoDayDrvUsed;
    }

    public Long getAdTcoReduceRestLeft() {
        return adTcoReduceRestLeft;
    }

    public void setAdTcoReduceRestLeft(Long adTcoReduceRestLeft) {
        this.adTcoReduceRestLeft = adTcoReduceRestLeft;
    }

    public Long getAdTcoWeekDrvUsed() {
        return adTcoWeekDrvUsed;
    }

    public void setAdTcoWeekDrvUsed(Long adTcoWeekDrvUsed) {
        this.adTcoWeekDrvUsed = adTcoWeekDrvUsed;
    }

    // A String, whereas getBdTcoState returns a Long.
    public String getAdTcoState() {
        return adTcoState;
    }

    public void setAdTcoState(String adTcoState) {
        this.adTcoState = adTcoState;
    }

    public Long getAdTcoDayRestLeft() {
        return adTcoDayRestLeft;
    }

    public void setAdTcoDayRestLeft(Long adTcoDayRestLeft) {
        this.adTcoDayRestLeft = adTcoDayRestLeft;
    }

    public Long getAdTcoDayDrvLeftRaw() {
        return adTcoDayDrvLeftRaw;
    }

    public void setAdTcoDayDrvLeftRaw(Long adTcoDayDrvLeftRaw) {
        this.adTcoDayDrvLeftRaw = adTcoDayDrvLeftRaw;
    }

    public Long getAdTcoLastWeekRest() {
        return adTcoLastWeekRest;
    }

    public void setAdTcoLastWeekRest(Long adTcoLastWeekRest) {
        this.adTcoLastWeekRest = adTcoLastWeekRest;
    }

    public Long getAdTcoWeekRest() {
        return adTcoWeekRest;
    }

    public void setAdTcoWeekRest(Long adTcoWeekRest) {
        this.adTcoWeekRest = adTcoWeekRest;
    }

    public Date getAdTcoShiftStart() {
        return adTcoShiftStart;
    }

    public void setAdTcoShiftStart(Date adTcoShiftStart) {
        this.adTcoShiftStart = adTcoShiftStart;
    }

    public Long getAdTcoDayDrvLeft() {
        return adTcoDayDrvLeft;
    }

    public void setAdTcoDayDrvLeft(Long adTcoDayDrvLeft) {
        this.adTcoDayDrvLeft = adTcoDayDrvLeft;
    }

    public Date getAdTcoLastDownloadEventTime() {
        return adTcoLastDownloadEventTime;
    }

    // Stores the reference as given; passing null clears the value.
    public void setAdTcoLastDownloadEventTime(Date adTcoLastDownloadEventTime) {
        this.adTcoLastDownloadEventTime = adTcoLastDownloadEventTime;
    }

    public Date getAdTcoLastDayRestDate() {
        return adTcoLastDayRestDate;
    }

    public void setAdTcoLastDayRestDate(Date adTcoLastDayRestDate) {
        this.adTcoLastDayRestDate = adTcoLastDayRestDate;
    }

    public Date getAdTcoLastWeekRestDate() {
        return adTcoLastWeekRestDate;
    }

    public void setAdTcoLastWeekRestDate(Date adTcoLastWeekRestDate) {
        this.adTcoLastWeekRestDate = adTcoLastWeekRestDate;
    }

    public Date getAdObuStateSince() {
        return adObuStateSince;
    }

    public void setAdObuStateSince(Date adObuStateSince) {
        this.adObuStateSince = adObuStateSince;
    }

    // Copied by init but never reset by its default branch, so it starts as the implicit null of
    // its declaration.
    public Long getAdTcoBlockBreakTimeLeft() {
        return adTcoBlockBreakTimeLeft;
    }

    public void setAdTcoBlockBreakTimeLeft(Long adTcoBlockBreakTimeLeft) {
        this.adTcoBlockBreakTimeLeft = adTcoBlockBreakTimeLeft;
    }

    // These explicit null initializers match what init(null) assigns; they run before the
    // constructor body.
    private Long   nextUpdateTime                 = null;
    private DataReceivedState dataReceivedState   = null;

    // Fields from here on have no initializer and start as null, the Java default for reference
    // types.
    private String bdDrvId;
    private Date   bdTcoStateTime;
    private String driverName;

    private Long adTcoBlockDrvLeft;
    private Long adTcoAddDrvLeft;
    private Long adTcoNextWeekDrvLeft;
    private Long adTcoStateTime;
    private Long adTcoBlockWorkUsed;
    private DrivingTimeSLConstraint adTcoDrivingTimeConstraint;
    private Long adTcoDayWorkDrvLeft;
    private Long adTcoDayRest;
    // Written only by init, since its setter does not store anything.
    private Long adTcoDayStandby;
    private Long adTcoBlockDrvUsed;
    private Date adObuUpdateTime;
    private Long adTcoBlockBreakUsed;
    private Long adLastWeekDrv;
    private Long adTco2weekDrvUsed;
    private Long adTco2WeekDrvLeft;
    private Long adTcoWeekDrvLeftRaw;
    private Long adTcoTimetoWeekRest;
    private Long adTcoBlockDrvLeftRaw;
    private Long adTcoDayWork;
    private Long adTcoAddDrvUsed;
    private Date adTcoShiftEnd;
    private Long adTcoDayWorkDrv;
    // Numeric, while bdDrvId above is a String.
    private Long backupBdDrvId;
    private Long adTcoBoxOffset;
    private Date adTcoStateSince;
    private Long adTcoWeekDrvLeft;
    private Long adTcoBlockWorkDrv;
    private Long adTcoBlockWorkDrvLeft;
    private Long bdTcoState;
    private Long adTcoBlockWorkLeftRaw;
    private Long adTcoBlockBreakLeft;
    private Long adTcoReduceRestUsed;
    private Long adTcoWeekWork;
    private Date adTcoUpdateTime;
    private Long adTcoDayDrvUsed;
    private Long adTcoReduceRestLeft;
    private Long adTcoWeekDrvUsed;
    private String adTcoState;
    private Long adTcoDayRestLeft;
    private Long adTcoDayDrvLeftRaw;
    private Long adTcoLastWeekRest;
    private Long adTcoWeekRest;
    private Date adTcoShiftStart;
    private Long adTcoDayDrvLeft;
    private Date adTcoLastDownloadEventTime;
    private Date adTcoLastDayRestDate;
    private Date adTcoLastWeekRestDate;
    private Date adObuStateSince;
    // Last field; new fields go after it and must also be listed in init and get a getter and
    // setter.
    private Long adTcoBlockBreakTimeLeft;
}
