/*
 * Serializable holder for a list of Alarm objects; the backing list is created on the first
 * addAlarm.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;
import java.util.ArrayList;

public class Alarms implements Serializable{

    private static final long serialVersionUID = Constants.serialVersionUID;
    /**
     * Stays null until the first addAlarm, because no constructor sets it.
     */
    private ArrayList<Alarm> mAlarmList;

    /**
     * Three dummy alarms in state RECEIVED followed by two in ACK_SENT, in that order.
     */
    public static Alarms createDummy(){
        Alarms a = new Alarms();
        a.addAlarm(Alarm.createDummy("Horst_1",Alarm.ALARM_STATE_RECEIVED));
        a.addAlarm(Alarm.createDummy("Horst_2",Alarm.ALARM_STATE_RECEIVED));
        a.addAlarm(Alarm.createDummy("Horst_3",Alarm.ALARM_STATE_RECEIVED));

        a.addAlarm(Alarm.createDummy("Horst_4",Alarm.ALARM_STATE_ACK_SENT));
        a.addAlarm(Alarm.createDummy("Horst_5",Alarm.ALARM_STATE_ACK_SENT));
        return a;
    }

    public void addAlarm(Alarm alarm) {
        if(mAlarmList == null){
            mAlarmList = new ArrayList<>();
        }

        mAlarmList.add(alarm);
    }

    /**
     * Empties the list but keeps it. After an add and a clear, getAlarms returns an empty list,
     * while an instance that never had an alarm still returns null.
     */
    public void clearAlarms(){
        if(mAlarmList != null){
            mAlarmList.clear();
        }
    }

    /**
     * returns the alarms, null if none has been added yet
     *
     * @return ArrayList of alarms
     */
    public ArrayList<Alarm> getAlarms(){
        return mAlarmList;
    }
}
