/*
 * Turns a received BLE temperature log into a list for display, either copied unchanged or thinned
 * to about one sample per selected channel per interval, with filler entries marking gaps.
 * applyFilter walks the input once with an index that it sometimes holds still. It keeps
 * per-channel state in two arrays: lastChanTS, the time each channel last got a value in the
 * output, and lastChanIndex, the input index of a record seen inside the current window but not
 * yet written. Events flush pending records and are always written, a pending record is written
 * when a later record falls outside the window, and pending records left over are flushed at the
 * end.
 */
package eu.ralvara.app.helper;

import eu.ralvara.common.model.connect.TempLogBLE;
import eu.ralvara.common.model.connect.TempLogEntry;

import java.util.ArrayList;

public class BleTempLogUiHelper {
    /**
     * Returns null when the log, its data or channelSel is missing, when the state is not
     * DATA_RECEIVED, when channelSel does not have exactly 8 flags, or when the entry list is null
     * or empty. Otherwise it returns a fresh list of new TempLogEntry objects built from the input
     * fields. channelSel[k] selects channel k, which is matched against states[k] == 1, the mark
     * of a record carrying a value for that channel.
     */
    public static ArrayList<TempLogEntry> applyFilter(TempLogBLE templog, long templogIntervalSec, boolean[] channelSel) {
        ArrayList<TempLogEntry> tmpList = null;
        if ((templog != null) && (templog.getData() != null) && (templog.getState() == TempLogBLE.TempLogState.DATA_RECEIVED) && (channelSel != null) && (channelSel.length == 8)) {
            // Tolerance in seconds on top of the interval: a step counts as a gap only above
            // interval plus 10, so with a 60 s interval a 70 s step is still continuous and a 71 s
            // step is a gap.
            long timeBuffer = 10;
            long currIntervalSec = templogIntervalSec;
            // A negative interval is treated like 0 and takes the unfiltered copy path below.
            if(currIntervalSec < 0)
                currIntervalSec = 0;
            ArrayList<TempLogEntry> inList = templog.getData().getEntries();
            if ((inList != null) && (inList.size() > 0)) {
                tmpList = new ArrayList<>();
                if (currIntervalSec > 0) {
                    boolean dontUse, isFirstRun;
                    // In lastChanIndex, 0 means nothing is pending, so the record at input index 0
                    // is never kept as pending and is written through the first-run branch
                    // instead.
                    long[] lastChanTS = {0, 0, 0, 0, 0, 0, 0, 0};
                    int[] lastChanIndex = {0, 0, 0, 0, 0, 0, 0, 0};
                    TempLogEntry inEntry;
                    TempLogEntry lastEntry;
                    TempLogEntry fillEntry;
                    // remove events and build sample points
                    isFirstRun = true;
                    // While isFirstRun is true, the next usable temperature record is written
                    // directly; this holds at the start and again after every event.
                    int i = 0;
                    // i advances only when dontUse stays false; null entries, other entry types
                    // and temperature records with missing or mismatched states and values are
                    // passed over without output.
                    while (i < inList.size()) {
                        dontUse = false;
                        inEntry = inList.get(i);
                        if (inEntry != null) {
                            if (inEntry.getEntryType() == TempLogEntry.TempLogEntryType.EVENT) {
                                // copy last not yet copied records
                                for (int chan = 0; chan < 8; chan++) {
                                    // Before an event, each selected channel's pending record is
                                    // written so the last value inside the window is kept. One
                                    // written record clears the pending index of every channel it
                                    // carries, so a record shared by several channels is written
                                    // once.
                                    if ((channelSel[chan]) && (lastChanIndex[chan] > 0)) {
                                        // copy this entry in front of event
                                        lastEntry = inList.get(lastChanIndex[chan]);
                                        tmpList.add(new TempLogEntry(lastEntry.getTimestamp(), lastEntry.getType(), lastEntry.getConfigId(), lastEntry.getStates(), lastEntry.getValues(), lastEntry.getEventCode(), lastEntry.getEventState(), lastEntry.getEventData()));
                                        // this channel has a value now
                                        for (int j = 0; j < lastEntry.getStates().length; j++) {
                                            if ((channelSel[j]) && (lastEntry.getStates()[j] == 1)) {
                                                lastChanTS[j] = lastEntry.getTimestamp();
                                                lastChanIndex[j] = 0;
                                            }
                                        }
                                    }
                                }
                                // Gap filling from the last written entry: with interval 60, last
                                // entry at 1000 and an event at 1200, fillers land at 1060, 1120
                                // and 1180, and the loop stops because 1200 - 1180 = 20 is not
                                // above 70. Fillers have type 1 and no states or values.
                                if (tmpList.size() > 0)
                                    lastEntry = tmpList.get(tmpList.size() - 1);
                                else
                                    lastEntry = null;
                                if (lastEntry != null) {
                                    while ((inEntry.getTimestamp() - lastEntry.getTimestamp()) > (currIntervalSec + timeBuffer)) {
                                        fillEntry = new TempLogEntry(lastEntry.getTimestamp() + (currIntervalSec), (byte) 1, 0, null, null, (byte) 0, (byte) 0, null);
                                        // fill hole
                                        tmpList.add(fillEntry);
                                        lastEntry = fillEntry;
                                    }
                                    // After filling, every selected channel is dated to the last
                                    // written entry.
                                    for (int chan = 0; chan < 8; chan++)
                                        if (channelSel[chan])
                                            lastChanTS[chan] = lastEntry.getTimestamp();
                                }
                                // insert event in sequence - event always has a new value for all channels
                                tmpList.add(new TempLogEntry(inEntry.getTimestamp(), inEntry.getType(), inEntry.getConfigId(), inEntry.getStates(), inEntry.getValues(), inEntry.getEventCode(), inEntry.getEventState(), inEntry.getEventData()));
                                // The next temperature record after an event starts a new run and
                                // is written directly.
                                isFirstRun = true;
                                dontUse = false;
                            } else if ((inEntry.getEntryType() == TempLogEntry.TempLogEntryType.TEMPREC) && (inEntry.getStates() != null) && (inEntry.getValues() != null) && (inEntry.getStates().length > 0) && (inEntry.getValues().length == inEntry.getStates().length)) {
                                // The break statements leave this loop once the current record has
                                // been written, so a record is added at most once even when
                                // several of its channels are selected.
                                for (int chan = 0; chan < 8; chan++) {
                                    if ((channelSel[chan]) && (inEntry.getStates().length > chan) && (inEntry.getStates()[chan] == 1)) {
                                        // First record of a run: fill the gap since the last
                                        // written entry, write the record, and date the channels
                                        // it carries to its timestamp. When nothing has been
                                        // written yet, all selected channels start at this
                                        // record's time.
                                        if (isFirstRun) {
                                            if (tmpList.size() > 0)
                                                lastEntry = tmpList.get(tmpList.size() - 1);
                                            else
                                                lastEntry = null;
                                            if (lastEntry != null) {
                                                while ((inEntry.getTimestamp() - lastEntry.getTimestamp()) > (currIntervalSec + timeBuffer)) {
                                                    fillEntry = new TempLogEntry(lastEntry.getTimestamp() + (currIntervalSec), (byte) 1, 0, null, null, (byte) 0, (byte) 0, null);
                                                    // fill hole
                                                    tmpList.add(fillEntry);
                                                    lastEntry = fillEntry;
                                                }
                                                for (int j = 0; j < 8; j++)
                                                    if (channelSel[j])
                                                        lastChanTS[j] = lastEntry.getTimestamp();
                                            } else {
                                                for (int j = 0; j < 8; j++)
                                                    if (channelSel[j])
                                                        lastChanTS[j] = inEntry.getTimestamp();
                                            }
                                            // insert entry in sequence
                                            tmpList.add(new TempLogEntry(inEntry.getTimestamp(), inEntry.getType(), inEntry.getConfigId(), inEntry.getStates(), inEntry.getValues(), inEntry.getEventCode(), inEntry.getEventState(), inEntry.getEventData()));
                                            for (int j = 0; j < 8; j++)
                                                if ((channelSel[j]) && (inEntry.getStates().length > j) && (inEntry.getStates()[j] == 1)) {
                                                    lastChanTS[j] = inEntry.getTimestamp();
                                                    lastChanIndex[j] = 0;
                                                }
                                            isFirstRun = false;
                                            break;
                                        } else {
                                            // check if time difference to last value is not too large
                                            if ((inEntry.getTimestamp() - lastChanTS[chan]) <= (currIntervalSec + timeBuffer)) {
                                                // store index, I need the timestamp later on
                                                lastChanIndex[chan] = i;
                                            } else if ((inEntry.getTimestamp() - lastChanTS[chan]) > (currIntervalSec + timeBuffer)) {
                                                // check if last temprec is not too old
                                                if (lastChanIndex[chan] > 0) {
                                                    // copy last entry in front of this one
                                                    lastEntry = inList.get(lastChanIndex[chan]);
                                                    // The pending record is written first, and dontUse
                                                    // keeps i unchanged so the current record is checked
                                                    // again against the newer channel time. For example,
                                                    // with last time 1000, pending record at 1050,
                                                    // current record at 1100 and interval 60: 100 > 70
                                                    // writes the 1050 record, then 1100 - 1050 = 50
                                                    // makes the 1100 record the new pending one.
                                                    tmpList.add(new TempLogEntry(lastEntry.getTimestamp(), lastEntry.getType(), lastEntry.getConfigId(), lastEntry.getStates(), lastEntry.getValues(), lastEntry.getEventCode(), lastEntry.getEventState(), lastEntry.getEventData()));
                                                    // this channel has a value now
                                                    for (int j = 0; j < 8; j++) {
                                                        if ((channelSel[j]) && (lastEntry.getStates().length > j) && (lastEntry.getStates()[j] == 1)) {
                                                            lastChanTS[j] = lastEntry.getTimestamp();
                                                            lastChanIndex[j] = 0;
                                                        }
                                                    }
                                                    dontUse = true;
                                                } else {
                                                    // fill the long gap since the last entry of this channel
                                                    while ((inEntry.getTimestamp() - lastChanTS[chan]) > (currIntervalSec + timeBuffer)) {
                                                        // With nothing pending for this channel, the gap is
                                                        // filled step by step. If another selected channel
                                                        // has a pending record, that record is written as
                                                        // the first step instead of a filler and all
                                                        // selected pending indices are cleared, so the steps
                                                        // after it are fillers spaced by the interval from
                                                        // its time.
                                                        TempLogEntry pendingEntry = null;
                                                        long fillTS = lastChanTS[chan] + currIntervalSec;
                                                        for (int j = 0; j < 8; j++) {
                                                            if ((channelSel[j]) && (lastChanIndex[j] > 0)) {
                                                                pendingEntry = inList.get(lastChanIndex[j]);
                                                                break;
                                                            }
                                                        }
                                                        if (pendingEntry != null)
                                                            fillEntry = pendingEntry;
                                                        else
                                                            fillEntry = new TempLogEntry(fillTS, (byte) 1, 0, null, null, (byte) 0, (byte) 0, null);
                                                        // Here the input pending object itself is added, not
                                                        // a new copy as elsewhere.
                                                        tmpList.add(fillEntry);
                                                        for (int j = 0; j < 8; j++) {
                                                            if (channelSel[j]) {
                                                                lastChanTS[j] = fillEntry.getTimestamp();
                                                                // copy last values from temprec
                                                                if (pendingEntry != null) // only if index is valid - entry exists
                                                                    lastChanIndex[j] = 0;
                                                            }
                                                        }
                                                    }
                                                    // insert current entry
                                                    tmpList.add(new TempLogEntry(inEntry.getTimestamp(), inEntry.getType(), inEntry.getConfigId(), inEntry.getStates(), inEntry.getValues(), inEntry.getEventCode(), inEntry.getEventState(), inEntry.getEventData()));
                                                    // After the current record is written, the channels
                                                    // it carries are dated to it; the break leaves the
                                                    // channel loop.
                                                    for (int j = 0; j < 8; j++) {
                                                        if ((channelSel[j]) && (inEntry.getStates().length > j) && (inEntry.getStates()[j] == 1)) {
                                                            lastChanTS[j] = inEntry.getTimestamp();
                                                            lastChanIndex[j] = 0;
                                                        }
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // the current entry is processed again if a pending entry was inserted in front of it
                        if (!dontUse)
                            i++;
                    }
                    // write out leftover temprecs
                    for (int chan = 0; chan < 8; chan++) {
                        // Pending records left over are written in channel order, not input order,
                        // and each clears the pending index of all the channels it carries.
                        if ((channelSel[chan]) && (lastChanIndex[chan] > 0)) {
                            // copy this entry
                            lastEntry = inList.get(lastChanIndex[chan]);
                            tmpList.add(new TempLogEntry(lastEntry.getTimestamp(), lastEntry.getType(), lastEntry.getConfigId(), lastEntry.getStates(), lastEntry.getValues(), lastEntry.getEventCode(), lastEntry.getEventState(), lastEntry.getEventData()));
                            // this channel has a value now
                            for (int j = 0; j < lastEntry.getStates().length; j++) {
                                if ((channelSel[j]) && (lastEntry.getStates()[j] == 1)) {
                                    lastChanTS[j] = lastEntry.getTimestamp();
                                    lastChanIndex[j] = 0;
                                }
                            }
                        }
                    }
                } else {
                    // copy without modification
                    TempLogEntry inEntry;
                    // With interval 0, entries are rebuilt in input order with no thinning, gap
                    // filling or type check.
                    for (int i = 0; i < inList.size(); i++) {
                        inEntry = inList.get(i);
                        tmpList.add(new TempLogEntry(inEntry.getTimestamp(), inEntry.getType(), inEntry.getConfigId(), inEntry.getStates(), inEntry.getValues(), inEntry.getEventCode(), inEntry.getEventState(), inEntry.getEventData()));
                    }
                }
            }
        }

        return tmpList;
    }

}
