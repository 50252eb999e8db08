/*
 * Holds a list of device readings together with shared settings: an alarms-enabled flag, an update
 * interval and a timeout interval. setIGurts sorts the list it is given with the comparator below
 * before storing it, so getIGurts returns entries ordered by target-value timestamp, newest first.
 * getAlarmsOnlyIGurts builds a second container with the same settings and only the entries whose
 * alarm is active.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class IGurts implements Serializable {

    // newest target value first
    private static final Comparator<IGurt> mComparator = new Comparator<IGurt>() {
        @Override
        public int compare(IGurt igurt1, IGurt igurt2) {
            return igurt2.getTimestampTargetValue().compareTo(igurt1.getTimestampTargetValue());
        }
    };

    private List<IGurt> mIGurts;

    private boolean alarmsEnabled;
    private Integer updateInterval;
    private long timeoutInterval;

    public IGurts(){
        // A fresh container has no list, so getIGurts and getAlarmsOnlyIGurts both return null
        // until setIGurts is called.
        mIGurts = null;
    }

    public void setIGurts(List<IGurt> iGurts) {
        // Sorts the caller's list in place and keeps that same list object, so later changes the
        // caller makes to it show through getIGurts.
        Collections.sort(iGurts, mComparator);
        mIGurts = iGurts;
    }

    public List<IGurt> getIGurts() {
        return mIGurts;
    }

    public void setAlarmsEnabled(boolean enabled){
        this.alarmsEnabled = enabled;
    }

    public boolean isAlarmsEnabled(){
        return alarmsEnabled;
    }

    public Integer getUpdateInterval() {
        return updateInterval;
    }

    public void setUpdateInterval(Integer updateInterval) {
        this.updateInterval = updateInterval;
    }

    public long getTimeoutInterval() {
        return timeoutInterval;
    }

    public void setTimeoutInterval(long timeoutInterval) {
        this.timeoutInterval = timeoutInterval;
    }

    public IGurts getAlarmsOnlyIGurts(){
        if (mIGurts != null) {
            IGurts alarmIGurt = new IGurts();
            alarmIGurt.setAlarmsEnabled(this.isAlarmsEnabled());
            alarmIGurt.setUpdateInterval(this.getUpdateInterval());
            alarmIGurt.setTimeoutInterval(this.getTimeoutInterval());
            List<IGurt> alarmList = new ArrayList<>();
            for (IGurt iGurt : mIGurts) {
                if (iGurt.isAlarmActive()) {
                    alarmList.add(iGurt);
                }
            }
            // Filtering keeps the source order, so the sort in setIGurts leaves the sequence as it
            // is. When no alarm is active, the result is a container with an empty list, not null.
            alarmIGurt.setIGurts(alarmList);
            return alarmIGurt;
        } else {
            return null;
        }
    }
}
