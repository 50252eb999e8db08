/*
 * Turns tour and job view data into Tour models for one ride service: stops for job types 20 and
 * 34, one pick or drop task per passenger, and cleaning, refuelling and tour-end tasks. While
 * rendering, each stop and task registers a context in the shared mState maps under its id, so
 * createTour must run before any status callback; the callbacks later look these up and send
 * acknowledgements through sendAllMissingAcks. Ack history entries whose "DocAck/170" names a
 * passenger id, alone or in a comma list, set the state of that passenger's tasks. Pick stops are
 * linked to the drop stops that share their passenger ids. Completing or cancelling a pick stop
 * can then auto-cancel those drop stops. Tour tasks are switched off while open stops or other
 * started tasks block them.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

import android.text.TextUtils;

import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.IAppEventSender;
import com.torlerel.rt.core.transaction.TransactionManager;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.R;
import com.solmetor.lib.proxy.common.appmgr.QueryUtilities;
import com.solmetor.lib.proxy.common.appmgr.TourRenderer;

import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Renderer with its own tour and job models, pick/drop passenger tasks and acknowledgement handling,
 * overwriting certain aspects of the {@link CargoFleetTourRenderer}.
 */
class GeldhauserTourRenderer extends CargoFleetTourRenderer {
    /**
     * Log tag for every Trace call in this class.
     */
    private static final String TAG = "GeldhauserTourRenderer";

    /**
     * Builds the tour for either the jobs view or the tour view, depending on the view name. It
     * creates one stop per job item. For the tour view it also adds tour-level tasks, registers a
     * TourContext, and finally applies the task and start blocking rules. Any exception escaping
     * the body is logged, and the method returns null instead of a partial tour.
     */
    @Override
    public Tour createTour(FvDataList viewList, ArrayList<ListItem> listItems) {
        try {
            Tour tour = new Tour();

    		String viewName = viewList.getValueAsString("ViewName", "");
    		// Only the exact text "true" marks the model as empty, and only the tour-view branch
    		// acts on it.
    		boolean isEmptyModel = viewList.getValueAsString("EmptyModel", "false").equals("true");
    		// For the jobs view this list holds the stops directly. For the tour view it is
    		// replaced below by the SubItems of its first entry.
    		FvDataList jobList = viewList.findItem("ViewBindings/JobList/Model", FvDataList.class);
    		FvDataList ackHistory = null;
    		try {
    			// A missing ack history becomes an empty list, so the later getItem lookups by
    			// stop id or tour id yield no entry instead of failing on null.
    			ackHistory = viewList.findItemOrThrow("ViewBindings/History/AckHistory", FvDataList.class);
    		} catch (Exception ex) {
    			ackHistory = new FvDataList("Empty");
    		}
    		// Default app state, kept when the tour item carries no "tourAppState" value.
    		String appStateTxt = TourRenderer.TourAppState.OPEN.name();
    		Date tourStartDate = null;
    		int tourStateID = 0;
    		boolean isJobsView = false;
            // getTourViewName("-1") yields "JobModel_GH", the jobs view name.
            if (viewName.equals(getTourViewName("-1"))) {
        		// Render jobs
    			tour.setUniqueId("-1");
    			tour.setTourItemNo("");
    			tour.setName(mContext.getString(R.string.jobs));
    			isJobsView = true; 
    		} else if (viewName.equals("TourModel_GH")) {
    			// Render tour
    			if (isEmptyModel) {
    				Trace.w(TAG, "requested unavailable tour");
    				return null;
    			}
    			// Any failure reading the tour item, for example a model with no entries or a
    			// first entry that is not a list, clears jobList. The tour then renders with no
    			// stops instead of being dropped.
    			try {
        			// model contains exactly 1 tour..
        			FvDataList gh_tourItem = (FvDataList)jobList.getItemAt(0);
        			// The tour item's feature becomes the tour id. It is later parsed with
        			// Integer.valueOf and Long.valueOf, so a non-numeric id makes the whole render
        			// return null.
        			tour.setUniqueId(gh_tourItem.getFeature());
        			
        			tour.setName(createTourName(gh_tourItem, "DocTour", "tourItemNo"));
        			tour.setTourItemNo(gh_tourItem.getValueAsString("tourItemNo", ""));

        			appStateTxt = gh_tourItem.getValueAsString("tourAppState", appStateTxt);
        			
        			jobList = gh_tourItem.getItem("SubItems", FvDataList.class);
        			try {
        				// A missing or non-numeric tourStateID leaves the ack state at 0.
        				tourStateID = Integer.valueOf(gh_tourItem.getValueAsString("tourStateID", "0"));
        			} catch (Exception ex) {
        				Trace.e(TAG, "Could not get tour state", ex);
        			}
        			try {
        				// When parsing fails, the date stays null. The same value is used for both
        				// the planned start and the planned end.
        				tourStartDate = DateTimeUtils.parseMachineReadableDateTime(gh_tourItem.getValueAsString("tourStartDateTime", ""));
        			} catch (Exception ex) {
        				Trace.e(TAG, "Could not get tour start date", ex);
        			}
    			} catch (Exception ex) {
    				jobList = null;
    				Trace.e(TAG, "Unexpected Exception", ex);
    			}
    		} else {
    			// unknown view: no stops
    			jobList = null;
    		}

            ArrayList<Task> tourTasks = new ArrayList<Task>();
            ArrayList<TourStop> stops = new ArrayList<TourStop>();
            
            // The counter starts at 1 and advances only when a stop is actually created, so stops
            // are numbered 1..n. Tour tasks continue from there: with 3 stops the counter is 4
            // after the loop. Cleaning then gets 5, refuelling 6 and the end task 7, and 4 is
            // never used.
            int sortOrder = 1;
            if (jobList != null) {
                Iterator<IFvData> iter = jobList.iterator();
                while (iter.hasNext()) {
                    IFvData data = iter.next();
                    // Entries that are not lists are skipped silently.
                    if (data instanceof FvDataList) {
                    	FvDataList stopItem = (FvDataList)data;
                    	String jobtypIdString = stopItem.getValueAsString("tpJobtypID", "");
                    	String stopId = stopItem.getFeature();
                        // The stop's own ack entry, looked up by the stop id; it is null when no
                        // ack was recorded for this stop.
                        FvDataList ackEntry = ackHistory.getItem(stopId, FvDataList.class);
                        try {
                            // A non-numeric tpJobtypID throws here. The stop is logged and
                            // skipped, and sortOrder does not advance.
                            int jobtypId = Integer.valueOf(jobtypIdString);
                            TourStop stop = createTourStopForJobtyp(jobtypId, sortOrder, stopItem, ackEntry, tour.getUniqueId(), ackHistory);
                            if (stop != null) {
                            	// Button texts are set after creation; both overrides in this
                            	// class return fixed resources whatever the job type.
                            	stop.arrivedButtonTxtStrRes = getArrivedButtonTxtStringResource(jobtypId);
                            	stop.problemButtonTxtStrRes = getProblemButtonTxtStringResource(jobtypId);
                                sortOrder++;
                                stops.add(stop);
                            } else {
                                // The parent renderer returned no stop for this job type, so the
                                // item is logged and left out.
                                Trace.w(TAG, "Unknown jobtyp: " + jobtypIdString + " in stop:" + stopItem);
                            }
                        } catch (Exception ex) {
                        	Trace.e(TAG, "Unable to create stop for: " + stopItem.toString(), ex);
                        }
                    }
                }
            }

            TourRenderer.TourAppState appState = TourRenderer.TourAppState.OPEN;
            
            Task taskCleaning = null;
            Task taskFueling = null;
            Task taskEnd = null;
            if (isJobsView) {
                // jobs view
                tour.setStatus(100);
                tour.setAckState(1);
                tour.setAckStateText(null);
            } else {
            	// Prepare tour for additional actions.
            	
                TourContext tourContext = new TourContext(Integer.valueOf(tour.getUniqueId()), 1, 15, 16, tour.getName(), 2);
                // Stored under the tour id as a string so later handlers can find this tour's
                // context. Integer.valueOf throws for a non-numeric id, which ends the render with
                // null.
                mState.tourContexts.put(String.valueOf(tourContext.jobID), tourContext);

                // render tour
                appState = TourRenderer.TourAppState.valueOf(appStateTxt);
                tour.setStatus(getUiStatus(appState));
                tour.setAckState(tourStateID);
                tour.setAckStateText(getAckStateTextFromAppState(appState));
                tour.setStartPlanned(tourStartDate);
                tour.setEndPlanned(tourStartDate);
                
                // The ack entry stored under the tour id holds the acks of tour-level tasks.
                // Cleaning and refuelling read their start and completion states from it.
                FvDataList ackEntry = ackHistory.getItem(tour.getUniqueId(), FvDataList.class);
                tour.setAddTourTasks(createAddTourTasks(appState, tour, ackEntry));

                // Both task builders always return a task. The null checks only guard the
                // sort-order and list steps.
                taskCleaning = createTaskCleaning(Long.valueOf(tour.getUniqueId()), ackEntry);
                if (taskCleaning != null) {
                    sortOrder++;
                    taskCleaning.setSortOrder(sortOrder);
                    tourTasks.add(taskCleaning);
                }

                taskFueling = createTaskRefueling(Long.valueOf(tour.getUniqueId()), ackEntry);
                if (taskFueling != null) {
                    sortOrder++;
                    taskFueling.setSortOrder(sortOrder);
                    tourTasks.add(taskFueling);
                }
                
                // The end task exists only once the tour has left OPEN.
                if (appState != TourRenderer.TourAppState.OPEN) {
                    // add tour ending task
                    TaskContext taskContext = new TaskContext(mState, "TourEnd", Long.valueOf(tour.getUniqueId()), new TaskStatusChangeCallback() {
                        @Override
                        public int onStatusChange(TaskContext context, int newStatus) {
                            switch (newStatus) {
                            case Task.State.COMPLETED:
                                sendAllMissingAcks(String.valueOf(context.jobID), String.valueOf(context.ackCompleted), context.createAckDocument(newStatus), TourRenderer.TourAppState.COMPLETED.name());
                                break;
                            case Task.State.COMPLETED_WITH_ERRORS:
                                sendAllMissingAcks(String.valueOf(context.jobID), String.valueOf(context.ackErrors), context.createAckDocument(newStatus), TourRenderer.TourAppState.COMPLETED_WITH_ERRORS.name());
                                break;
                            }

                            return (int)context.jobID;
                        }
                    }, 0, 15, 0, 16, mAckDocumentFormatter);
                    // Registered under its task id so the status handlers can find this context
                    // when the driver acts on the task.
                    taskContext.isTourTask = true;
                    mState.taskContexts.put(taskContext.getTaskId(), taskContext);
                    
                    taskEnd = new Task();
                    taskEnd.setUniqueId(taskContext.getTaskId());
                    taskEnd.setCompulsory(false);
                    taskEnd.setMode(Task.Mode.CONFIRM_COMPLETE);
                    taskEnd.setName(mContext.getString(R.string.tours_endtour));
                    taskEnd.setNote("");
                    // Placed one slot after the last stop or tour task, so it sorts last.
                    taskEnd.setSortOrder(sortOrder + 1);
                    taskEnd.setType(9);
                    tourTasks.add(taskEnd);
                    // The end task mirrors the tour app state. A finished tour shows the task as
                    // done, with problem reporting suppressed.
                    if (appState == TourRenderer.TourAppState.COMPLETED) {
                    	// suppress problem messages when the tour is at the end
                    	taskEnd.setSuppressProblems(true);
                        taskEnd.setState(Task.State.COMPLETED);
                    } else if (appState == TourRenderer.TourAppState.COMPLETED_WITH_ERRORS) {
                    	// suppress problem messages when the tour is at the end
                    	taskEnd.setState(Task.State.COMPLETED_WITH_ERRORS);
                    	taskEnd.setSuppressProblems(true);
                    } else {
                        taskEnd.setState(Task.State.OPEN);
                        // suppressTourProblems returns true in this class, so problems are
                        // suppressed in this branch as well.
                        taskEnd.setSuppressProblems(suppressTourProblems());
                    }
                }
            }

            // Pick stops get their connected drop-stop ids before the list is stored on the tour.
            // The stop callback relies on these links when a pick stop ends.
            connectPickAndDropStops(stops);  	
            tour.setStops(stops);
            tour.setTasks(tourTasks);

            // Check for refueling/cleaning task disabling ...
            if (taskCleaning != null) {
            	// disableTourTask reads the tour's stops and tasks, so it must run after setStops
            	// and setTasks. Cleaning and refuelling pass false twice, so only another started
            	// task can block them.
            	disableTourTask(taskCleaning, tour, false, false);
            }
            if (taskFueling != null) {
            	disableTourTask(taskFueling, tour, false, false);
            }
            
            if (taskEnd != null) {
            	// The end task checks stops too: it stays disabled while any stop is not
            	// COMPLETED, ERRORS or DELETED, or while one is STARTED.
            	disableTourTask(taskEnd, tour, true, true);
            }

            tour.setShipments(new ArrayList<>());
            tour.setShowPlannedDateAndTime(true);
            // Earliest start is set to the current time minus 1,000,000 ms, roughly 16.7 minutes
            // ago.
            tour.setStartEarliest(new Date(System.currentTimeMillis() - 1000000L));
            
            disableTourStart(tour, listItems);
            
            return tour;
        } catch (Exception ex) {
            // Any exception anywhere in the render lands here, and the caller receives null.
            Trace.e(TAG, "Unexpected Exception", ex);
        }

        return null;
    }
    
    /**
     * Status handler used only by job type 20 stops. START sends ack "1", COMPLETE sends "15", and
     * REPORT_PROBLEM sends "16" with a document built from the problem checklist. After a
     * completed or cancelled pick stop whose job already recorded ack 6, it checks each connected
     * drop stop. A drop stop is cancelled with ack "2" and a system note when all its passengers
     * have a state-6 ack and the stop itself has no recorded acks.
     */
    protected StopStatusChangeCallback mStopStatusChangeCallbackGH = new StopStatusChangeCallback() {
        @Override
        public int onStatusChange(StopContext context, TourStop.Action action, TransactionManager transactionMgr, IAppEventSender appEventSender) {
            String jobId = String.valueOf(context.jobID);
            if (action == TourStop.Action.START) {
                sendAllMissingAcks(jobId, "1", null, TourStop.State.STARTED.name());
            } else if (action == TourStop.Action.COMPLETE || action == TourStop.Action.REPORT_PROBLEM) {
                if (action == TourStop.Action.COMPLETE) {
                    sendAllMissingAcks(jobId, "15", null, TourStop.State.COMPLETED.name());
                } else {
                    ArrayList<ChecklistItem> problems = context.getProblemChecklist();
                    sendAllMissingAcks(jobId, "16", mAckDocumentFormatter.createAckDocument(0, problems, null, null), TourStop.State.ERRORS.name());
                }

                // check whether all drop stops connected with this pick stop are invalid (all drop entries must be invalid).
                TourStop stop = context.getStop();
                // Stop types are compared case-insensitively. For type 20 stops, any value other
                // than "Pick" was replaced by the unknown text when the stop was built, so only
                // pick stops enter this branch.
                if ("pick".equals(stop.getStopType().toLowerCase())) {
                	// requires check
                	Set<Integer> jobAckHist = mState.ackHistory.get(jobId);
                	// mState.ackHistory maps a job id string to the set of ack states already
                	// recorded for that job. The connected-stop check runs only when state 6 is in
                	// that set.
                	if (jobAckHist != null && jobAckHist.contains(6)) {
                        List<String> connectedIds = null;
                        if (stop != null) {
                        	connectedIds = stop.getConnectedStopIdList();
                        }
                		if (connectedIds != null && connectedIds.size() > 0) {
                			// Collect acknowledgements for all connected stops ...
                			FvDataList tourview = QueryUtilities.queryTourView(transactionMgr, Integer.valueOf(context.tourID), getTourViewName(context.tourID));
                			FvDataList ackHistory = null;
                			try {
                				ackHistory = tourview.findItemOrThrow("ViewBindings/History/AckHistory", FvDataList.class);
                			} catch (Exception ex) {
                				ackHistory = new FvDataList("Empty");
                			}

                			for (String connectedId : connectedIds) {
                        		StopContext connectedContext = mState.stopContexts.get(connectedId);
                        		TourStop connectedStop = null;
                        		if (connectedContext != null) {
                        			connectedStop = connectedContext.getStop();
                        		}
                        		// When no context is registered for a connected id, connectedStop
                        		// stays null. areAllDropsInvalid then returns false and nothing is
                        		// sent.
                        		if (areAllDropsInvalid(connectedStop, ackHistory)) {
                                	Set<Integer> connectedAckHist = mState.ackHistory.get(connectedId);
                            		// Drop stops that already have any recorded ack are left
                            		// alone; only untouched ones are cancelled automatically.
                            		if (connectedAckHist == null || connectedAckHist.size() == 0) {
	                        			// Cancel stop ...
                                        sendAllMissingAcks(connectedId, "2", null, TourStop.State.ERRORS.name());
	                        			// inform the driver with a SysNote
                                        addStopAutoRejectedSysNote(appEventSender, connectedStop.getItemNo());
                            		}
                        		}
                			}
                		}
                	}
                }
            }

            // The handler's result is the tour id parsed from the context.
            return Integer.valueOf(context.tourID);
        }
    };   
    
    /**
     * Builds the refuelling tour task and registers its context under the task id. The state comes
     * from the tour ack entry: with ack "10" present it is COMPLETED, even when "9" is missing;
     * with only "9" it is STARTED; otherwise it is OPEN. The title follows the same three-way
     * choice. The sort order 128 given here is replaced by createTour.
     */
    private Task createTaskRefueling(long tourID, FvDataList ackEntry) {
        TaskContext context = new TaskContext(mState, "Refuelling", tourID, new TaskStatusChangeCallback() {
            @Override
            public int onStatusChange(TaskContext context, int newStatus) {
                // Only STARTED and COMPLETED send acks, using the context's started or completed
                // ack value and no state name. Other statuses send nothing.
                switch (newStatus) {
                case Task.State.STARTED:
                    sendAllMissingAcks(String.valueOf(context.jobID), String.valueOf(context.ackStarted), context.createAckDocument(newStatus), null);
                    break;
                case Task.State.COMPLETED:
                    sendAllMissingAcks(String.valueOf(context.jobID), String.valueOf(context.ackCompleted), context.createAckDocument(newStatus), null);
                    break;

                }

                return (int)context.jobID;
            }
        }, 9, 10, 0, 0, mAckDocumentFormatter);
        context.isTourTask = true;
        mState.taskContexts.put(context.getTaskId(), context);

        boolean isStarted = containsAck(ackEntry, "9");
        boolean isCompleted = containsAck(ackEntry, "10");
        int taskState = isCompleted ? Task.State.COMPLETED : (isStarted ? Task.State.STARTED : Task.State.OPEN);

        String taskTitle = isCompleted ? "Tanken erledigt" : (isStarted ? "Tanken Ende" : "Tanken Start");
        Task task = context.createTask(128, Task.Mode.CONFIRM_START_AND_COMPLETE, taskState, taskTitle, "", "");
        task.setCompulsory(false);
        task.setNote("");
        task.setSuppressProblems(true);
        task.setType(8);
        return task;
    }
    
    /**
     * Same scheme as the refuelling task, with acks "7" for started and "8" for completed, its own
     * titles and task type 9.
     */
    private Task createTaskCleaning(long tourID, FvDataList ackEntry) {
        TaskContext context = new TaskContext(mState, "Cleaning", tourID, new TaskStatusChangeCallback() {
            @Override
            public int onStatusChange(TaskContext context, int newStatus) {
                switch (newStatus) {
                case Task.State.STARTED:
                    sendAllMissingAcks(String.valueOf(context.jobID), String.valueOf(context.ackStarted), context.createAckDocument(newStatus), null);
                    break;
                case Task.State.COMPLETED:
                    sendAllMissingAcks(String.valueOf(context.jobID), String.valueOf(context.ackCompleted), context.createAckDocument(newStatus), null);
                    break;

                }

                return (int)context.jobID;
            }
        }, 7, 8, 0, 0, mAckDocumentFormatter);
        context.isTourTask = true;
        mState.taskContexts.put(context.getTaskId(), context);

        boolean isStarted = containsAck(ackEntry, "7");
        boolean isCompleted = containsAck(ackEntry, "8");
        int taskState = isCompleted ? Task.State.COMPLETED : (isStarted ? Task.State.STARTED : Task.State.OPEN);

        String taskTitle = isCompleted ? "Reining erledigt" : (isStarted ? "Reinigung Ende" : "Reinigung Start");
        Task task = context.createTask(128, Task.Mode.CONFIRM_START_AND_COMPLETE, taskState, taskTitle, "", "");
        task.setCompulsory(false);
        task.setNote("");
        task.setSuppressProblems(true);
        task.setType(9);
        return task;
    }

    /**
     * Returns true when any list child of the entry's SubItems has an ackState equal to the given
     * text. A null entry, a missing SubItems list or no match all give false. A child with no
     * ackState reads as "n/a" and never matches a numeric state.
     */
    private boolean containsAck(FvDataList ackEntry, String ackState) {
        if (ackEntry != null) {
            FvDataList ackEntries = ackEntry.getItem("SubItems", FvDataList.class);
            if (ackEntries != null) {
                Iterator<IFvData> iter = ackEntries.iterator();
                while (iter.hasNext()) {
                    IFvData data = iter.next();
                    if (data instanceof FvDataList) {
                        String itemAckState = ((FvDataList)data).getValueAsString("ackState", "n/a");
                        if (itemAckState.equals(ackState)) return true;
                    }
                }
            }
        }
        
        return false;
    }

	@Override
	public String getTourViewName(String jobId) {
		// "-1" addresses the jobs view. Every other id maps to the single tour view name.
		switch(jobId) {
		case "-1":
    		return "JobModel_GH"; 
        default:
    		return "TourModel_GH"; 
		}
	}
    
    /**
     * Builds a partial job container for jobID. UniqueID and OrderID both take the job id, ItemNo
     * and AuftragNr1 both come from field "164", and the full doc is copied into Doc.
     */
    @Override
    public FvDataList getJobContainerTourStop(FvDataList ctxDoc, long jobID, FvDataList doc) {
    	
        // Missing document fields become empty strings instead of failing. "164" feeds both
        // AuftragNr1 and ItemNo, and "162" becomes RefItemNo.
        String refOrderId = doc.getValueAsString("162", "");
        String orderId = doc.getValueAsString("164", "");

    	return new FvDataList.Builder("JobContainer")
    			.insertList(new FvDataList.Builder("Catalog")
    					.insertList(new FvDataList.Builder("CatalogItem")
    							.insertString("UniqueID", String.valueOf(jobID))
    							.insertString("AuftragNr1", orderId)
    							.insertString("Type", "Job_Partial")
    							.insertString("UpdateCheck", "KeepOrderId")
    							.insertLong("Version", 1L)) ) 
    			.insertList(new FvDataList.Builder("Items")
    					.insertList(new FvDataList.Builder("JobItem")
    							.insertString("UniqueID", String.valueOf(jobID))
    							.insertString("JobtypID", doc.getValueAsString("27_44", ""))
    							.insertString("ClassID", "2")
    							.insertString("OrderID", String.valueOf(jobID))
    							.insertString("ItemNo", doc.getValueAsString("164", ""))
    							.insertString("SeqNo", doc.getValueAsString("160", ""))
    							.insertString("RefItemNo", refOrderId	)
    							.insertString("RefClassID", "1")
    							.insertString("AckUri", "fleetdev://")
    							.insertList(new FvDataList("DocContext").insertItem(ctxDoc.getItem("OrderId")).insertItem(ctxDoc.getItem("ApplId")).insertItem(ctxDoc.getItem("GATSCtx")) )
    							.insertList(new FvDataList("Doc").insertAll(doc))

    							)).toFvList();
    }
    
    /**
     * Dispatches on the job type. Types 20 and 34 are built here; every other type goes to the
     * parent builder, which receives no ack history.
     */
    protected TourStop createTourStopForJobtyp(int jobtyp, int sortOrder, FvDataList item, FvDataList ackEntry, String tourID, FvDataList ackHistory) throws FvDataException {
    	switch (jobtyp) {
    	case 20:
    		return createTourStopForJobtyp20(sortOrder, item, ackEntry, tourID);
    	case 34:
    		return createTourStopForJobtyp34(sortOrder, item, ackEntry, tourID, ackHistory);
    	default:
    		return super.createTourStopForJobtyp(jobtyp, sortOrder, item, ackEntry, tourID);
    	}
    }
    
    /**
     * Always returns a new empty list, whatever the arguments, so no intermediate ack states are
     * reported as missing.
     */
    @Override
    protected List<Integer> getMissingAcksToSend(int lastAckTxId, Integer ackState, Set<Integer> ackEntry) {
    	return new ArrayList<Integer>(); 
    }

    /**
     * A fresh list on each call, so no two stops share one checklist.
     */
    private ArrayList<ChecklistItem> createEmptyCheckList() {
        return new ArrayList<ChecklistItem>();
    }

    /**
     * Builds a type 20 stop. The item must contain tpStateID: getItemOrThrow throws
     * FvDataException otherwise, and createTour then logs and skips the stop. Tasks are created
     * with the raw type before the type is normalised. The stop uses mStopStatusChangeCallbackGH,
     * which runs the pick and drop cancellation logic.
     */
    private TourStop createTourStopForJobtyp20(int sortOrder, FvDataList item, FvDataList ackEntry, String tourID) throws FvDataException {
        String stopID = item.getFeature();
        String stateID = item.getItemOrThrow("tpStateID").getValue();
        String stateTxt = item.getValueAsString("tpAppState", TourStop.State.OPEN.name());

        getAcksThatAreAlreadySent(ackEntry);
        ArrayList<Task> tasks = new ArrayList<Task>();

        // Actions
        String typ = item.findValueAsString("DocTp/27_33", "n/a");
        // A null ack history turns off the cancellation check for these tasks. The task wording
        // follows the raw type value.
        insertTasksForShipments(stopID, 1, tasks, item, ackEntry, typ, null);
        
        // Stop name is the planned time plus lead time; it serves as both the item number and the
        // text of later system notes.
        String stopName = createStopName(item, "DocTp", "tpItemNo");
        String stopItemNo = stopName;
        String stopTitle = item.findValueAsString("DocTp/165", "n/a");
        String stopStreet = item.findValueAsString("DocTp/166", "n/a");
        String stopZipCode = item.findValueAsString("DocTp/169", "n/a");
        String stopCity = item.findValueAsString("DocTp/27_38", "n/a");
        String stopCountry = mapCountry(item.findValueAsString("DocTp/168", "n/a"));
        String stopDrivertimeText = item.findValueAsString("DocTp/27_36", "");
        
        String note = renderNote(item);
        
        String unknownTxt = mContext.getString(R.string.unknown);
        // Any type other than exact "Pick", including "pick" or "Drop", is shown as the localised
        // unknown text. The stop type and state text use this value, so such stops are never
        // treated as drop stops when stops are linked.
        if (StringUtils.isEmpty(typ) || !typ.equals("Pick")) {
        	typ = unknownTxt;
        }

        String htmlNote = "<big><font color=\"#79bbc8\">" + typ + "</font>" + (StringUtils.isEmpty(stopDrivertimeText) ? "" : "<br>" + stopDrivertimeText);

  	    String additionalStopInfo = note;
    	if (!TextUtils.isEmpty(additionalStopInfo)) {
	 	   // The note is HTML-encoded before insertion, and its line breaks become <br> tags.
	 	   htmlNote += "<br><br><font color=\"#79bbc8\">" + mContext.getString(R.string.tourstop_info_label) + "</font></big><br>" + 
	 			   TextUtils.htmlEncode(additionalStopInfo).replace("\n", "<br>");
    	}

        // Index 0 of the result is the latitude and index 1 the longitude.
        Double[] latLng = parseLatLonFromTokens(item, "DocTp/185", "DocTp/183");
        
        StopContext stopContext = new StopContext(mState, Long.valueOf(stopID), tourID, 20, mStopStatusChangeCallbackGH, stopItemNo);
        stopContext.setProblemCheckList(createEmptyCheckList());
        // Registered under the stop id. The stop callback looks up connected drop stops through
        // this map.
        mState.stopContexts.put(stopID, stopContext);

        TourStop stop = new TourStop();
        stop.setUniqueId(stopID);
        stop.setStopType(typ);
        stop.setItemNo(stopItemNo);
        stop.setName(stopTitle);
        stop.setStreet(stopStreet);
        stop.setPostcode(stopZipCode);
        stop.setCity(stopCity);
        stop.setCountry(stopCountry);
        stop.setLat(latLng[0]);
        stop.setLng(latLng[1]);
        stop.setPhoneNumbers(new ArrayList<String>());
        stop.setArrivalPlanned(null);
        stop.setDeparturePlanned(null);
        stop.setArrivalEta(null);
        stop.setDepartureEta(null);
        stop.setNote(note);
        stop.setNoteHtml(htmlNote);
        stop.setTasks(tasks);
        stop.setSortOrder(sortOrder);
        // OPEN is passed as the fallback state when tpAppState is missing or not recognised.
        stop.setState(tourStopStateFromString(stateTxt, TourStop.State.OPEN));
        stop.setStateText(jobStateToText(stateID, typ));
        stop.setProblemChecklist(stopContext.getProblemChecklist());
        // The problem button is hidden on these stops.
        stop.problemButtonVisible = false;

        // Gives the context a reference to the stop, so the status handler can read its type, item
        // number and connected stops.
        stopContext.setStop(stop);

        return stop;
    }

    /**
     * Builds a type 34 stop. Only stops whose type is "drop", ignoring case, get tasks. These are
     * the per-passenger tasks, with the cancellation check against the full ack history, followed
     * by the combined task. The type text is kept unchanged, and the stop uses the parent's
     * mStopStatusChangeCallback.
     */
    private TourStop createTourStopForJobtyp34(int sortOrder, FvDataList item, FvDataList ackEntry, String tourID, FvDataList ackHistory) throws FvDataException {
        String stopID = item.getFeature();
        String stateID = item.getItemOrThrow("tpStateID").getValue();
        String stateTxt = item.getValueAsString("tpAppState", TourStop.State.OPEN.name());

        getAcksThatAreAlreadySent(ackEntry);
        ArrayList<Task> tasks = new ArrayList<Task>();

        // Actions
        String typ = item.findValueAsString("DocTp/27_33", "n/a");

        if ("drop".equals(typ.toLowerCase())) {
        	// creates drop tasks as before ...
        	insertTasksForShipments(stopID, 1, tasks, item, ackEntry, typ, ackHistory);
        	// AND additionally inserts one task for all open drops
	        insertOneTaskForAllOpenShipments(stopID, 1, tasks, item, ackEntry, typ, ackHistory);
        }
        
        String stopName = createStopName(item, "DocTp", "tpItemNo");
        String stopItemNo = stopName;
        String stopTitle = item.findValueAsString("DocTp/165", "n/a");
        String stopStreet = item.findValueAsString("DocTp/166", "n/a");
        String stopZipCode = item.findValueAsString("DocTp/169", "n/a");
        String stopCity = item.findValueAsString("DocTp/27_38", "n/a");
        String stopCountry = mapCountry(item.findValueAsString("DocTp/168", "n/a"));
        String stopDrivertimeText = item.findValueAsString("DocTp/27_36", "");
        
        String note = renderNote(item);
        
        String htmlNote = "<big><font color=\"#79bbc8\">" + typ + "</font>" + (StringUtils.isEmpty(stopDrivertimeText) ? "" : "<br>" + stopDrivertimeText);

  	    String additionalStopInfo = note;
    	if (!TextUtils.isEmpty(additionalStopInfo)) {
	 	   htmlNote += "<br><br><font color=\"#79bbc8\">" + mContext.getString(R.string.tourstop_info_label) + "</font></big><br>" + 
	 			   TextUtils.htmlEncode(additionalStopInfo).replace("\n", "<br>");
    	}

        Double[] latLng = parseLatLonFromTokens(item, "DocTp/185", "DocTp/183");
        
        StopContext stopContext = new StopContext(mState, Long.valueOf(stopID), tourID, 34, mStopStatusChangeCallback, stopItemNo);
        stopContext.setProblemCheckList(createEmptyCheckList());
        mState.stopContexts.put(stopID, stopContext);

        TourStop stop = new TourStop();
        stop.setUniqueId(stopID);
        stop.setStopType(typ);
        stop.setItemNo(stopItemNo);
        stop.setName(stopTitle);
        stop.setStreet(stopStreet);
        stop.setPostcode(stopZipCode);
        stop.setCity(stopCity);
        stop.setCountry(stopCountry);
        stop.setLat(latLng[0]);
        stop.setLng(latLng[1]);
        stop.setPhoneNumbers(new ArrayList<String>());
        stop.setArrivalPlanned(null);
        stop.setDeparturePlanned(null);
        stop.setArrivalEta(null);
        stop.setDepartureEta(null);
        stop.setNote(note);
        stop.setNoteHtml(htmlNote);
        stop.setTasks(tasks);
        stop.setSortOrder(sortOrder);
        stop.setState(tourStopStateFromString(stateTxt, TourStop.State.OPEN));
        stop.setStateText(jobStateToText(stateID, typ));
        stop.setProblemChecklist(stopContext.getProblemChecklist());
        stop.problemButtonVisible = false;

        stopContext.setStop(stop);

        return stop;
    }
    
    private String renderNote(FvDataList item) {
        // Splits the note at '#', trims each part, drops empty parts and joins the rest with
        // newlines. For example, " A # #B " becomes "A\nB".
        String note = item.findValueAsString("DocTp/182", "");

        List<String> lines = StringUtils.splitAtChar(note, '#', 0);
        ListIterator<String> iter = lines.listIterator();
        while(iter.hasNext()) {
        	String line = iter.next().trim();
        	if (TextUtils.isEmpty(line)) {
        		// ListIterator.remove and set edit the list in place during iteration, which a
        		// plain for-each loop would not allow.
        		iter.remove();
        	} else {
        		iter.set(line);
        	}
        }
        
        return TextUtils.join("\n", lines);
    }

    /**
     * Null, "", "n/a", "d", "de" and "deutschland", in any case, map to "DE". Any other value is
     * returned exactly as given, so "at" stays lowercase.
     */
    private String mapCountry(String country) {
    	if (country == null) {
    		return "DE";
    	}
    	switch(country.toLowerCase()) {
    	case "":
    	case "n/a":
    	case "d":
    	case "de":
    	case "deutschland":
    		return "DE";
    	default:
    		return country;
    	}
    }

	@Override
	public int getArrivedButtonTxtStringResource(int jobTypId) {
		// The same resource for every job type; the id is ignored.
		return R.string.job_arrived;
	}

	@Override
	public int getProblemButtonTxtStringResource(int jobTypId) {
		return R.string.tourstop_cancel_button;
	}

	@Override
	protected String jobStateToText(String ackState) {
		// Passes an empty type, so states "5" and "6" yield an empty text through this overload.
		return jobStateToText(ackState, "");
	}
	
    /**
     * "1" gives the arrived text, "5" and "6" the stop type itself, "2" and "16" the cancelled
     * text, "15" done and "0" new; any other value is returned unchanged. ackState must not be
     * null, because a switch on a null String throws NullPointerException.
     */
    protected String jobStateToText(String ackState, String typ) {
        String tmp;
        switch(ackState) {
        case "1":
        	tmp = mContext.getString(R.string.job_arrived);
        	break;
        case "5":
        	tmp = typ;
        	break;
        case "6":
        	tmp = typ;
        	break;
        case "2":
        	tmp = mContext.getString(R.string.tourstops_label_state_cancelled);
        	break;
        case "16":
        	tmp = mContext.getString(R.string.tourstops_label_state_cancelled);
        	break;
        case "15":
        	tmp = mContext.getString(R.string.done);
        	break;
        case "0":
        	tmp = mContext.getString(R.string.tourstops_label_state_new);
        	break;
        default:
        	tmp = ackState;
        	break;
        }
        return tmp;
    }

    @Override
    public String createTourName(FvDataList tour, String docTag, String idTag) {
    	// A null tour gives a null name. A null tag falls back to "ItemNo" for the number and
    	// "Doc" for the title path.
    	if (tour == null) {
    		return null;
    	}
        String number = tour.findValueAsString(idTag == null ? "ItemNo" : idTag, "");
        String title = tour.findValueAsString((docTag == null ? "Doc" : docTag) + "/188", "");
        
    	return createTourNameInternal(number, title);
    }

    /**
     * The title wins when it is not empty. Otherwise the number is used after
     * cutPrefixFromJobNumber. With both empty the result is "".
     */
    public static String createTourNameInternal(String number, String title) {
        if (!TextUtils.isEmpty(title)) {
            return title;
        }
        if (!TextUtils.isEmpty(number)) {
            return RendererUtils.cutPrefixFromJobNumber(number);
        }
        return "";
    }
    
    @Override
    public String createStopName(FvDataList item, String docTag, String idTag) {
    	// A null item gives a null name. A null document tag falls back to "Doc".
    	if (item == null) {
    		return null;
    	}
        String planTime = item.findValueAsString((docTag == null ? "Doc" : docTag) + "/190", "");
        // A 19-character "190" value with lead time "+5" yields "HH:mm +5". An empty lead time
        // leaves a trailing space, and any other length of "190" returns the lead time alone.
        String leadTime = item.findValueAsString((docTag == null ? "Doc" : docTag) + "/27_36", "");
        
        // a full machine readable date time has 19 characters; use its time part (HH:mm)
    	return planTime.length() == 19 ? planTime.substring(11, 16) + " " + leadTime : leadTime;
    }
    
    /**
     * Searches the whole ack history, across all jobs and not just one stop, for an ack with the
     * given state. It returns true when that ack's "DocAck/170" equals the passenger id or lists
     * it in a comma list. Comma parts are not trimmed, so "a, b" never matches "b". An empty id or
     * a null history gives false.
     */
    private boolean check4FahrgastIdStorno(String fahrgastId, FvDataList ackHistory, int ackState) {
    	if (ackHistory != null && !StringUtils.isEmpty(fahrgastId)) {
            try {
	        	int count = ackHistory.getNumItems();
	            for (int i = 0; i < count; i++) {
	            	FvDataList jobEntry = (FvDataList)ackHistory.getItemAt(i);
	            	if (jobEntry == null) continue;
	                FvDataList subItems = jobEntry.getItemOrThrow("SubItems", FvDataList.class);
	        		Iterator<IFvData> iter = subItems.iterator();
	        		while (iter.hasNext()) {
	        			FvDataList ackEntry = (FvDataList)iter.next();
	                	// A malformed entry throws and ends the whole search with false, even when
	                	// a later entry would have matched.
	                	String entryAckState = ackEntry.findItemOrThrow("ackState", FvDataString.class).mValue;
	                	if (entryAckState.equals(String.valueOf(ackState))) {
		                	String fahrgastTxt = ackEntry.findValueAsString("DocAck/170", null);
		                	if (fahrgastTxt != null) {
		                		if (fahrgastTxt.equals(fahrgastId)) {
		                			return true;
		                		} else if (fahrgastTxt.contains(",")) {
		                			// manymany-entry
		                			String[] fahrgastIds = fahrgastTxt.split(",");
		                			if (fahrgastIds.length > 0) {
			                			for (String checkId : fahrgastIds) {
			                				if (checkId.equals(fahrgastId)) {
					                			return true;
			                				}
			                			}
		                			}
		                		}
		                	}
	                	}
	        		}
	            }
            } catch (Exception ex) {
            	// malformed history entries count as not cancelled
            }
    	}
    	return false;
    }
    
    /**
     * Appends one CONFIRM_COMPLETE task per shipment list entry. Each task's ref id is the
     * passenger id from "DocShip/179", "n/a" when missing. Pick and drop stops are linked through
     * this id. All tasks share the given sort order, so their relative order is the shipment
     * order.
     */
    private void insertTasksForShipments(String stopID, int sortOrder, ArrayList<Task> tasks, FvDataList item, FvDataList ackEntry, String typ, FvDataList ackHistory) {
    	ArrayList<Task> shipmentTasks = new ArrayList<Task>();

    	FvDataList shipments = item.getItem("SubItems", FvDataList.class);
    	
    	if (shipments != null) {
	    	Iterator<IFvData> iter = shipments.iterator();
	        while (iter.hasNext()) {
	            IFvData data = iter.next();
	            if (data instanceof FvDataList) {
	                FvDataList shipment = (FvDataList)data;
	                
		            String fahrgastId = shipment.findValueAsString("DocShip/179", "n/a");
		            String title = shipment.findValueAsString("DocShip/188", "n/a");
		            
		            String txt_von1 = shipment.findValueAsString("DocShip/27_5", "");
		            String txt_von2 = shipment.findValueAsString("DocShip/177", "");
		            String txt_bis1 = shipment.findValueAsString("DocShip/178", "");
		            String txt_bis2 = shipment.findValueAsString("DocShip/27_3", "");
		            String txt_kilo = shipment.findValueAsString("DocShip/27_4", "");
		            
		            // Null when only the header row would be present, so no passenger details
		            // panel appears.
		            ArrayList<ArrayList<String>> fahrgastDaten = createShipData(txt_von1, txt_von2, txt_bis1, txt_bis2, txt_kilo);
		            
		     		// Cancellation is checked only for drop tasks and only against state-6 acks.
		     		// It is skipped when the type is not drop or the ack history is null.
		     		boolean isStorno =  "drop".equals(typ.toLowerCase()) ? check4FahrgastIdStorno(fahrgastId, ackHistory, 6) : false;

		 		    // Pick/Drop sub tasks
		            String taskName = "shipment/" + typ.toLowerCase() + "/" + fahrgastId;
		            // The job id of the context is the stop id. The ack document carries only
		            // field "170" with the passenger id, and it is the same for every status. The
		            // history lookups read this field back as "DocAck/170".
		            TaskContext taskContext = new TaskContext(mState, taskName, Long.valueOf(stopID), mTaskStatusChangeCallback, 0, 5, 0, 6, new AckDocumentFormatter() {
		                @Override
		                public FvDataList createAckDocument(int newStatus, ArrayList<ChecklistItem> checklist1,
		                        ArrayList<ChecklistItem> checklist2, ArrayList<ChecklistItem> checklist3) {
		                	FvDataList doc = new FvDataList("Doc");
		                	doc.insertItem(new FvDataString("170", fahrgastId));
		                	return doc;
		                }
		            });
		            taskContext.setProblemCheckList(null);

		            boolean isPick = "pick".equals(typ.toLowerCase());
		            
		            // Reads this stop's ack entry, not the whole history. An ack with state 5
		            // marks the passenger COMPLETED and one with state 6 marks
		            // COMPLETED_WITH_ERRORS.
		            int taskState = getAuftragTaskState(ackEntry, fahrgastId, 5, 6);

		            String passiveText = null;
		            // A cancellation found in the history overrides any state from the stop's own
		            // acks and forces COMPLETED_WITH_ERRORS with the not-picked text.
		            if (isStorno) {
		            	passiveText = mContext.getResources().getString(R.string.job_gh_notpicked_passenger);
		            	taskState = Task.State.COMPLETED_WITH_ERRORS;
		            } else if (taskState == Task.State.COMPLETED) {
		            	passiveText =  mContext.getResources().getString(isPick ?  R.string.job_gh_picked_passenger : R.string.job_gh_droped_passenger);
		            } else if (taskState == Task.State.COMPLETED_WITH_ERRORS) {
		            	passiveText =  mContext.getResources().getString(isPick ?  R.string.job_gh_notpicked_passenger : R.string.job_gh_notdroped_passenger);
		            } else {
		            	passiveText =  mContext.getResources().getString(isPick ?  R.string.job_gh_pick_passenger : R.string.job_gh_drop_passenger);
		            }
		            
		            Task task = taskContext.createTask(sortOrder, Task.Mode.CONFIRM_COMPLETE, taskState, title, passiveText, "");
		            task.setProblemText(mContext.getResources().getString(isPick ?  R.string.job_gh_notpick_passenger : R.string.job_gh_notdrop_passenger));
		            task.setRefId(fahrgastId);
		            task.setCompulsory(true);
		            task.setShipmentData(fahrgastDaten);
		            task.setPredecessors(null);
		            task.setCloseProblemsOnSubmit(false);
		            
		            task.setDoneButtonTxtStrRes(isPick ? R.string.gh_pick_done : R.string.gh_drop_done);
		            task.setProblemButtonTxtStrRes(isPick ? R.string.gh_pick_problem : R.string.gh_drop_problem);
		            task.setSubmitProblemButtonTxtStrRes(isPick ? R.string.gh_pick_problem_confirm : R.string.gh_drop_problem_confirm);
		            task.setDoneButtonImageRes(R.drawable.check_bold);
		            task.setProblemButtonImageRes(R.drawable.close_thick);

		            shipmentTasks.add(task);
		            
		            // Registered under the task id so the shared task callback can find this
		            // context and its per-passenger ack document.
		            mState.taskContexts.put(taskContext.getTaskId(), taskContext);
	            }
	        }
    	}
    	
    	tasks.addAll(shipmentTasks);
	}

    /**
     * The first row is always the localised header; each non-empty field then adds its own
     * one-item row in the given order. With only txt_von1 and txt_kilo set, the result has three
     * rows: the header, txt_von1 and txt_kilo.
     */
    private ArrayList<ArrayList<String>> createShipData(String txt_von1, String txt_von2, String txt_bis1, String txt_bis2, String txt_kilo) {
        ArrayList<ArrayList<String>> fahrgastDaten = new ArrayList<ArrayList<String>>();
        ArrayList<String> entry = new ArrayList<String>();
        entry.add(mContext.getResources().getString(R.string.gh_fahrgastinformationen));
        fahrgastDaten.add(entry);
        if (!StringUtils.isEmpty(txt_von1)) {
            entry = new ArrayList<String>();
            entry.add(txt_von1);
            fahrgastDaten.add(entry);
        }
        if (!StringUtils.isEmpty(txt_von2)) {
            entry = new ArrayList<String>();
            entry.add(txt_von2);
            fahrgastDaten.add(entry);
        }
        if (!StringUtils.isEmpty(txt_bis1)) {
            entry = new ArrayList<String>();
            entry.add(txt_bis1);
            fahrgastDaten.add(entry);
        }
        if (!StringUtils.isEmpty(txt_bis2)) {
            entry = new ArrayList<String>();
            entry.add(txt_bis2);
            fahrgastDaten.add(entry);
        }
        if (!StringUtils.isEmpty(txt_kilo)) {
            entry = new ArrayList<String>();
            entry.add(txt_kilo);
            fahrgastDaten.add(entry);
        }
        if (fahrgastDaten.size() <= 1) {
        	// only show shipment info if it is valid
        	// => (at least one entry besides the header is necessary)
        	fahrgastDaten = null;
        }
		return fahrgastDaten;
	}
    
    /**
     * Walks the SubItems of one ack entry, using only acks whose state equals completeStateId or
     * errorStateId. The first ack naming the passenger, directly or in a comma list, decides the
     * result, so its position matters. With 5 and 6 and an ack {ackState "6", DocAck/170 "a,b"},
     * passenger "b" gets COMPLETED_WITH_ERRORS. A null entry, no match or any read failure gives
     * OPEN; the failure is also logged.
     */
    private int getAuftragTaskState(FvDataList ackHistory, String fahrgastId, int completeStateId, int errorStateId) {
    	int taskState = Task.State.OPEN;
    	if (ackHistory != null) {
            try {
	            FvDataList entries = ackHistory.getItemOrThrow("SubItems", FvDataList.class);
	        	Iterator<IFvData> iter = entries.iterator();
	    		while (iter.hasNext()) {
	    			FvDataList ackEntry = (FvDataList)iter.next();
	            	
	            	String entryAckState = ackEntry.findItemOrThrow("ackState", FvDataString.class).mValue;
	            	if (!entryAckState.equals(String.valueOf(completeStateId)) && !entryAckState.equals(String.valueOf(errorStateId))) {
	            		continue;
	            	}
	            	// Only relevant acks must carry DocAck/170; on any of them a missing field
	            	// throws and the whole lookup falls back to OPEN.
	            	String fahrgastTxt = ackEntry.findItemOrThrow("DocAck/170", FvDataString.class).mValue;
	            	if (fahrgastTxt.equals(fahrgastId)) {
	        			return entryAckState.equals(String.valueOf(completeStateId)) ? Task.State.COMPLETED : Task.State.COMPLETED_WITH_ERRORS; 
	            	} else if (fahrgastTxt.contains(",")) {
	            		// manymany-entry
	            		String[] fahrgastIds = fahrgastTxt.split(",");
	            		if (fahrgastIds.length > 0) {
		        			for (String checkId : fahrgastIds) {
		        				if (checkId.equals(fahrgastId)) {
		                			return entryAckState.equals(String.valueOf(completeStateId)) ? Task.State.COMPLETED : Task.State.COMPLETED_WITH_ERRORS; 
		        				}
		        			}
	            		}
	            	}
	    		}
	    		return taskState;
            } catch (Exception ex) {
            	Trace.e(TAG, "getAuftragTaskState failed", ex);
            }
    	}
    	return Task.State.OPEN;
    }

    /**
     * Collects the passengers whose state from the stop's ack entry equals 1 and who are not
     * cancelled in the full history. It adds a single combined task only when there are two or
     * more of them. The task has no ref id, so stop linking and areAllDropsInvalid skip it.
     */
    private void insertOneTaskForAllOpenShipments(final String stopID, int sortOrder, ArrayList<Task> tasks, FvDataList item, FvDataList ackEntry, String typ, FvDataList ackHistory) {
        ArrayList<String> shipmentIDs = new ArrayList<String>();
        ArrayList<String> shipmentTitles= new ArrayList<String>();

    	FvDataList shipments = item.getItem("SubItems", FvDataList.class);

    	if (shipments != null) {
    		Iterator<IFvData> iter = shipments.iterator();
        	while (iter.hasNext()) {
            	IFvData data = iter.next();
            	if (data instanceof FvDataList) {
                	FvDataList shipment = (FvDataList)data;
	
                	String title = shipment.findValueAsString("DocShip/188", "n/a");
	            	final String fahrgastId = shipment.findValueAsString("DocShip/179", "n/a");
	            	
	            	// Passengers with a state-5 or state-6 ack on this stop are left out, so the
	            	// combined task covers only those not yet handled.
	            	if (getAuftragTaskState(ackEntry, fahrgastId, 5, 6) == 1) {
	        			if (!check4FahrgastIdStorno(fahrgastId, ackHistory, 6)) {
	        				shipmentIDs.add(fahrgastId);
	        				shipmentTitles.add(title);
	        			}
	            	}
            	}
        	}
    	}    	

        if (shipmentIDs.size() > 1) {
            String tmp = mContext.getResources().getString(R.string.job_gh_todo_passengers);
            // The ack document joins all collected passenger ids with commas when it is built; for
            // example a, b and c give "a,b,c". The comma branches of the history lookups split
            // this form, so one completion marks every listed passenger.
            TaskContext taskContext = new TaskContext(mState, "shipment/allOpen", Long.valueOf(stopID), mTaskStatusChangeCallback, 0, 5, 0, 6, new AckDocumentFormatter() {
                @Override
                public FvDataList createAckDocument(int newStatus, ArrayList<ChecklistItem> checklist1,
                        ArrayList<ChecklistItem> checklist2, ArrayList<ChecklistItem> checklist3) {
                	FvDataList doc = new FvDataList("Doc");

            		String tmpFahrgastIDs = null;
            		// construct many-many entry
                	for (int i = 0; i < shipmentIDs.size(); ++i) {
                		String fahrgastId = shipmentIDs.get(i);
                		if (tmpFahrgastIDs == null) {
                			tmpFahrgastIDs = fahrgastId;
                		} else {
                			tmpFahrgastIDs += ("," + fahrgastId);
                		}
                	}
                	doc.insertItem(new FvDataString("170", tmpFahrgastIDs));
                	        	
                	return doc;
                }
            });
            taskContext.setProblemCheckList(null);
            // Always OPEN at render time. Once its ack is stored, the passengers no longer count
            // as open and the task is not rebuilt.
            int taskState = Task.State.OPEN;
            Task task = taskContext.createTask(sortOrder, Task.Mode.CONFIRM_COMPLETE, taskState, tmp, "", "");
            task.setRefId(null);
            boolean isPick = "pick".equals(typ.toLowerCase());
            task.setNote(mContext.getResources().getString(isPick ?  R.string.job_gh_pick_all_passengers : R.string.job_gh_drop_all_passengers));
            task.setProblemText(mContext.getResources().getString(isPick ?  R.string.job_gh_notpick_all_passengers : R.string.job_gh_notdrop_all_passengers));
            task.setShipmentData(null);
            task.setPredecessors(null);
            task.setCompulsory(true);
            task.setSuppressProblems(true);
            task.setDoneButtonTxtStrRes(isPick ? R.string.gh_pick_done : R.string.gh_drop_done);
            task.setDoneButtonImageRes(R.drawable.check_bold);

            mState.taskContexts.put(taskContext.getTaskId(), taskContext);

            tasks.add(task);

        }
	
    }
    
    /**
     * Returns the first stop, in list order, whose type is "drop" and which has a task whose ref
     * id equals the passenger id. A passenger on several drop stops therefore links to the first
     * one only. A null list or an empty id gives null.
     */
    private TourStop findDropStopWithFahgastId(ArrayList<TourStop> stops, String fahrgastId) {
    	if (stops != null && !StringUtils.isEmpty(fahrgastId)) {
    		for (TourStop stop : stops) {
    			if (stop != null) {
        			if ("drop".equals(stop.getStopType().toLowerCase())) {
        				ArrayList<Task> tasks = stop.getTasks();
        				if (tasks != null) {
        					for (Task task : tasks) {
        						if (task != null) {
        							if (fahrgastId.equals(task.getRefId())) {
        								return stop;
        							}
        						}
        					}
        				}
        			}
    			}
    		}
    	}
    	return null;
    }

    /**
     * Every pick stop gets a list of the distinct drop-stop ids that share at least one passenger
     * id with its tasks; the list may be empty. Every other stop gets null. getStopType must not
     * return null for any stop in the list.
     */
    private void connectPickAndDropStops(ArrayList<TourStop> stops) {
    	if (stops != null) {
    		for (TourStop stop : stops) {
    			if (stop != null) {
        			String stopType = stop.getStopType().toLowerCase();
        			ArrayList<String> connectedStops = null;
        			if ("pick".equals(stopType)) {
        				connectedStops = new ArrayList<String>();
        				// search all drop stops with FahgastId ...
        				ArrayList<Task> tasks = stop.getTasks();
        				if (tasks != null) {
        					for (Task task : tasks) {
        						if (task != null) {
        							TourStop checkStop = findDropStopWithFahgastId(stops, task.getRefId());
        							// verify that we have a valid drop stop ...
        							if (checkStop != null) {
        								// check if drop stop is already inserted ...
        								if (!connectedStops.contains(checkStop.getUniqueId())) {
        									connectedStops.add(checkStop.getUniqueId());
        								}
        							}
        						}
        					}
        				}
        			}
        			stop.setConnectedStopIdList(connectedStops);
    			}
    		}
    	}
    }
    
    /**
     * Returns true when every task with a ref id has a state-6 cancellation anywhere in the
     * history. Tasks without a ref id, such as the combined task, are ignored. A stop whose tasks
     * all lack ref ids, or whose task list is empty, counts as all invalid. A null stop or a null
     * task list gives false.
     */
    private boolean areAllDropsInvalid(TourStop checkStop, FvDataList ackHistory) {
    	if (checkStop != null) {
    		ArrayList<Task> taskList = checkStop.getTasks();
			if (taskList != null) {
				Iterator<Task> iter = taskList.iterator();
				while (iter.hasNext()) {
					Task task = iter.next();
					// verify if ALL ReferenceID entries from all drop stops are already invalid (STORNO) ...
					if (task.getRefId() != null) {
						if (!check4FahrgastIdStorno(task.getRefId(), ackHistory, 6)) {
							return false;
						}
					}
				}
				return true;
			}
    	}

    	return false;
    }
    
    private void addStopAutoRejectedSysNote(IAppEventSender appEventSender, String itemNo) {
        if (appEventSender != null) {
            // The message is the cancelled text, a space, the stop item number, a newline and the
            // auto-cancel text.
            String message = mContext.getResources().getString(R.string.sysnote_msg_stop_cancelled) + " " + itemNo + "\n" + mContext.getResources().getString(R.string.job_gh_autocancel_nonepicked);

            FvDataList appEventData =
                    new FvDataList.Builder("List")
                    .insertList(new FvDataList.Builder("message")
	                	.insertString("Type", "1")
	                    .insertString("Level", "critical")
	                    .insertString("Title", mContext.getResources().getString(R.string.sysnote_type_orders))
	                    .insertString("Content", message)
	                    .insertString("EventTime", Long.toString(new Date().getTime()))).toFvList();
            
            // Published on the "SysNotifications" channel as a critical message, with the current
            // time in milliseconds as text. When no sender is given, nothing is sent.
            appEventSender.sendPublicAppEventMessage("SysNotifications", "Received", "REQ", appEventData);
        }
    }
    
    /**
     * Finished tasks are left unchanged, including their disabled flag. Otherwise the first
     * blocking reason wins, in this order: the stop checks, then started start/complete tasks
     * among the additional tour tasks, then started tasks among the tour's own tasks. The task
     * itself is skipped by identity. When nothing blocks it, the task is enabled again.
     */
    @Override
    public void disableTourTask(Task task, Tour tour, boolean checkTourStop, boolean checkSingleStop) {
	    if (task != null && tour != null) {
        	if (task.getState() != Task.State.COMPLETED && task.getState() != Task.State.COMPLETED_WITH_ERRORS) {
        		boolean disabled = false;
        		ArrayList<TourStop> stops = tour.getStops();
        		if (stops != null && (checkTourStop || checkSingleStop)) {
        			for (TourStop stop : stops) {
        				// A started stop already fails this test, so with both flags set the
        				// active-stop message never appears. With stops COMPLETED and STARTED, the
        				// end task shows gh_completestops_note.
        				if (checkTourStop && stop.getState() != TourStop.State.COMPLETED && stop.getState() != TourStop.State.ERRORS && stop.getState() != TourStop.State.DELETED) {
        					task.setTaskDisabled(true);
        					task.setTaskDisabledStrRes(R.string.gh_completestops_note);
        					disabled = true;
        					break;
        				}
        				if (checkSingleStop && stop.getState() == TourStop.State.STARTED) {
        					task.setTaskDisabled(true);
        					task.setTaskDisabledStrRes(R.string.gh_completeactivestop_note);
        					disabled = true;
        					break;
        				}
        			}
        		}
        		if (!disabled) {
            		// find tour tasks that are running and disable this main task ...
    	            ArrayList<Task> addTourTasks = tour.getAddTourTasks();
    	            if (addTourTasks != null && addTourTasks.size() > 0) {
    	                for (Task checkTask : addTourTasks) {
    	                	if (checkTask != task) {
            	                if (checkTask.getMode() == Task.Mode.CONFIRM_START_AND_COMPLETE ||
            	                		checkTask.getMode() == Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE) {
            	                    if (checkTask.getState() == Task.State.STARTED) {
            	    					task.setTaskDisabled(true);
            	    					task.setTaskDisabledStrRes(R.string.tour_finish_open_tasks);
            	    					disabled = true;
            	    					break;
            	                    }
            	                }
    	                	}
    	                }
    	            }
            	} 
        		if (!disabled) {
	            	// check auto/manu tasks and tour task list ...
	                ArrayList<Task> tasks = tour.getTasks();
	                if (tasks != null && tasks.size() > 0) {
	                    for (Task checkTask : tasks) {
	                    	if (checkTask != task) {
		                        if (checkTask.getMode() == Task.Mode.CONFIRM_START_AND_COMPLETE ||
		                                checkTask.getMode() == Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE) {
		                            if (checkTask.getState() == Task.State.STARTED) {
		            					task.setTaskDisabled(true);
		            					task.setTaskDisabledStrRes(R.string.tour_finish_open_tasks);
		            					disabled = true;
		            					break;
		                            }
		                        }
	                    	}
	                    }
	                }
        		}
        		if (!disabled) {
        			// nothing blocks the task: enable it again in case tour stops or tasks changed
        			task.setTaskDisabled(false);
        			// Resource 0 clears any earlier disabling message.
        			task.setTaskDisabledStrRes(0);
        		}
        	}
	    }
    }

    @Override
    public boolean allowMoreThan1ActiveTour() {
        // Only one tour may be active at a time.
        return false;
    }

	@Override
	public String getTourListViewName() {
		return "TourList_GH";
	}

	@Override
	public boolean suppressTourProblems() {
		// Also chosen as the problem suppression for the open tour-end task in createTour.
		return true;
    }
}
