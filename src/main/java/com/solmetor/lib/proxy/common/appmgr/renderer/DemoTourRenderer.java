/*
 * Serves one hard-coded demo tour and updates it in memory as status events arrive. getTour builds
 * the tour lazily into the static mTour, with two stops. Each stop holds an arrival task, a
 * loading or unloading task and a transport task, plus shipments also kept in static fields.
 * setContext must run first, because building reads string resources. onStatusChange,
 * handleChecklistItem and onChangeShipmentData look up the tour, a stop, a task, a checklist item
 * or a shipment by id and change it in place, while most other interface methods return fixed
 * values. deleteTour clears the tour so the next build uses fresh random ids.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

import android.content.Context;
import android.text.TextUtils;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.msg.IAppEventSender;
import com.torlerel.rt.core.transaction.TransactionManager;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.R;
import com.solmetor.lib.proxy.common.appmgr.TourRenderer;

import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.TaskResult;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class DemoTourRenderer implements TourRenderer {
    private static final String TAG = "DemoTourRenderer";

    /**
     * Task type codes. The task factories and the tour end task set them, and onStatusChange
     * compares Task.getType() against them to choose stop texts and checklist handling.
     */
    private static final int TASK_TYPE_SHIPMENT = 1;
    private static final int TASK_TYPE_TOUREND = 9;
    private static final int TASK_TYPE_ARRIVED = 128;
    private static final int TASK_TYPE_LOADING = 129;
    private static final int TASK_TYPE_UNLOADING = 130;
    private static final int TASK_TYPE_TRANSPORT = 131;

    /**
     * Static, so every instance and the static methods deleteTour and getNumNewTours share one
     * tour. It stays null until getTour first builds it, and all finders return null while it is
     * null.
     */
    private static Tour mTour = null;

    /**
     * Set through setContext. getTour needs it when it first builds the tour, since the stop and
     * task factories read string resources from it.
     */
    private Context mContext;

    /**
     * Uses the default locale and time zone and prints a two-digit day, two-digit month,
     * four-digit year and 24-hour time.
     */
    final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");


    /**
     * Clears the shared tour, so the next getTour call builds a new one with new random stop and
     * task ids. Returns a new tour carrying id "1", the same id the built tour uses, with status
     * 999.
     */
    public static Tour deleteTour() {
        mTour = null;
        // Placeholder tour that marks the demo tour as removed
        Tour tour = new Tour();
        tour.setUniqueId("1");
        tour.setStatus(999);
        return tour;
    }

    /**
     * Returns 1 while a built tour has status below 100, else 0. Status 0 right after building
     * gives 1, and once onStatusChange sets 100 it gives 0. Before getTour or after deleteTour it
     * gives 0.
     */
    public static int getNumNewTours() {
        if (mTour != null && mTour.getStatus() < 100)
            return 1;
        else
            return 0;

    }

    @Override
    public void onLoad() {
        // Do nothing
    }

    /**
     * Ignores all arguments and returns a new empty container named JobContainer; the two methods
     * below do the same.
     */
    @Override
    public FvDataList getJobContainerTourHead(FvDataList tourHead, long menuId, FvDataList data) {
        return new FvDataList("JobContainer");
    }

    @Override
    public FvDataList getJobContainerTourStop(FvDataList tourStop, long menuId, FvDataList data) {
        return new FvDataList("JobContainer");
    }

    @Override
    public FvDataList getJobContainerShipment(FvDataList shipment, long menuId, String logRefId, FvDataList data, String internalOrder) {
        return new FvDataList("JobContainer");
    }

    @Override
    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    public boolean IsStopSequenceFixed() {
        return false;
    }

    @Override
    public String getTourListViewName() {
        return "none";
    }

    @Override
    public void setTourIdText2DataMgr(String value) {
        // Not used
    }

    @Override
    public void setStopIdText2DataMgr(String value) {
        // Not used
    }

    /**
     * Builds the tour on first call through getTour, so setContext must already have been called.
     * Always returns a single item with id "1".
     */
    @Override
    public ArrayList<ListItem> createTourList(FvDataList progVars) {
        ArrayList<ListItem> list = new ArrayList<ListItem>();
        Tour tour = getTour();
        ListItem item = new ListItem();
        item.setUniqueId("1");
        item.setDescription(tour.getName());
        // Return status "OPEN", "STARTED", "COMPLETED" or "ERRORS"
        String status = "";
        // A status outside the four listed values leaves the state empty: 1 or 200 gives "", while
        // 300, set when the tour end task completes, gives COMPLETED.
        if (tour.getStatus() == 0)
            status = "OPEN";
        else if (tour.getStatus() == 100)
            status = "STARTED";
        else if (tour.getStatus() == 300)
            status = "COMPLETED";
        else if (tour.getStatus() == 500)
            status = "ERRORS";
        item.setAppState(status);
        list.add(item);
        return list;
    }


    /**
     * Ignores its arguments and returns the shared tour, building it on first use. Repeated calls
     * return the same object until deleteTour.
     */
    @Override
    public Tour createTour(FvDataList progVars, ArrayList<ListItem> masters) {
        return getTour();
    }

    @Override
    public String getTourViewName(String uniqueId) {
        return "none";
    }

    /**
     * Ignores the tour and both flags and always re-enables a non-null task, clearing any disabled
     * message resource. A null task is left alone.
     */
    @Override
    public void disableTourTask(Task task, Tour tour, boolean suppressProblems, boolean isNew) {
        if (task != null) {
            task.setTaskDisabled(false);
            task.setTaskDisabledStrRes(0);
        }
    }

    /**
     * Always leaves the tour startable; the tour argument must not be null.
     */
    @Override
    public void disableTourStart(Tour tour, ArrayList<ListItem> masters) {
        tour.setStartDisabled(false);
        tour.setStartDisabledStrRes(0);
    }

    @Override
    public ArrayList<Task> createAddTourTasks(TourAppState tourAppState, Tour tour, FvDataList data) {
        // No tasks for the demo application
        return null;
    }

    /**
     * Dispatches on type. "Tour" sets the tour status, "Stop" maps an action name to a stop state,
     * and "Task" sets a task state and the text of its stop. Unknown types or ids change nothing,
     * and every path that does not throw returns 1.
     */
    @Override
    public int onStatusChange(String type, String uniqueId, String newState, TransactionManager tm, IAppEventSender callback) {
        if ("Tour".equals(type)) {
            // newState must be a decimal integer string, or parseInt throws. The status is only
            // applied once the tour has been built.
            int tourStatus = Integer.parseInt(newState);
            if (mTour != null) {
                mTour.setStatus(tourStatus);
                // Adds the tour end task at most once. With newState "100" and no tour-level tasks
                // yet, one task is added, and a later call finds the list non-empty. Status 0 or 1
                // adds nothing.
                if (tourStatus > 1 && mTour.getTasks().isEmpty()) {
                    // Add task to complete tour
                    Task task = new Task();
                    task.setUniqueId(UUID.randomUUID().toString());
                    task.setCompulsory(false);
                    task.setMode(Task.Mode.CONFIRM_COMPLETE);
                    task.setState(Task.State.OPEN);
                    task.setName("Tour beenden");
                    task.setNote("");
                    // Make sure the tour end task is last
                    task.setSortOrder(mTour.getStops().size() + 1);
                    task.setType(TASK_TYPE_TOUREND);
                    task.setChecklist(createChecklistWithFourItems());
                    task.setProblemChecklist(new ArrayList<ChecklistItem>());
                    mTour.getTasks().add(task);
                }
            }
        } else if ("Stop".equals(type)) {
            String action = newState;
            // valueOf throws IllegalArgumentException when newState is not the exact name of an
            // Action constant, so an unknown action ends the call before any lookup.
            TourStop.Action tourStopAppAction = TourStop.Action.valueOf(action);
            TourStop tourStop = findStopById(uniqueId);
            if (tourStop != null) {
                // Actions not named in the switch keep this default, so such an action resets the
                // stop to OPEN with the text Neu.
                TourStop.State statusText = TourStop.State.OPEN;
                switch (tourStopAppAction) {
                    case RESUME:
                    case START:
                        statusText = TourStop.State.STARTED;
                        break;
                    case PAUSE:
                        statusText = TourStop.State.PAUSED;
                        break;
                    case COMPLETE:
                        statusText = TourStop.State.COMPLETED;
                        break;
                    case REPORT_PROBLEM:
                        statusText = TourStop.State.ERRORS;
                        break;
                    default:
                        break;
                }
                tourStop.setState(statusText);
                // The text comes from stopStatusToText, so PAUSED and STARTED show the same text.
                tourStop.setStateText(stopStatusToText(statusText));
            }
        } else if ("Task".equals(type)) {
            // Parsed before the lookup, so a non-numeric newState throws even when the id is
            // unknown.
            int taskStatus = Integer.parseInt(newState);
            // Searches stop tasks before tour-level tasks, so the tour end task is found as well.
            Task task = findTaskById(uniqueId);
            if (task != null) {
                task.setState(taskStatus);

                if (task.getType() == TASK_TYPE_LOADING || task.getType() == TASK_TYPE_UNLOADING) {
                    // For status 2 or higher, the four-item checklist is attached only while the
                    // checklist is still empty, so repeated events keep the values already
                    // entered.
                    if (taskStatus >= 2) {
                        // Attach demo checklist to loading task
                        if (task.getChecklist().isEmpty()) {
                            task.setChecklist(createChecklistWithFourItems());
                        }
                    }
                }

                // Tour-level tasks such as the tour end task belong to no stop, so this is null
                // for them and no stop text changes.
                TourStop tourStop = findStopByTaskId(uniqueId);
                if (tourStop != null) {
                    switch (task.getType()) {
                        case TASK_TYPE_ARRIVED:
                            tourStop.setStateText("Angekommen");
                            break;
                        case TASK_TYPE_LOADING:
                            // Any status other than STARTED, for example COMPLETED, shows the end
                            // text; unloading below works the same way.
                            tourStop.setStateText(taskStatus == Task.State.STARTED ? "Beladung Start" : "Beladung Ende");
                            break;
                        case TASK_TYPE_UNLOADING:
                            tourStop.setStateText(taskStatus == Task.State.STARTED ? "Entladung Start" : "Entladung Ende");
                            break;
                        default:
                            break;
                    }
                }


                // A completed tour end task, or any task of any type completing with errors, sets
                // the tour status to 300, which createTourList shows as COMPLETED. mTour is
                // non-null here because the task was found in it.
                if ((task.getType() == TASK_TYPE_TOUREND && taskStatus == Task.State.COMPLETED) ||
                        (taskStatus == Task.State.COMPLETED_WITH_ERRORS)) {
                    mTour.setStatus(300);
                }
            }

        }
        return 1;
    }

    /**
     * Delegates to handleChecklistItem and pairs the returned task, which may be null, with result
     * state NONE.
     */
    @Override
    public TaskResult handleChecklistItemWithResult(DriverAction action) {
        return new TaskResult(handleChecklistItem(action), TaskResult.ResultState.NONE);
    }

    /**
     * Finds the task owning an item with the action's id, then that item in the task's checklist
     * or problem checklist, and writes the action's values by value type. Returns the owning task,
     * or null when no task holds the id; in that case nothing changes.
     */
    @Override
    public Task handleChecklistItem(DriverAction action) {
        Task task = findTaskByChecklistItemId(action.getId());

        ChecklistItem item = findChecklistItemInTask(task, action.getId());
        if (item != null) {
            // Picture items are cleared, whatever the action carries.
            if (item.getValueType() == ChecklistItem.ValueType.PICTURE) {
                item.setValue(null);
            } else if (item.getValueType() == ChecklistItem.ValueType.SIGNATURE) {
                // Signatures are stored as "base64:" followed by value1; a null value1 clears the
                // item.
                if (action.getValue1() == null) {
                    item.setValue(null);
                } else {
                    item.setValue("base64:" + action.getValue1());
                }
            } else if (item.getValueType() == ChecklistItem.ValueType.DROPDOWN) {
                // The value lists the choices separated by commas, with the selected one ending in
                // "*". Each choice loses its star and is starred again if it equals value1. So
                // "A,B*,C" with value1 "C" becomes "A,B,C*", and a value1 matching no choice
                // leaves every choice unstarred.
                String[] parts = item.getValue().split(",");
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < parts.length; i++) {
                    // Unselect previous choice (if any)
                    if (parts[i].endsWith("*"))
                        parts[i] = parts[i].substring(0, parts[i].length() - 1);

                    if (parts[i].equals(action.getValue1()))
                        parts[i] = parts[i] + "*";

                    if (i != 0)
                        sb.append(",");

                    sb.append(parts[i]);
                }
                item.setValue(sb.toString());
            } else if (item.getValueType() == ChecklistItem.ValueType.LHM_UP_DWN) {
                // Up/down items keep both action values, while every other type keeps only value1.
                item.setValue(action.getValue1());
                item.setValue2(action.getValue2());
            } else {
                item.setValue(action.getValue1());
            }
        }

        return task;
    }

    @Override
    public String createStopName(FvDataList progVars, String tourId, String stopId) {
        // Not used
        return "n/a";
    }

    @Override
    public String createTourName(FvDataList progVars, String tourId, String stopId) {
        // Not used
        return "n/a";
    }

    /**
     * Compares uniqueId with sh1 to sh4 in that order, sets the parsed status on the first match
     * and returns it; no match returns null. The four shipments exist only after getTour has built
     * the stops, and Integer.valueOf throws on a non-numeric status.
     */
    @Override
    public Shipment onChangeShipmentData(TransactionManager tm, int transId, String uniqueId, String status, String type, FvDataList data, FvDataList logRef) {
        if (sh1.getUniqueId().equals(uniqueId)) {
            sh1.setStatus(Integer.valueOf(status));
            return sh1;
        } else if (sh2.getUniqueId().equals(uniqueId)) {
            sh2.setStatus(Integer.valueOf(status));
            return sh2;
        } else if (sh3.getUniqueId().equals(uniqueId)) {
            sh3.setStatus(Integer.valueOf(status));
            return sh3;
        } else if (sh4.getUniqueId().equals(uniqueId)) {
            sh4.setStatus(Integer.valueOf(status));
            return sh4;
        }

        return null;
    }

    @Override
    public boolean onSendShipmentAck(TransactionManager tm, int transId, String status, String uniqueId, FvDataList data) {
        return false;
    }

    /**
     * The alarm validity methods and the job event guard time getter below all return null.
     */
    @Override
    public String getAlarmValidityViewName() {
        return null;
    }

    @Override
    public String[] getAlarmValidityCategoryNames() { return null; }

    @Override
    public String[] getAlarmValidityCategoryRefIds() { return null; }

    @Override
    public boolean[] renderAlarmValidity(FvDataList progVars) {
        return null;
    }

    @Override
    public Integer getNewJobEventGuardTime() {
        return null;
    }


    /**
     * Builds the tour on first call and returns the same object afterwards. mTour is assigned
     * before the stops are created because the stop builders read mTour.getName() for their job
     * numbers.
     */
    private Tour getTour() {
        if (mTour == null) {
            mTour = new Tour();
            Date now = new Date();
            mTour.setUniqueId("1");
            mTour.setName("TN01385");
            // Planned start and end are the same build instant.
            mTour.setStartPlanned(now);
            mTour.setEndPlanned(now);
            ArrayList<TourStop> stops = new ArrayList<TourStop>();
            // The stops get sort orders 1 and 2, which the tour end task's sort order 3 follows.
            stops.add(createTourStopForJobtyp20(1));
            stops.add(createTourStopForJobtyp21(2));
            mTour.setStops(stops);
            mTour.setTasks(new ArrayList<Task>());
            // The tour itself gets no shipments; they live on the stops instead.
            mTour.setShipments(new ArrayList<Shipment>());
            mTour.setStatus(0);
            // Earliest start lies 1,000,000 ms, about 16.7 minutes, before now.
            mTour.setStartEarliest(new Date(System.currentTimeMillis() - 1000000));
        }

        return mTour;
    }

    /**
     * Builds the first stop from an arrival, a loading and a transport task. Loading and transport
     * each list only the arrival task's id as predecessor, not each other. Also creates the
     * shipments sh1 and sh2.
     */
    private TourStop createTourStopForJobtyp20(int sortOrder) {
        String stopId = UUID.randomUUID().toString();
        ArrayList<Task> tasks = new ArrayList<Task>();
        Task checkInTask = createTaskArrived();
        tasks.add(checkInTask);
        Task loadingTask = createTaskLoading();
        ArrayList<String> preds = new ArrayList<String>();
        preds.add(checkInTask.getUniqueId());
        loadingTask.setPredecessors(preds);
        tasks.add(loadingTask);

        Task checklistTask = createTaskTransport();
        preds = new ArrayList<>();
        preds.add(checkInTask.getUniqueId());
        checklistTask.setPredecessors(preds);
        tasks.add(checklistTask);

        Calendar cal;
        String dateStringStart;
        String dateStringEnd;
        String jobNumber;
        String priorityNote;
        int priorityIconResId;

        cal = Calendar.getInstance(Locale.GERMANY);
        // Needs mTour already assigned: "119999." + "TN01385" + "-1" is passed to
        // cutPrefixFromJobNumber.
        jobNumber = RendererUtils.cutPrefixFromJobNumber("119999." + mTour.getName() + "-1");

        // Start and end
        cal.add(Calendar.HOUR, 2);
        dateStringStart = dateFormat.format(cal.getTime());
        priorityIconResId = R.drawable.ic_priority_time;
        priorityNote = mContext.getString(R.string.leclerc_priority_time_1) + ": " + dateFormat.format(cal.getTime());
        cal.add(Calendar.HOUR, 2);
        dateStringEnd = dateFormat.format(cal.getTime());

        String note = "";
        String contactName = "Max Mustermann";
        String contactPhone = "555-5555";

        // Contact details and the note pass through htmlEncode before being inlined. Newlines in
        // the note become <br> after encoding, since encoding leaves them intact.
        String noteHtml =
                "<big><font color=\"#79bbc8\">" + mContext.getString(R.string.job_collect) + "</font></big><br>"
                + "<br>"
                + mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(contactName) + "<br>"
                + mContext.getString(R.string.contact_phone) + ": " + TextUtils.htmlEncode(contactPhone) + "<br>"
                + "<br>"
                + mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(dateStringStart) + "<br>"
                + mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(dateStringEnd) + "<br>"
                + "<br>"
                + "<big><font color=\"#79bbc8\">" + mContext.getString(R.string.job_description) + "</font></big> <br>"
                + " <br>"
                + TextUtils.htmlEncode(note).replace("\n", "<br>");

        String street = "Musterweg 1";
        String zip = "11111";
        String city = "Musterstadt";
        String country = "DE";

        String lat = "50.000000";
        String lon = "8.000000";

        Double[] latlon = new Double[2];
        // Parses only when both strings are non-empty, turning commas into dots first so "50,5"
        // parses too. "50.000000" gives 50.0, and on any failure both coordinates are set back to
        // null together.
        if (!StringUtils.isEmpty(lat) && !StringUtils.isEmpty(lon)) {
            try {
                latlon[0] = Double.parseDouble(lat.replace(',', '.'));
                latlon[1] = Double.parseDouble(lon.replace(',', '.'));
            } catch (Exception ex) {
                Trace.e(TAG, "Could not parse lat or lon", ex);
                latlon[0] = null;
                latlon[1] = null;
            }
        }

        TourStop stop = new TourStop();
        stop.setUniqueId(stopId);
        stop.setStopType(mContext.getString(R.string.job_collect));
        stop.setItemNo(jobNumber);
        stop.setName("Muster Fahrzeugbau AG");
        stop.setStreet(street);
        stop.setPostcode(zip);
        stop.setCity(city);
        stop.setCountry(country);
        stop.setPhoneNumbers(new ArrayList<String>());
        stop.setLat(latlon[0]);
        stop.setLng(latlon[1]);
        stop.setArrivalPlanned(null);
        stop.setDeparturePlanned(null);
        stop.setArrivalEta(null);
        stop.setDepartureEta(null);
        stop.setNote(note);
        stop.setNoteHtml(noteHtml);
        stop.setTasks(tasks);
        stop.setSortOrder(sortOrder);
        stop.setState(TourStop.State.OPEN);
        stop.setStateText(stopStatusToText(TourStop.State.OPEN));
        stop.setPriorityIconResId(priorityIconResId);
        stop.setPriorityNote(priorityNote);
        // Each stop gets its own four-item problem checklist with fresh random ids.
        stop.setProblemChecklist(createChecklistWithFourItems());
        // Also reassigns the static sh1 and sh2 that onChangeShipmentData searches.
        stop.setShipments(createShipmentListCollection());
        return stop;
    }

    /**
     * Builds the second stop like the first, but with an unloading task, later times, a fixed note
     * and the shipments sh3 and sh4.
     */
    private TourStop createTourStopForJobtyp21(int sortOrder) {
        String stopId = UUID.randomUUID().toString();
        ArrayList<Task> tasks = new ArrayList<Task>();
        Task checkInTask = createTaskArrived();
        tasks.add(checkInTask);
        Task unloadingTask = createTaskUnloading();
        ArrayList<String> preds = new ArrayList<String>();
        preds.add(checkInTask.getUniqueId());
        unloadingTask.setPredecessors(preds);
        tasks.add(unloadingTask);

        Task checklistTask = createTaskTransport();
        preds = new ArrayList<>();
        preds.add(checkInTask.getUniqueId());
        checklistTask.setPredecessors(preds);
        tasks.add(checklistTask);

        Calendar cal;
        String dateStringStart;
        String dateStringEnd;
        String jobNumber;
        String priorityNote;
        int priorityIconResId;

        cal = Calendar.getInstance(Locale.GERMANY);
        // The offsets add up to 6 and 8 hours: at 10:00 the start is 16:00 and the end 18:00.
        // Unlike the first stop, the priority note shows the end time 18:00.
        cal.add(Calendar.HOUR, 2 * 2);
        jobNumber = RendererUtils.cutPrefixFromJobNumber("119999." + mTour.getName() + "-2");
        priorityIconResId = R.drawable.ic_priority_time;
        cal.add(Calendar.HOUR, 2);
        dateStringStart = dateFormat.format(cal.getTime());
        cal.add(Calendar.HOUR, 2);
        dateStringEnd = dateFormat.format(cal.getTime());
        priorityNote = mContext.getString(R.string.leclerc_priority_time_2) + ": " + dateFormat.format(cal.getTime());

        String note = "Vor dem Abladen der Waren beim Kunden bitte in der Zentrale melden.";
        String contactName = "Erika Musterfrau";
        String contactPhone = "555-5555";

        String noteHtml =
                "<big><font color=\"#79bbc8\">" + mContext.getString(R.string.job_deliver) + "</font></big><br>"
                + "<br>"
                + mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(contactName) + "<br>"
                + mContext.getString(R.string.contact_phone) + ": " + TextUtils.htmlEncode(contactPhone) + "<br>"
                + "<br>"
                + mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(dateStringStart) + "<br>"
                + mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(dateStringEnd) + "<br>"
                + "<br>"
                + "<big><font color=\"#79bbc8\">" + mContext.getString(R.string.job_description) + "</font></big> <br>"
                + " <br>"
                + TextUtils.htmlEncode(note).replace("\n", "<br>");

        String street = "Laborstraße 40";
        String zip = "44444";
        String city = "Laborstadt";
        String country = "DE";

        // Both coordinates are empty, so parsing is skipped and the stop gets null lat and lng.
        String lat = "";
        String lon = "";

        Double[] latlon = new Double[2];
        if (!StringUtils.isEmpty(lat) && !StringUtils.isEmpty(lon)) {
            try {
                latlon[0] = Double.parseDouble(lat.replace(',', '.'));
                latlon[1] = Double.parseDouble(lon.replace(',', '.'));
            } catch (Exception ex) {
                Trace.e(TAG, "Could not parse lat or lon", ex);
                latlon[0] = null;
                latlon[1] = null;
            }
        }

        TourStop stop = new TourStop();
        stop.setUniqueId(stopId);
        stop.setStopType(mContext.getString(R.string.job_deliver));
        stop.setItemNo(jobNumber);
        stop.setName("Muster Labor AG");
        stop.setStreet(street);
        stop.setPostcode(zip);
        stop.setCity(city);
        stop.setCountry(country);
        stop.setPhoneNumbers(new ArrayList<String>());
        stop.setLat(latlon[0]);
        stop.setLng(latlon[1]);
        stop.setArrivalPlanned(null);
        stop.setDeparturePlanned(null);
        stop.setArrivalEta(null);
        stop.setDepartureEta(null);
        stop.setNote(note);
        stop.setNoteHtml(noteHtml);
        stop.setTasks(tasks);
        stop.setSortOrder(sortOrder);
        stop.setState(TourStop.State.OPEN);
        stop.setStateText(stopStatusToText(TourStop.State.OPEN));
        stop.setPriorityIconResId(priorityIconResId);
        stop.setPriorityNote(priorityNote);
        stop.setProblemChecklist(createChecklistWithFourItems());
        stop.setShipments(createShipmentListDelivery());
        return stop;
    }

    /**
     * The arrival task is confirmed once and is the only stop task marked compulsory here. Its id
     * is the predecessor of the stop's other two tasks.
     */
    private Task createTaskArrived() {
        Task task = new Task();
        task.setUniqueId(UUID.randomUUID().toString());
        task.setType(TASK_TYPE_ARRIVED);
        task.setMode(Task.Mode.CONFIRM_COMPLETE);
        task.setState(Task.State.OPEN);
        task.setRefId("");
        task.setName(mContext.getString(R.string.job_arrived));
        task.setNote("");
        task.setNoteHTML("");
        task.setChecklist(new ArrayList<ChecklistItem>());
        task.setProblemChecklist(new ArrayList<ChecklistItem>());
        task.setSuppressProblems(true);
        task.setCompulsory(true);
        return task;
    }

    /**
     * Uses start-and-complete confirmation, so onStatusChange can receive STARTED and show the
     * start text, then a later status for the end text.
     */
    private Task createTaskLoading() {
        Task task = new Task();
        task.setUniqueId(UUID.randomUUID().toString());
        task.setType(TASK_TYPE_LOADING);
        task.setMode(Task.Mode.CONFIRM_START_AND_COMPLETE);
        task.setState(Task.State.OPEN);
        task.setRefId("");
        task.setName(mContext.getString(R.string.loading));
        task.setNote("");
        task.setNoteHTML("");
        task.setChecklist(new ArrayList<ChecklistItem>());
        task.setProblemChecklist(new ArrayList<ChecklistItem>());
        task.setSuppressProblems(true);
        return task;
    }

    /**
     * Mirrors the loading task with the unloading type and name; onStatusChange gives it the same
     * checklist and text handling.
     */
    private Task createTaskUnloading() {
        Task task = new Task();
        task.setUniqueId(UUID.randomUUID().toString());
        task.setType(TASK_TYPE_UNLOADING);
        task.setMode(Task.Mode.CONFIRM_START_AND_COMPLETE);
        task.setState(Task.State.OPEN);
        task.setRefId("");
        task.setName(mContext.getString(R.string.unloading));
        task.setNote("");
        task.setNoteHTML("");
        task.setChecklist(new ArrayList<ChecklistItem>());
        task.setProblemChecklist(new ArrayList<ChecklistItem>());
        task.setSuppressProblems(true);
        return task;
    }

    /**
     * The only stop task created with a filled checklist: the eight items from
     * createTransportChecklist.
     */
    private Task createTaskTransport() {
        Task task = new Task();
        task.setUniqueId(UUID.randomUUID().toString());
        task.setType(TASK_TYPE_TRANSPORT);
        task.setMode(Task.Mode.CONFIRM_COMPLETE);
        task.setState(Task.State.OPEN);
        task.setRefId("");
        task.setName(mContext.getString(R.string.pistor_transport));
        task.setNote("");
        task.setNoteHTML("");
        task.setChecklist(createTransportChecklist());
        task.setProblemChecklist(new ArrayList<ChecklistItem>());
        task.setSuppressProblems(true);
        return task;
    }

    /**
     * Eight up/down items with fixed ids lhm_01 to lhm_08 at positions 0 to 7, each holding two
     * values that handleChecklistItem writes from value1 and value2.
     */
    private ArrayList<ChecklistItem> createTransportChecklist(){
        ArrayList<ChecklistItem> items = new ArrayList<ChecklistItem>();

        items.add(ChecklistItem.createInstance(
                "lhm_01", 0, mContext.getString(R.string.demo_tour_lhm_europal), ChecklistItem.ValueType.LHM_UP_DWN,
                "",
                false,
                ""
        ));
        items.add(ChecklistItem.createInstance(
                "lhm_02", 1, mContext.getString(R.string.PISTOR_LST_LHM_02), ChecklistItem.ValueType.LHM_UP_DWN,
                "",
                false,
                ""
        ));
        items.add(ChecklistItem.createInstance(
                "lhm_03", 2, mContext.getString(R.string.PISTOR_LST_LHM_03), ChecklistItem.ValueType.LHM_UP_DWN,
                "",
                false,
                ""
        ));
        items.add(ChecklistItem.createInstance(
                "lhm_04", 3, mContext.getString(R.string.PISTOR_LST_LHM_04), ChecklistItem.ValueType.LHM_UP_DWN,
                "",
                false,
                ""
        ));
        items.add(ChecklistItem.createInstance(
                "lhm_05", 4, mContext.getString(R.string.PISTOR_LST_LHM_05), ChecklistItem.ValueType.LHM_UP_DWN,
                "",
                false,
                ""
        ));
        items.add(ChecklistItem.createInstance(
                "lhm_06", 5, mContext.getString(R.string.demo_tour_lhm_rollbehaelter), ChecklistItem.ValueType.LHM_UP_DWN,
                "",
                false,
                ""
        ));
        items.add(ChecklistItem.createInstance(
                "lhm_07", 6, mContext.getString(R.string.demo_tour_lhm_zarges), ChecklistItem.ValueType.LHM_UP_DWN,
                "",
                false,
                ""
        ));
        items.add(ChecklistItem.createInstance(
                "lhm_08", 7, mContext.getString(R.string.PISTOR_LST_LHM_08), ChecklistItem.ValueType.LHM_UP_DWN,
                "",
                false,
                ""
        ));

        return items;
    }


    /**
     * Four free-text items at positions 0 to 3 with random ids. Each call yields items whose ids
     * no other list shares.
     */
    private ArrayList<ChecklistItem> createChecklistWithFourItems() {
        ArrayList<ChecklistItem> list = new ArrayList<ChecklistItem>();
        list.add(ChecklistItem.createDummy(
                UUID.randomUUID().toString(), 0, "Zusatztext 1", ChecklistItem.ValueType.STRING,
                "",
                false
        ));
        list.add(ChecklistItem.createDummy(
                UUID.randomUUID().toString(), 1, "Zusatztext 2", ChecklistItem.ValueType.STRING,
                "",
                false
        ));
        list.add(ChecklistItem.createDummy(
                UUID.randomUUID().toString(), 2, "Zusatztext 3", ChecklistItem.ValueType.STRING,
                "",
                false
        ));
        list.add(ChecklistItem.createDummy(
                UUID.randomUUID().toString(), 3, "Zusatztext 4", ChecklistItem.ValueType.STRING,
                "",
                false
        ));
        return list;
    }

    /**
     * Maps stop states to display text. PAUSED shows the same text as STARTED, and any other state
     * gives an empty string.
     */
    private String stopStatusToText(TourStop.State state) {
        switch (state) {
            case COMPLETED: return "Erledigt";
            case OPEN: return "Neu";
            case STARTED: return "Angenommen";
            case ERRORS: return "Abgebrochen";
            case PAUSED: return "Angenommen";
            default: return "";
        }
    }

    /**
     * Linear search over the stops; returns null when no tour is built or no id matches.
     */
    private TourStop findStopById(String uniqueId) {
        if (mTour != null) {
            for(TourStop stop : mTour.getStops()) {
                if (stop.getUniqueId().equals(uniqueId))
                    return stop;
            }
        }
        return null;
    }

    /**
     * Searches stop tasks first, then tour-level tasks such as the tour end task; the first id
     * match wins.
     */
    private Task findTaskById(String uniqueId) {
        if (mTour != null) {
            for(TourStop stop : mTour.getStops()) {
                for (Task task : stop.getTasks()) {
                    if (task.getUniqueId().equals(uniqueId)) {
                        return task;
                    }
                }
            }
            for (Task task : mTour.getTasks()) {
                if (task.getUniqueId().equals(uniqueId)) {
                    return task;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first task whose checklist or problem checklist holds the id, checking stop
     * tasks before tour-level tasks. A stop's own problem checklist is not searched, so its item
     * ids give null here.
     */
    private Task findTaskByChecklistItemId(String checklistItemId) {
        if (mTour != null) {
            for(TourStop stop : mTour.getStops()) {
                for (Task task : stop.getTasks()) {
                    if (findChecklistItemInTask(task, checklistItemId) != null)
                        return task;
                }
            }
            for (Task task : mTour.getTasks()) {
                if (findChecklistItemInTask(task, checklistItemId) != null)
                    return task;
            }
        }
        return null;
    }

    /**
     * Checks the checklist before the problem checklist and skips either one when it is null; a
     * null task gives null.
     */
    private ChecklistItem findChecklistItemInTask(Task task, String uniqueId) {
        if (task != null) {
            ArrayList<ChecklistItem> items = task.getChecklist();
            if (items != null) {
                for (ChecklistItem item : items) {
                    if (item.getUniqueId().equals(uniqueId)) {
                        return item;
                    }
                }
            }

            items = task.getProblemChecklist();
            if (items != null) {
                for (ChecklistItem item : items) {
                    if (item.getUniqueId().equals(uniqueId)) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the stop whose task list contains the id; tour-level tasks give null.
     */
    private TourStop findStopByTaskId(String uniqueId) {
        if (mTour != null) {
            for(TourStop stop : mTour.getStops()) {
                for (Task task : stop.getTasks()) {
                    if (task.getUniqueId().equals(uniqueId))
                        return stop;
                }
            }
        }
        return null;
    }

    /**
     * Set when the stops are built and replaced on every rebuild. Like mTour they are static, so
     * they outlive instances. sh1 and sh2 belong to the first stop, sh3 and sh4 to the second.
     */
    private static Shipment sh1;
    private static Shipment sh2;
    private static Shipment sh3;
    private static Shipment sh4;

    /**
     * Copies each argument into its setter: shipmentRef1 goes to setSendungNr1 and refArticle to
     * the product name. The pallet count stays a string and the quantity a Double.
     */
    private Shipment createShipment(String uniqueId, int status, String palletCount, String type, String name1, String name2, String countryCode, String zip, String city, String refArticle, String shipmentRef01, String shipmentRef02, Double quantity, String shipmentRef1, int positionsNr) {
        Shipment sh = new Shipment();
        sh.setUniqueId(uniqueId);
        sh.setStatus(status);
        sh.setNumberPallets(palletCount);
        sh.setPalletType(type);
        sh.setName1(name1);
        sh.setName2(name2);
        sh.setCountry(countryCode);
        sh.setZIP(zip);
        sh.setTown(city);
        sh.setProductName(refArticle);
        sh.setShipmentRef01(shipmentRef01);
        sh.setShipmentRef02(shipmentRef02);
        sh.setQuantity(quantity);
        sh.setSendungNr1(shipmentRef1);
        sh.setPositionsNr(positionsNr);
        return sh;
    }

    /**
     * The two first-stop shipments have status 530 and positions 1 and 2. The same objects go into
     * sh1, sh2 and the returned list, so status changes made by onChangeShipmentData show in the
     * stop's list.
     */
    private List<Shipment> createShipmentListCollection() {
        List<Shipment> shipments = new ArrayList<>();
        sh1 = createShipment("12345", 530, "2", "Europalette", "Muster Fahrzeugbau AG", "Musterweg 1", "DEU", "11111",
                "Musterstadt", "Lenkachsen", "38475", "3948", 2.0, "09876", 1);
        sh2 = createShipment("23456", 530, "4", "Kisten", "Beispiel Telematik AG", "Beispielstraße 4", "DEU", "22222",
                "Beispielstadt", "TC Trailer Gateway", "38476", "3949", 4.0, "84739", 2);
        shipments.add(sh1);
        shipments.add(sh2);
        return shipments;
    }

    /**
     * Same for the second stop: status 600, positions 1 and 2, stored in sh3 and sh4.
     */
    private List<Shipment> createShipmentListDelivery() {
        List<Shipment> shipments = new ArrayList<>();

        sh3 = createShipment("34567", 600, "1", "Karton", "Beispiel Telematik AG", "Testweg 5", "DEU", "33333",
                "Testdorf", "TC Display", "38477", "3950", 1.0, "39585", 1);
        sh4 = createShipment("45678", 600, "3", "Europalette", "Muster Labor AG", "Laborstraße 40", "DEU", "44444",
                "Laborstadt", "TC Solar", "38478", "3951", 3.0, "19854", 2);
        shipments.add(sh3);
        shipments.add(sh4);
        return shipments;
    }

    /**
     * Tour problems are not suppressed, and the next method allows more than one active tour.
     */
    @Override
    public boolean suppressTourProblems() { return false; }

    @Override
    public boolean allowMoreThan1ActiveTour() {
        return true;
    }
}
