/*
 * Keeps jobs from external backends in a local SQLite database with Job and Ack tables, builds
 * views over those jobs from XML view configs, and sends acknowledgements back to the backends.
 * Incoming AppEvents go through trigger, which picks a handler by service, element and event.
 * Handlers change the database and then call onDbContentChanged, which rebuilds or marks every
 * cached view context in mViewContexts. Acks move through three steps: a row is inserted with
 * ProcessedFlag=0 and SendState=0; on timer 1, processAcks stamps location data and sendAcks hands
 * each processed row to the Comm component; Comm Msg_IND Sent or Failed events then set the final
 * send state. mAckGroups is loaded in onLoad, and SeqNo priorities are derived from it afterwards.
 */
package com.torlerel.android.comp.orders;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.ParseException;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.torlerel.android.comp.comm.ICommunication;
import com.torlerel.android.comp.location.ILocation;
import com.torlerel.android.comp.systemctrl.ISystemCtrl;
import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.android.util.DbHelper;
import com.torlerel.android.util.DbToFv;
import com.torlerel.android.util.DriverIdHelper;
import com.torlerel.android.util.FvDataXmlStreamer;
import com.torlerel.android.util.LayoutBinder;
import com.torlerel.android.util.SoapUtil;
import com.torlerel.android.util.StringPrinter;
import com.torlerel.lib.fleet.R;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataFloat;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Der Component CompOrders verwaltet Tasks von externen Backends und bietet entsprechende Sichten auf diese Tasks an.
 * Des Weiteren dient das Component zur Verwaltung von Rückmeldungen zurück an das Backend (Acks).
 *
 */
public class CompOrders extends Component {

    public static final String TAG = "CompOrders";
	
	private static final long TIME_THR_1 = 2 * 60 * 1000;
	private static final long TIME_THR_2 = 5 * 60 * 1000;
	private static final long TIME_THR_3 = 10 * 60 * 1000;
	/**
	 * Counted in ticks of timer 1: acks are processed on every mProcessInterval-th tick. This is
	 * the value the interval returns to when the queue is active or the system is ACTIVE or
	 * charging.
	 */
	private static final int MIN_PROCESS_INTERVAL = 10;

	private static final boolean WAIT_FOR_ACCEPTABLE_LOCATION = false;
    private static final boolean DEBUG_VIEWS = false;

    private final Context mContext;
	private final StringPrinter mStringPrinter;
	private final LayoutBinder mLayoutBinder;
	private final DatabaseHelper mDbHelper;
	/**
	 * View configs loaded from assets, keyed by view name; createView fills each entry on first
	 * use and never removes it.
	 */
	private final Map<String, FvDataList> mViewConfigs;
	/**
	 * One ViewCtx list per view name, holding config, request parameters, ack groups, model, ack
	 * config and view data; onDbContentChanged walks all of them on every database change.
	 */
	private final Map<String, FvDataList> mViewContexts;
	/**
	 * Tree read from Ackgroups.xml in onLoad and looked up as "<JobtypID>/<state>/Prio" by
	 * getStatePrio; while it is null, no SeqNo is derived and views get no ack group data.
	 */
	private FvDataList mAckGroups;
	/**
	 * Incremented only on ticks of timer 1; with an interval of 10, processing runs on ticks 10,
	 * 20, 30 and so on.
	 */
	private int mProcessCounter = 0;
	/**
	 * Changed by onTimer and updateProcessInterval; it grows while the device idles on battery and
	 * falls back to MIN_PROCESS_INTERVAL otherwise.
	 */
	private int mProcessInterval = MIN_PROCESS_INTERVAL;

    /**
     * When false, a database change only flags view contexts as dirty, and each is rebuilt on its
     * next Update_REQ.
     */
    private boolean mImmediateViewUpdate = true;

    /**
     * Standard-Konstruktor für ein Comp. Es seien hiermit nur notwendige Parameter gesetzt.
     * @param compId ID dieses Comp
     * @param context Android-Context
     */
	public CompOrders(String compId, Context context) {
		super(compId);

		mContext = context;
		mDbHelper = new DatabaseHelper(mContext);
		mViewConfigs = new HashMap<>();
		mViewContexts = new HashMap<>();

        // The string printer is built first because the layout binder takes it as a constructor
        // argument.
        mStringPrinter = new StringPrinter(mContext, null, null);
        mLayoutBinder = new LayoutBinder(mContext, null, null, mStringPrinter);
	}

	// debug
    private void clearDatabase() {
        // Empties Job and Ack in one transaction, so either both tables are cleared or neither; a
        // failure is only logged. View contexts are not refreshed from here.
        Trace.w(TAG, "TEST: clear DB");
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("Job", null, null);
            db.delete("Ack", null, null);
            db.setTransactionSuccessful();
            Trace.w(TAG, "TEST: clear DB successful");
        } catch (Exception e) {
            Trace.w(TAG, "TEST: clear DB failed", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Setzt Schalter, dass direkt bei einer Datenänderung die View Context aktualisiert werden soll.
     * Standard: True
     * @param immediate
     */
	public void setImmediateViewUpdate(boolean immediate) {
	    // Read by onDbContentChanged at each database change; switching it back to true does not
	    // rebuild contexts that are already flagged as dirty.
	    mImmediateViewUpdate = immediate;
    }

    /**
     * Funktion zu ETF
	 */
	@Override
	public void onLoad() {
		// These three subscriptions match the three service branches in trigger: all Orders
		// events, SystemCtrl State_IND and Comm Msg_IND.
		Messaging.addSubscriber(1, new AppEventSubscriber("Orders", mCompId, 0L));
        Messaging.addSubscriber(1, new AppEventSubscriber("SystemCtrl", "State_IND", mCompId, 0L));
        Messaging.addSubscriber(1, new AppEventSubscriber("Comm", "Msg_IND", mCompId, 0L));

        try {
			// loadConfig logs and returns null on a missing or unreadable file instead of
			// throwing, so mAckGroups can end up null even when this catch never runs.
			mAckGroups = (FvDataList)loadConfig("Ackgroups");
		} catch (Exception e) {
			Trace.e(TAG, "Could not load Ackgroups");
		}

		Trace.i(TAG, "loaded.");
	}

    /**
     * Funktion zu ETF, löst beim Herunterfahren der App einen Callback aus, der das Schließen der lokalen Datenbank zur Fehlervermeidung durchführt
     */
	@Override
	public void onShutdown() {
		mDbHelper.close();
	}

    /**
     * Funktion zu ETF, zeitgesteuerter Callback zur Verarbeitung und zum Versand der Acks
     * @param timerId ID des ausgelösten Timers
     */
	@Override
	public void onTimer(int timerId) {
		// Only timer 1 drives the ack pipeline. An active queue publishes SystemCtrl Update_REQ
		// "Active" and resets the interval to 10; an idle queue lets updateProcessInterval
		// lengthen it.
		if (timerId == 1) {
			// The pre-increment makes the first pass fall on tick mProcessInterval, not tick 0.
			// After an interval change the same counter is checked against the new value: a
			// counter at 15 with a new interval of 20 waits until tick 20.
			if ((++mProcessCounter % mProcessInterval) == 0) {
				if (processAcks()) {
					Trace.d(TAG, "Process Queue is active");
					sendPublicAppEventMessage("SystemCtrl", "Update_REQ", "Active", null);
					mProcessInterval = MIN_PROCESS_INTERVAL;
				} else {
					Trace.d(TAG, "Process Queue is idle");
                    updateProcessInterval();
                }
				// Runs after processAcks in every pass, so rows stamped with ProcessedFlag=1 in
				// this pass are sent in the same pass whatever processAcks returned.
				sendAcks();
			}
		}
	}

    /**
     * Funktion zu ETF, Verarbeitet Comp-Nachrichten von Ausserhalb des Components
     */
	@Override
	public void trigger(ETFMessage msg) {
		// The payload is cast to AppEvent without a check; a payload of any other type throws
		// ClassCastException here.
		AppEvent appEvent = (AppEvent) msg.getPayload();
		Trace.d(TAG, "trigger: " + appEvent.mService + "/" + appEvent.mElement + "/" + appEvent.mEvent);
		if (appEvent.mService.equals("Orders")) {
			if (appEvent.mElement.equals("View")) {
				if (appEvent.mEvent.equals("Update_REQ")) {
                    onOrdersViewUpdateReq(appEvent);
                }
			} else if (appEvent.mElement.equals("Job")) {
			    if (appEvent.mEvent.equals("Ack_REQ")) {
                    onOrdersJobAckReq(appEvent);
                } else if (appEvent.mEvent.equals("MultipleAck_REQ")) {
                    onOrdersJobMultipleAckReq(appEvent);
                } else if (appEvent.mEvent.equals("Delete_REQ")) {
                    onOrdersJobDeleteReq(appEvent);
                } else if (appEvent.mEvent.equals("Import_REQ")) {
                    onOrdersJobImportReq(msg, appEvent);
                } else if (appEvent.mEvent.equals("Cancel_REQ")) {
                    onOrdersJobCancelReq(msg, appEvent);
                } else if (appEvent.mEvent.equals("SetAppState_REQ")) {
                    onOrdersJobSetAppStateReq(msg, appEvent);
                } else if (appEvent.mEvent.equals("Change_REQ")) {
			        onOrdersJobChangeReq(appEvent);
                }
			} else if (appEvent.mElement.equals("Shipment")) {
                if (appEvent.mEvent.equals("Change_REQ")) {
                    onOrdersShipmentChangeReq(appEvent);
                } else if (appEvent.mEvent.equals("ViewById_REQ")) {
                    onOrdersViewShipmentByIdReq(appEvent);
                } else if (appEvent.mEvent.equals("Ack_REQ")) {
                    onOrdersShipmentAckReq(appEvent);
                }
            } else if (appEvent.mElement.equals("Archive")) {
                if (appEvent.mEvent.equals("REQ")) {
                    sendReplyMessage(msg, "Orders", "Archive", onOrdersArchiveReq() ? "Success_IND" : "Failed_IND", null);
                }
            } else if (appEvent.mElement.equals("ArchiveAll")) {
                if (appEvent.mEvent.equals("REQ")) {
                    sendReplyMessage(msg, "Orders", "ArchiveAll", onOrdersArchiveAllReq() ? "Success_IND" : "Failed_IND", null);
                }
            } else if (appEvent.mElement.equals("ArchiveOld")) {
                // Unlike Archive and ArchiveAll, this branch replies for any event name, not only
                // "REQ".
                sendReplyMessage(msg, "Orders", "ArchiveOld", onOldOrdersArchiveReq() ? "Success_IND" : "Failed_IND", null);
            } else if (appEvent.mElement.equals("Cleanup")) {
                if (appEvent.mEvent.equals("REQ")) {
                    sendReplyMessage(msg, "Orders", "Cleanup", onOrdersCleanupReq() ? "Success_IND" : "Failed_IND", null);
                }
            }

			// Checked after the chain above; "Debug" matches none of its element branches, so only
			// this block handles it.
			if (appEvent.mElement.equals("Debug")) {
                if (appEvent.mEvent.equals("InitializeDB_REQ")) {
                    clearDatabase();

                    // The debug import reads jobs.xml from the root of external storage as a file
                    // URI, wrapped in an FvDataString so that the string branch of the import
                    // handler parses it.
                    String filepath = "file://" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/jobs.xml";

                    onOrdersJobImportReq(msg, new AppEvent("Orders", "Debug", "InitializeDB_REQ", new FvDataString("Uri", filepath)));
                    // clearDatabase itself does not refresh views, so this call makes views
                    // reflect the cleared and re-imported tables even when the import added
                    // nothing.
                    onDbContentChanged();

                    sendPrivateAppEventMessage("Orders", "Debug", "InitializedDB_IND", null, msg.mSrcCompId, 0L);
                } else if (appEvent.mEvent.equals("ClearDB_REQ")) {
                    clearDatabase();
                    sendPrivateAppEventMessage("Orders", "Debug", "ClearDB_IND", null, msg.mSrcCompId, 0L);
                }
            }
		} else if (appEvent.mService.equals("Comm")) {
			if (appEvent.mElement.equals("Msg_IND")) {
				if (appEvent.mEvent.equals("Sent")) {
					onCommMsgSentInd(appEvent);
				} else if (appEvent.mEvent.equals("Failed")) {
					onCommMsgFailedInd(appEvent);
				}
			}
		} else if (appEvent.mService.equals("SystemCtrl")) {
			if (appEvent.mElement.equals("State_IND") && appEvent.mEvent.equals("Changed")) {
                // A system state change re-evaluates the processing interval at once instead of
                // waiting for the next idle pass.
                updateProcessInterval();
            }
		}
	}

    /**
     * ARCHIVE_SELECTION picks non-archived root jobs with StateID 15, 2 or 16 whose
     * ModificationTime, stored in ms and divided by 1000 for 'unixepoch', is older than three days
     * before the start of today in UTC.
     */
    private boolean onOrdersArchiveReq() {
        return archiveOrdersImpl(ARCHIVE_SELECTION);
    }

    private boolean onOldOrdersArchiveReq() {
        return archiveOrdersImpl(ARCHIVE_OLD);
    }

    private boolean onOrdersArchiveAllReq() {
        return archiveOrdersImpl(ARCHIVE_ALL_SELECTION);
    }

    /**
     * Sets ArchiveFlag=1 on every row the selection matches; none of the selections has
     * placeholders, so the argument array is empty. Zero matching rows still counts as success,
     * and only an exception returns false. The new ModificationTime also restarts the 7-day clock
     * that CLEANUP_SELECTION applies to archived roots.
     */
    private boolean archiveOrdersImpl(String archiveSelection) {
	    SQLiteDatabase db = mDbHelper.getWritableDatabase();
	    db.beginTransaction();
	    try {
	        ContentValues values = new ContentValues();
            values.put("ArchiveFlag", 1);
            values.put("ModificationTime", System.currentTimeMillis());
            int num = db.update("Job", values, archiveSelection,  new String[] {});
            if (num>0)
                Trace.i(TAG, "archiveOrdersImpl: Num jobs archived: " + num);
            else
                Trace.i(TAG, "archiveOrdersImpl: No jobs to be archived");
            db.setTransactionSuccessful();
            // Runs while the transaction is still open, so the view queries run before the archive
            // flags are committed.
            onDbContentChanged();
        } catch (Exception e) {
            Trace.e(TAG, "archiveOrdersImpl: Failed to exec SQL", e);
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    private boolean onOrdersCleanupReq() {
	    // Collects archived root jobs older than seven days together with all their descendants,
	    // then deletes those jobs and their acks in one transaction; any exception rolls the whole
	    // cleanup back and returns false.
	    SQLiteDatabase db = mDbHelper.getWritableDatabase();
	    db.beginTransaction();
	    try {
	        deleteJobsByIdImpl(db, queryChildJobIds(db, CLEANUP_SELECTION, new String[] {}));
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Trace.e(TAG, "onOrdersCleanupReq: Failed", e);
            return false;
        } finally {
            db.endTransaction();
        }
	    return true;
    }

	/**
	 * Deletes the listed Job rows and every Ack row that references them. The caller owns the
	 * transaction, so a failure in one chunk rolls back all chunks.
	 */
	private void deleteJobsByIdImpl(SQLiteDatabase db, ArrayList<String> jobIds) {
	    if (jobIds.isEmpty()) {
            Trace.i(TAG, "deleteJobsByIdImpl: no jobs to delete");
        } else {
	        // Allowed sql variables = 999 (default)
            int steps = ((jobIds.size() / 100) + 1);
            for (int i = 0; i < steps; ++i) {
                List<String> jobs = jobIds.subList(i * 100, Math.min((i + 1) * 100, jobIds.size()));
                // With an exact multiple of 100, such as 200 IDs, the last step's slice is empty
                // and is skipped here.
                if (jobs.size() > 0) {
                    // Builds one "?" per ID, for example "?,?,?" for three IDs; the same bind
                    // array serves both the Job and the Ack delete.
                    String sqlInArg = TextUtils.join(",", Collections.nCopies(jobs.size(), "?"));
                    String[] jobsArr = jobs.toArray(new String[0]);
                    db.delete("Job", "ID in (" + sqlInArg + ")", jobsArr);
                    db.delete("Ack", "JobID in (" + sqlInArg + ")", jobsArr);
                }
            }
            Trace.i(TAG, "deleteJobsByIdImpl: deleted job ids: " + TextUtils.join(",", jobIds));
        }
    }

    /**
     * Depth-first walk over ParentID. A root 5 with children 7 and 8, where 7 has child 9, gives
     * [5, 7, 8, 9]: first the IDs the selection matches, then each match's descendants as returned
     * by the recursion. Each cursor is closed before the recursion starts.
     */
    private ArrayList<String> queryChildJobIds(SQLiteDatabase db, String selection, String[] selectionArgs) {
	    ArrayList<String> jobIds = new ArrayList<String>();
        Cursor cursor = db.query("Job", new String[]{"ID"}, selection, selectionArgs, null, null, null, null);
        try {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                jobIds.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        ArrayList<String> jobIdsRecursive = new ArrayList<String>();
        for (String jobId : jobIds) {
            jobIdsRecursive.addAll(queryChildJobIds(db, "ParentID=?", new String[]{jobId} ));
        }
        jobIds.addAll(jobIdsRecursive);
        return jobIds;
    }

    // Config File Handling

    private IFvData loadConfig(String configName) {
		Reader configStream;
		try {
			// View and ack group configs live in assets as "<name>.xml"; a missing file is logged
			// and yields null rather than an exception.
			configStream = new InputStreamReader(mContext.getAssets().open(configName + ".xml"));
		} catch (IOException e) {
			Trace.e(TAG, "config file not found: " + configName);
			return null;
		}

		try {
			return FvDataXmlStreamer.unstream(configStream);
		} catch (Exception e) {
			Trace.e(TAG, "could not unstream config: " + configName, e);
			return null;
		} finally {
			try {
				// The reader is closed whether unstreaming succeeds or fails; errors while closing
				// are ignored.
				configStream.close();
			} catch (IOException e) {}
		}
	}

    // Ereignishandling

    private static class ImportException extends Exception {
        /**
         * The event name to publish instead of ImportSuccess_IND, for example AlreadyImported_IND.
         */
        String event;
        /**
         * Extra items appended to the event list, such as MinExpected and Actual for version
         * errors; null when the single-argument constructor is used.
         */
        FvDataList parameters;

        ImportException(String event) {
            this.event = event;
        }
        ImportException(String event, FvDataList parameters) {
            this.event = event;
            this.parameters = parameters;
        }
    }

    /**
     * Verarbeitet Import-Events von Orders
     * @param msg Nachricht
     * @param appEvent FvDataList, welche die Nutzdaten enthält
     */
    private void onOrdersJobImportReq(ETFMessage msg, AppEvent appEvent) {
        // Echoed back in every reply so the requester can match answers to requests; "n/a" when
        // the request carries no Ctx.
        String ctx = "n/a";
        String refItemNo = "";

        try {
            FvDataList fvDataIn = null;
            // Three payload shapes are accepted: an FvDataString holding a URI; an FvDataList with
            // a JobContainer, imported directly; or an FvDataList with a Uri item, handled like
            // the string case. Any other payload returns without a reply.
            if (appEvent.mData instanceof FvDataString) {
                String uriStr = appEvent.mData.getValue();
                Uri data = Uri.parse(uriStr);

                Trace.d(TAG, "Import job from " + data);
                if (data.getScheme().equals("content") || data.getScheme().equals("android.resource") || data.getScheme().equals("file")) {
                    InputStream in = mContext.getContentResolver().openInputStream(data);
                    if (in != null) {
                        fvDataIn = (FvDataList) FvDataXmlStreamer.unstream(new InputStreamReader(in, "UTF-8"));
                    }
                } else if (data.getScheme().equals("http")) {
                    // SOAP failures are caught here, so fvDataIn stays null and the
                    // ImportError_IND reply comes from the null check below, not from the outer
                    // catch.
                    try {
                        String authkey = data.getQueryParameter("key");
                        String url = data.getScheme() + "://" + data.getAuthority() + data.getPath();
                        FvDataList soapParamList = (new FvDataList("Params"))
                                .insertItem(new FvDataString("Namespace", "http://tempuri.org/"))
                                .insertItem(new FvDataString("Method", "getJobs"))
                                .insertItem(new FvDataString("URL", url));
                        FvDataList soapMessage = new FvDataList("Body");
                        soapMessage.insertItem(new FvDataString("key", authkey));
                        soapParamList.insertItem(soapMessage);
                        fvDataIn = (FvDataList) SoapUtil.soapCall(soapParamList);
                    } catch (Exception e) {
                        Trace.w(TAG, "Could not handle ACTION_SEND", e);
                    }
                } else { // Intent.ACTION_VIEW
                    Trace.e(TAG, "onOrdersJobImportReq: Unknown content scheme");
                }
            } else if (appEvent.mData instanceof FvDataList) {
                FvDataList context = (FvDataList) appEvent.mData;
                ctx = context.getValueAsString("Ctx", "n/a");
                // A JobContainer is imported from memory; unlike the URI paths, its success event
                // lists the new job IDs.
                FvDataList jobContainer = context.getItem("JobContainer", FvDataList.class);
                if (jobContainer != null) {
                    FvDataList jobItem = null;
                    FvDataList items = jobContainer.getItem("Items", FvDataList.class);
                    if (items != null) {
                        jobItem = items.getItem("JobItem", FvDataList.class);
                        if (jobItem != null) {
                            // Only the first JobItem's RefItemNo is echoed in the reply; the
                            // import itself uses the whole container.
                            refItemNo = jobItem.getValueAsString("RefItemNo", "");
                        }
                    }
                    try {
                        // Each ID is the row ID returned by insertJobs or insertPartialJob. An
                        // ImportException becomes a public event named by its event field, while
                        // any other exception falls to the outer catch and gets a private
                        // ImportError_IND reply.
                        List<Long> jobIds = importJobs(jobContainer);
                        FvDataList jobsInserted = new FvDataList("JobsInserted");
                        for (Long jobId : jobIds) {
                            jobsInserted.insertItem(new FvDataLong("JobId", jobId.longValue()));
                        }
                        sendPublicAppEventMessage("Orders", "Job", "ImportSuccess_IND",
                                new FvDataList("List")
                                        .insertItem(new FvDataString("Ctx", ctx))
                                        .insertItem(new FvDataString("RefItemNo", refItemNo))
                                        .insertItem(jobsInserted));
                    } catch (ImportException e) {
                        sendPublicAppEventMessage("Orders", "Job", e.event,
                                new FvDataList("List")
                                        .insertItem(new FvDataString("Ctx", ctx))
                                        .insertItem(new FvDataString("RefItemNo", refItemNo))
                                        .insertAll(e.parameters));
                    }
                    // Skips the URI-based import below, which applies only to the other payload
                    // shapes.
                    return;
                } else {
                    // Without a JobContainer the list must carry a Uri item; it then goes through
                    // the same scheme handling as the string payload.
                    String uriStr = context.getValueAsString("Uri", null);
                    Uri data = Uri.parse(uriStr);

                    Trace.d(TAG, "Import job from " + data);
                    if (data.getScheme().equals("content") || data.getScheme().equals("android.resource") || data.getScheme().equals("file")) {
                        InputStream in = mContext.getContentResolver().openInputStream(data);
                        if (in != null) {
                            fvDataIn = (FvDataList) FvDataXmlStreamer.unstream(new InputStreamReader(in, "UTF-8"));
                        }
                    } else if (data.getScheme().equals("http")) {
                        try {
                            String authkey = data.getQueryParameter("key");
                            String url = data.getScheme() + "://" + data.getAuthority() + data.getPath();
                            FvDataList soapParamList = (new FvDataList("Params"))
                                    .insertItem(new FvDataString("Namespace", "http://tempuri.org/"))
                                    .insertItem(new FvDataString("Method", "getJobs"))
                                    .insertItem(new FvDataString("URL", url));
                            FvDataList soapMessage = new FvDataList("Body");
                            soapMessage.insertItem(new FvDataString("key", authkey));
                            soapParamList.insertItem(soapMessage);
                            fvDataIn = (FvDataList) SoapUtil.soapCall(soapParamList);
                        } catch (Exception e) {
                            Trace.w(TAG, "Could not handle ACTION_SEND", e);
                        }
                    } else { // Intent.ACTION_VIEW
                        Trace.e(TAG, "onOrdersJobImportReq: Unknown content scheme");
                    }
                }
            } else {
                return;
            }

            // URI-based imports publish ImportSuccess_IND to all subscribers with only Ctx, while
            // a document that could not be read is answered privately to the sender.
            try {
                if (fvDataIn != null) {
                    importJobs(fvDataIn);
                    sendPublicAppEventMessage("Orders", "Job", "ImportSuccess_IND",
                            new FvDataList("List")
                                    .insertItem(new FvDataString("Ctx", ctx)));
                } else {
                    Trace.d(TAG, "Unable to import job - fvDataIn is null");
                    // Both callers in trigger pass the incoming message, so these replies reach
                    // its sender.
                    if (msg != null) {
                        sendReplyMessage(msg, "Orders", "Job", "ImportError_IND",
                                new FvDataList("List")
                                        .insertItem(new FvDataString("Ctx", ctx)));
                    }
                }
            } catch (ImportException e) {
                sendPublicAppEventMessage("Orders", "Job", e.event,
                        new FvDataList("List")
                                .insertItem(new FvDataString("Ctx", ctx))
                                .insertAll(e.parameters));
            }
        } catch (SecurityException e) {
            // A ContentResolver read without permission throws SecurityException; it gets its own
            // reply event so the sender can tell it apart from a parse or import error.
            Trace.e(TAG, "Problem in android security", e);
            if (msg != null) {
                sendReplyMessage(msg, "Orders", "Job", "SecurityException_IND",
                        new FvDataList("List")
                                .insertItem(new FvDataString("Ctx", ctx)));
            }
        } catch (Exception e) {
            Trace.e(TAG, "Unable to import job", e);
            if (msg != null) {
                sendReplyMessage(msg, "Orders", "Job", "ImportError_IND",
                        new FvDataList("List")
                            .insertItem(new FvDataString("Ctx", ctx)));
            }
        }
    }


    private void onOrdersViewUpdateReq(AppEvent event) {
		// The cached context is reused only when the new request equals its stored ViewParameters.
		// onDbContentChanged flags stale contexts by inserting a dirty item into those stored
		// parameters, which is what this comparison checks against.
		if (event.mData instanceof FvDataList) {
			FvDataList requestParams = (FvDataList)event.mData;
			String viewName = requestParams.getValueAsString("Name", null);
			FvDataList viewContext = mViewContexts.get(viewName);
			if (viewContext == null) {
				createView(requestParams);
			} else {
                if (requestParams.equals(viewContext.getItem("ViewParameters"))) {
                    // return cached data
                    try {
                        Trace.d(TAG, "return cached view data");
                        // Publishes the stored ViewData unchanged; no database query runs in this
                        // case.
                        sendPublicAppEventMessage("Orders", "View", "Update_IND", viewContext.getItemOrThrow("ViewData"));
                    } catch (FvDataException e) { // in the unlikely case, viewData couldn't be found, create new view context
                        Trace.e(TAG, "Corrupted view context: ViewData not found", e);
                        createView(requestParams);
                    }
                } else {
                    createView(requestParams);
                }
			}
		}
	}
	
	/**
	 * JobID and Ack are required; when either is missing nothing is written and no reply is sent.
	 * The ack is inserted in its own transaction, which is committed only when insertAckIntoDb
	 * reports that the job row changed.
	 */
	private void onOrdersJobAckReq(AppEvent event) {
	    boolean inserted = false;
		if (event.mData instanceof FvDataList) {
			FvDataList ackParams = (FvDataList)event.mData;
			
			String jobId = ackParams.getValueAsString("JobID", null);
			String ack = ackParams.getValueAsString("Ack", null);
			String appState = ackParams.getValueAsString("AppState", null);

			if (jobId != null && ack != null) {
				SQLiteDatabase db = mDbHelper.getWritableDatabase();
				db.beginTransaction();
				try {
					// The assignment keeps the result so that the Active request and the view
					// refresh below run only after a successful insert.
					if (inserted = insertAckIntoDb(ackParams, jobId, ack, appState, db)) {
						db.setTransactionSuccessful();
					}
				} catch (Exception e) {
					Trace.e(TAG, "onOrdersJobAckReq: Failed to insert Ack", e);
				} finally {
					db.endTransaction();
				}
			}
		}
		if (inserted) {
            // Asks SystemCtrl for the Active state so the device stays up while the new ack waits
            // in the queue.
            sendPublicAppEventMessage("SystemCtrl", "Update_REQ", "Active", null);
            onDbContentChanged();
        }
	}
	
	/**
	 * Finds the job that should receive a shipment ack by walking up the ParentID chain. Example:
	 * shipment 30 with ClassID 3 and parent 20, job 20 with ClassID 2, ackClassId 2: the first
	 * pass reads class 3 and moves to 20, the second reads class 2 and stops, so the ack goes to
	 * 20. An ackClassId of 0 or less, or of 99 or more, skips the walk and acks the shipment
	 * itself.
	 */
	private void onOrdersShipmentAckReq(AppEvent event) {
	    String jobId = null;
		if (event.mData instanceof FvDataList) {
			FvDataList shipmentAckParams = (FvDataList)event.mData;			
			String shipmentId = shipmentAckParams.getValueAsString("shipmentId", null);
			String ackClassIdStr = shipmentAckParams.getValueAsString("ackClassId", "2");
			// A missing ackClassId defaults to "2"; a non-numeric value makes parseLong throw
			// before any lookup.
			long ackClassId = Long.parseLong(ackClassIdStr);
			if (shipmentId != null && ackClassId > 0) {
				String currentId = shipmentId;
				jobId = shipmentId;
				try {
					SQLiteDatabase db = mDbHelper.getWritableDatabase();
					// Starts above any expected class so the loop runs at least once for
					// ackClassId values below 99.
					long classId = 99;
					while (classId > ackClassId){
						Cursor c = db.rawQuery("select ParentID, ClassID from Job where ID =?", new String[] {currentId});
						String nextId = null;
						try{
							if (c.moveToFirst()) {
								nextId = Long.toString(c.getLong(0));
								classId = c.getLong(1);
							}
						} finally {
							c.close();
						}
						// A missing row anywhere on the way clears jobId, so no ack is inserted.
						if (nextId == null) {
							// job not found, stop walking up the hierarchy
							jobId = null;
							break;
						}
						jobId = currentId;
						currentId = nextId;
					}
				} catch (Exception e) {
					Trace.e(TAG, "Exception: Unable to find shipment parent Id", e);
					return;
				}				
			}
			if (!StringUtils.isEmpty(jobId)) {
				// The resolved JobID is added to the same payload, so onOrdersJobAckReq reads it
				// there together with Ack and AppState.
				shipmentAckParams.insertItem(new FvDataString("JobID", jobId));
				onOrdersJobAckReq(event);
			} else {
				Trace.e(TAG, "ERROR: Unable to find shipment parent Id");
			}
		}
	}
	
	/**
	 * All acks in the list share one transaction, which is committed when at least one of them
	 * updated its job. Items whose job is missing are skipped without failing the rest, while an
	 * exception rolls back every item.
	 */
	private void onOrdersJobMultipleAckReq(AppEvent event) {
	    boolean inserted = false;
		if (event.mData instanceof FvDataList) {
			FvDataList multAckParams = (FvDataList)event.mData;
			
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				for (IFvData itemData : multAckParams) {
					if (itemData instanceof FvDataList) {
						FvDataList ackParams = (FvDataList)itemData;
						String jobId = ackParams.getValueAsString("JobID", null);
						String ack = ackParams.getValueAsString("Ack", null);
						String appState = ackParams.getValueAsString("AppState", null);

						if (jobId != null && ack != null) {
							inserted |= insertAckIntoDb(ackParams, jobId, ack, appState, db);
						}
					}
				}
				if (inserted) {
					db.setTransactionSuccessful();
				}
			} catch (Exception e) {
				Trace.e(TAG, "onOrdersJobMultipleAckReq: Failed to insert Acks", e);
			} finally {
				db.endTransaction();
			}
		}
		if (inserted) {
            sendPublicAppEventMessage("SystemCtrl", "Update_REQ", "Active", null);
            onDbContentChanged();
        }
	}
	
	/**
	 * Updates the job first and inserts the Ack row only if a job row changed. The insert copies
	 * StateID from the job, so this order gives the Ack row the new state. Returns true only when
	 * the ack was recorded.
	 */
	private boolean insertAckIntoDb(FvDataList ackParams, String jobId, String ack,
			String appState, SQLiteDatabase db) {		
		String jobTyp = null;
		
		// Get JobtypID
		String where = "ID=?";
		String[] args = { jobId };
		// JobtypID is read before the update because the SeqNo priority depends on the job type
		// and the new state.
		Cursor c = db.query("Job", JOBTYP_ID_PROJECTION, where, args, null, null, null);
		try {
			if (c.moveToFirst()) {
				jobTyp = c.getString(0);
			}			
		} finally {
			c.close();
		}
		
		// Update StateID of Job
		ContentValues values = new ContentValues();
		values.put("StateID", ack);		
		// Without a configured priority for this job type and state, SeqNo keeps its old value.
		String prio = getStatePrio(ack, jobTyp);
		if(prio != null){
			values.put("SeqNo", prio);
		}
		values.put("ModificationTime", System.currentTimeMillis());
        if (appState != null) {
            values.put("AppState", appState);
        }
		int nUpdated = db.update("Job", values, "ID=?", args);
		if (nUpdated > 0) {
			// Insert into Ack
            String serializedContext = null;
			// The optional Doc list is stored as a string in Ack.Doc; sendAck later parses it back
			// and merges its items into the outgoing message.
			IFvData docContext = ackParams.getItem("Doc");
			if (docContext != null) {
                serializedContext = FvDataXmlStreamer.streamLight(docContext);
			}
			Date ackDateTime = null;
			FvDataString extEventTime = ackParams.findItem("extEventTime", FvDataString.class);
			if (extEventTime != null) {
			    try {
                    // extEventTime counts seconds, so 120 becomes 120000 ms after the epoch; a
                    // value that cannot be parsed is ignored and the current time is used instead.
                    ackDateTime = new Date(Long.valueOf(extEventTime.getValue()) * 1000); // ms
                } catch (Exception e) {}
            }
			
			if (ackDateTime == null) {
			    ackDateTime = new Date();
            } 
			
			Trace.d(TAG, INSERT_ACK_SQL);
			// Binds in INSERT_ACK_SQL order: the ack time, the serialized Doc, then the job ID for
			// the SELECT.
			db.execSQL(INSERT_ACK_SQL, new String[] { DateTimeUtils.formatMachineReadableDateTime(ackDateTime), serializedContext, jobId });
			return true;
		} else {
			Trace.e(TAG, "insertAckIntoDb: Failed to update job ID " + jobId);
		}
		return false;
	}	

    /**
     * The job is archived, not deleted; a non-numeric JobID makes Long.valueOf throw. Delete_IND
     * is published with the request parameters even when JobID is missing.
     */
    private void onOrdersJobDeleteReq(AppEvent event) {
        if (event.mData instanceof FvDataList) {
            FvDataList params = (FvDataList) event.mData;
            String jobId = params.getValueAsString("JobID", null);
            if (jobId != null) {
                archiveJob(Long.valueOf(jobId));
                onDbContentChanged();
            }

            sendPublicAppEventMessage("Orders", "Job", "Delete_IND", params);
        }
    }

    /**
     * Removes every job with the given OrderID together with its descendants and their acks. A
     * "cancel" ack with state "4" is then sent straight through sendAckImpl, without an Ack table
     * row. The Canceled_IND reply lists the removed jobs and is sent even when the list is empty.
     */
    private void onOrdersJobCancelReq(ETFMessage msg, AppEvent event) {
        if (event.mData instanceof FvDataList) {
            FvDataList params = (FvDataList) event.mData;
            String orderId = params.getValueAsString("OrderIdOfOrderToCancel", null);

            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            Cursor c = db.query("Job", new String[] {"ID", "ClassID", "ItemNo", "AppState"}, "OrderID=?", new String[] {orderId}, null, null, null);
            FvDataList cancelledJobs = new FvDataList("JobsCanceled");
            db.beginTransaction();
            try {
                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                    String jobId = c.getString(0);
                    String classId = c.getString(1);
                    String itemNo = c.getString(2);
                    String jobAppState = c.getString(3);
                    // "id=?" matches the job itself, so the delete covers the job and all its
                    // descendants.
                    deleteJobsByIdImpl(db, queryChildJobIds(db, "id=?", new String[] {jobId}));
                    cancelledJobs.insertItem(new FvDataList.Builder("Job")
                            .insertString("JobID", jobId)
                            .insertString("JobClassID", classId)
                            .insertString("JobItemNo", itemNo)
                            .insertString("JobAppState", jobAppState == null ? "" : jobAppState)
                            .toFvList()
                    );
                }
            } finally {
                db.setTransactionSuccessful();
                db.endTransaction();
                c.close();
            }
            if (cancelledJobs.getNumItems() > 0) {
                // The "cancel" context does not start with "Orders:", so the Comm Sent and Failed
                // indications for this message are ignored by the handlers below.
                sendAckImpl("cancel", "4", "",
                        params.getValueAsString("AckUri", null),
                        params.getValueAsString("AckNamespace", null),
                        DateTimeUtils.formatMachineReadableDateTime(new Date()),
                        null, null, null, null,
                        params.getItem("DocContext"));

                Trace.e(TAG, "Cancelled " + cancelledJobs.getNumItems() + " jobs for OrderID: " + orderId);
                onDbContentChanged();
            } else {
                Trace.e(TAG, "No job to cancel found for OrderID: " + orderId);
            }

            sendReplyMessage(msg, "Orders", "Job", "Canceled_IND", cancelledJobs);
        }
    }

    private void onOrdersJobSetAppStateReq(ETFMessage msg, AppEvent appEventMsg) {
        if (appEventMsg.mData instanceof FvDataList) {
            FvDataList setAppStateReq = (FvDataList) appEventMsg.mData;

            String ctx = setAppStateReq.getValueAsString("Ctx", "n/a");
            try {
                // Missing JobID or AppState makes getItemOrThrow throw, which leads to the
                // SetAppStateFailed_IND reply.
                String jobId = setAppStateReq.getItemOrThrow("JobID", FvDataString.class).mValue;
                String appState = setAppStateReq.getItemOrThrow("AppState", FvDataString.class).mValue;
                SQLiteDatabase db = mDbHelper.getWritableDatabase();
                db.beginTransaction();
                try {
                    // Throws when no job row matches, so the transaction rolls back and the
                    // failure reply is sent.
                    updateAppStateInDb(jobId, appState, db);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                sendReplyMessage(msg, "Orders", "Job", "SetAppStateSuccess_IND",
                        new FvDataList.Builder("List")
                        .insertString("Ctx", ctx).toFvList());
                onDbContentChanged();
            } catch (Exception e) {
                Trace.e(TAG, "onOrdersJobSetAppStateReq failed", e);
                sendReplyMessage(msg, "Orders", "Job", "SetAppStateFailed_IND",
                        new FvDataList.Builder("List")
                        .insertString("Ctx", ctx).toFvList());
            }
        }
    }

    /**
     * Sets Scancode and the SeqNo found in extData; other extData items are not stored.
     * ModificationTime is always written, so a request without changes still touches the row.
     * Exceptions are swallowed and leave nUpdated at 0, and Change_IND is published only when
     * exactly one row changed.
     */
    private void onOrdersJobChangeReq(AppEvent event) {
		if (event.mData instanceof FvDataList) {
			FvDataList changeParams = (FvDataList)event.mData;
			String jobId = changeParams.getValueAsString("jobId", null);
			String scancode2Set = changeParams.getValueAsString("scancode2Set", null);
			FvDataList extData = (FvDataList) changeParams.getItem("extData");
				
			if (jobId != null) {
				int nUpdated = 0;			
				SQLiteDatabase db = mDbHelper.getWritableDatabase();			
				try {
					ContentValues values = new ContentValues();									
					if (scancode2Set != null) {
						values.put("Scancode", scancode2Set);
					}
					
					if (extData != null) {
						for (int i = 0; i < extData.getNumItems(); ++i) {							
							IFvData itemData =  extData.getItemAt(i);
							if (itemData instanceof FvDataString) {
								String feature = itemData.getFeature();
								if ("SeqNo".equals(feature)) {
									values.put("SeqNo", itemData.getValue());
								} else if (feature.startsWith("Doc/")) {
									// Doc fields are not handled here
								}																
							}
						}
					}
					
					values.put("ModificationTime", System.currentTimeMillis());
					String where = "ID=? ";
					String[] args = { jobId };
					nUpdated = db.update("Job", values, where, args);								
				} catch (Exception e) {}
				
				if (nUpdated == 1) {
					onDbContentChanged();
					sendPublicAppEventMessage("Orders", "Job", "Change_IND", changeParams);
				}
			}
		}
	}
	
	private void onOrdersShipmentChangeReq(AppEvent event) {
		if (event.mData instanceof FvDataList) {
			FvDataList changeParams = (FvDataList)event.mData;
			String shipmentId = changeParams.getValueAsString("shipmentId", null);
			// The key is spelled "state2set"; the value must parse as an integer, otherwise the
			// exception is swallowed and no row is updated.
			String state2Set = changeParams.getValueAsString("state2set", null);
			String scancode2Set = changeParams.getValueAsString("scancode2Set", null);
			FvDataList extData = (FvDataList) changeParams.getItem("extData");
				
			if (shipmentId != null) {
				int nUpdated = 0;			
				SQLiteDatabase db = mDbHelper.getWritableDatabase();			
				try {
					ContentValues values = new ContentValues();
					if (state2Set != null) {
						values.put("StateID", Integer.valueOf(state2Set));
					}
					
					if (scancode2Set != null) {
						values.put("Scancode", scancode2Set);
					}
					
					if (extData != null) {
						for (int i = 0; i < extData.getNumItems(); ++i) {							
							IFvData itemData =  extData.getItemAt(i);
							if (itemData instanceof FvDataString) {
								String feature = itemData.getFeature();
								if ("SeqNo".equals(feature)) {
									values.put("SeqNo", itemData.getValue());
								} else if (feature.startsWith("Doc/")) {
									// Doc fields are not handled here
								}																
							}
						}
					}
					
					values.put("ModificationTime", System.currentTimeMillis());
					String where = "ID=? ";
					String[] args = { shipmentId };
					nUpdated = db.update("Job", values, where, args);								
				} catch (Exception e) {}
				
				if (nUpdated == 1) {
					onDbContentChanged();
					sendPublicAppEventMessage("Orders", "Shipment", "Change_IND", changeParams);
				}
			}
		}
	}	
	
	/**
	 * Returns every column of the job with the given ID as "Shipment", together with the request's
	 * Ctx. A missing shipmentId or a query error publishes ViewById_FAILED without Ctx.
	 */
	private void onOrdersViewShipmentByIdReq(AppEvent appEvent) {
        if (appEvent.mData instanceof FvDataList) {
            FvDataList viewById = (FvDataList)appEvent.mData;
            String shipmentId = viewById.getValueAsString("shipmentId", null);
            FvDataList viewShipment = new FvDataList("List");
            viewShipment.insertItem(new FvDataString("Ctx", viewById.getValueAsString("Ctx", "n/a")));
            boolean success = false;
            if (shipmentId != null) {
	            SQLiteDatabase db = mDbHelper.getWritableDatabase();
	        	try {
	        		FvDataList shipment = DbToFv.query(db, VIEW_SHIPMENT_BY_ID_SQL , new String[] {shipmentId}, "Shipment");
	        		viewShipment.insertItem(shipment);
	        		success = true;
	        	} catch (Exception e) {}
            }
            if (success)
            	sendPublicAppEventMessage("Orders", "Shipment", "ViewById_IND", viewShipment);
            else sendPublicAppEventMessage("Orders", "Shipment", "ViewById_FAILED", null);
        }
	}

	/**
	 * Handles only messages whose ServiceData/Ctx is "Orders:<ackId>", as built in sendAck;
	 * "Orders:42" gives ackId "42". For the fleetdev scheme only SendState is set.
	 */
	private void onCommMsgSentInd(AppEvent event) {
		String ctx, ackId, ack;

		if (event.mData instanceof FvDataList) {
			FvDataList commSrvNtfy = (FvDataList)event.mData;
			try {
				Uri uri = Uri.parse(commSrvNtfy.findItemOrThrow("ServiceData/Uri", FvDataString.class).mValue);
				ctx = commSrvNtfy.findItemOrThrow("ServiceData/Ctx", FvDataString.class).mValue;
				if (!ctx.startsWith("Orders:")) {
					// this is a message from another requestor, don't check it
					return;
				}
				ackId = ctx.split(":")[1];
				if ("fleetdev".equals(uri.getScheme())) {
					Trace.i(TAG, "Ack sent - ctx: " + ctx);
					updateAckSendState(ackId, DatabaseHelper.SEND_STATE_SENT);
				} else {
					// The SOAP reply path needs the ack state from the message body; it is written
					// to the job's StateIDBackend whether the backend accepted the ack or not.
					ack = commSrvNtfy.findItemOrThrow("MessageData/Body/fahrzeugRueckmeldung/QuittungTyp_Passomakro_Typ_State", FvDataString.class).mValue;
					String soapRes = commSrvNtfy.getItemOrThrow("SoapRes", FvDataString.class).mValue;

					SQLiteDatabase db = mDbHelper.getWritableDatabase();
					String where = "ID=?";
					String[] args = { ackId };
					Cursor c = db.query("Ack", new String[] { "JobID" }, where, args, null, null, null);
					try {
						if (c.moveToFirst()) {
							String jobId = c.getString(0);

							ContentValues values = new ContentValues();
							// A SoapRes of "0" or "true" counts as accepted; any other value marks
							// the ack FAILED, and "-2" also raises the rejection notification.
							if (soapRes.equals("0") || soapRes.equals("true")) {
								Trace.i(TAG, "Ack sent - ackId: " + ackId + ", state: " + ack);
								values.put("SendState", DatabaseHelper.SEND_STATE_SENT);
							} else {
								Trace.e(TAG, "Ack sent - ackId: " + ackId + ", state: " + ack + " - SoapRes: " + soapRes);
								values.put("SendState", DatabaseHelper.SEND_STATE_FAILED);
								if (soapRes.equals("-2")) { // rejected by the backend, notify user
									showAckRejectedNotification();
								}
							}
							db.update("Ack", values, where, args);

							values = new ContentValues();
							values.put("StateIDBackend", Integer.valueOf(ack));
							values.put("ModificationTime", System.currentTimeMillis());
							int nUpdated = db.update("Job", values, "ID=?", new String[] { jobId });
							if (nUpdated > 0) {
								onDbContentChanged();
							}
						} else {
							Trace.e(TAG, "No Ack found in Ack table for ID: " + ackId + ", ack: " + ack);
						}
					} finally {
						c.close();
					}
				}
			} catch (FvDataException e) {
				Trace.e(TAG, "onCommMsgSentInd", e);
			}
		}
	}

	/**
	 * Same matching as onCommMsgSentInd, except that every ack is marked FAILED; on the SOAP path
	 * the job's StateIDBackend is still updated from the message body.
	 */
	private void onCommMsgFailedInd(AppEvent event) {
		String ctx, ackId, ack;

		if (event.mData instanceof FvDataList) {
			FvDataList commSrvNtfy = (FvDataList)event.mData;
			try {
				Uri uri = Uri.parse(commSrvNtfy.findItemOrThrow("ServiceData/Uri", FvDataString.class).mValue);
				ctx = commSrvNtfy.findItemOrThrow("ServiceData/Ctx", FvDataString.class).mValue;
				if (!ctx.startsWith("Orders:")) {
					// this is a message from another requestor, don't check it
					return;
				}
				ackId = ctx.split(":")[1];
				if ("fleetdev".equals(uri.getScheme())) {
					Trace.i(TAG, "Ack failed - ctx: " + ctx);
					updateAckSendState(ackId, DatabaseHelper.SEND_STATE_FAILED);
				} else {
					ack = commSrvNtfy.findItemOrThrow("MessageData/Body/fahrzeugRueckmeldung/QuittungTyp_Passomakro_Typ_State", FvDataString.class).mValue;

					SQLiteDatabase db = mDbHelper.getWritableDatabase();
					String where = "ID=?";
					String[] args = { ackId };
					Cursor c = db.query("Ack", new String[] { "JobID" }, where, args, null, null, null);
					try {
						if (c.moveToFirst()) {
							String jobId = c.getString(0);

							Trace.e(TAG, "Ack failed - ackId: " + ackId + ", state: " + ack);
							ContentValues values = new ContentValues();
							values.put("SendState", DatabaseHelper.SEND_STATE_FAILED);
							db.update("Ack", values, where, args);

							values = new ContentValues();
							values.put("StateIDBackend", Integer.valueOf(ack));
							values.put("ModificationTime", System.currentTimeMillis());
							int nUpdated = db.update("Job", values, "ID=?", new String[]{jobId});
							if (nUpdated > 0) {
								onDbContentChanged();
							}
						} else {
							Trace.e(TAG, "No Ack found in Ack table for ID: " + ackId + ", ack: " + ack);
						}
					} finally {
						c.close();
					}
				}
			} catch (FvDataException e) {
				Trace.e(TAG, "onCommMsgFailedInd", e);
			}
		}
	}

	/**
	 * Checks that the Ack row exists before updating it, so an unknown ID is logged instead of
	 * passing silently.
	 */
	private void updateAckSendState(String ackId, int sendState) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		String where = "ID=?";
		String[] args = { ackId };
		Cursor c = db.query("Ack", new String[] { "JobID" }, where, args, null, null, null);
		try {
			if (c.moveToFirst()) {
				ContentValues values = new ContentValues();
				values.put("SendState", sendState);
				db.update("Ack", values, where, args);
			} else {
				Trace.e(TAG, "No Ack found in Ack table for ID: " + ackId);
			}
		} finally {
			c.close();
		}
	}
	
	// functions to handle view contexts

	private void onDbContentChanged() {
		// Every open view context is refreshed at once, or only flagged, depending on
		// mImmediateViewUpdate.
		for (FvDataList viewContext : mViewContexts.values()) {
		    if (mImmediateViewUpdate) {
                updateViewContext(viewContext);
            } else {
		        // Flagged contexts keep their stale data until the next Update_REQ, when the added
		        // dirty item makes the parameter comparison fail.
		        FvDataList viewParams = viewContext.getItem("ViewParameters", FvDataList.class);
		        if (viewParams != null) {
		            // mark as dirty
                    viewParams.insertItem(new FvDataLong("dirty", 1));
                }
            }
		}
	}

    /**
     * Returns 0 when no job has the UUID or the query fails; importJobs treats 0 as "not imported
     * yet".
     */
    private long findJobIdByUniqueId(String uuid) {
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            Cursor cursor = db.rawQuery("select ID from Job where UniqueID=?", new String[] {uuid});
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            Trace.e(TAG, "Unable to find job by UUID", e);
        }
        return 0;
    }

    /**
     * Only non-archived jobs match; among several jobs with the same ItemNo the first row returned
     * wins, and 0 means none.
     */
    private long findJobIdByAuftragNr1(String auftragNr1) {
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            Cursor cursor = db.rawQuery("select ID from Job where ArchiveFlag <> 1 and ItemNo=?", new String[] {auftragNr1});
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            Trace.e(TAG, "Unable to find job by AuftragNr1", e);
        }
        return 0;
    }

    /**
     * Works through each Catalog entry in order. An ImportException stops the remaining entries,
     * while jobs already inserted stay, because each insert commits its own transaction. Job_New
     * entries whose UUID already exists abort with AlreadyImported_IND, whereas Job_Partial
     * entries with a known UUID are skipped with a warning.
     */
    private List<Long> importJobs(FvDataList fvDataIn) throws Exception {
		List<Long> jobIds = new ArrayList<>();
        FvDataList catalog = fvDataIn.getItemOrThrow("Catalog", FvDataList.class);
        FvDataList items = fvDataIn.getItemOrThrow("Items", FvDataList.class);

        for (IFvData catalogItem : catalog) {
            // Each catalog entry is cast to FvDataList; an item of any other type throws
            // ClassCastException and ends the import.
            FvDataList catalogItemList = (FvDataList) catalogItem;
            String type = catalogItemList.getValueAsString("Type", "none");
            String uuid = catalogItemList.getValueAsString("UniqueID", "none");
            String auftragNr1 = catalogItemList.getValueAsString("AuftragNr1", "none");
            String updateCheck = catalogItemList.getValueAsString("UpdateCheck", "none");

            FvDataLong fvDataVersion = catalogItemList.getItem("Version", FvDataLong.class);
            // A missing Version counts as 0, which fails the version checks of both job types.
            long version = fvDataVersion != null ? fvDataVersion.mValue : 0;

            int appVersionCode;
            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                appVersionCode = packageInfo.versionCode;
            } catch (Exception e) {
                Trace.e(TAG, "Unable to get appVersionCode", e);
                appVersionCode = 0;
            }

            FvDataLong fvDataMinVersionCode = catalogItemList.getItem("MinAppVersionCode", FvDataLong.class);
            int minAppVersionCode = fvDataMinVersionCode != null ? (int) fvDataMinVersionCode.mValue : 0;

            // With MinAppVersionCode 120 and an installed versionCode of 115, the import stops
            // with AppVersionError_IND carrying MinExpected 120 and Actual 115; a missing minimum
            // counts as 0 and always passes.
            if (appVersionCode < minAppVersionCode) {
                Trace.e(TAG, "AppVersionError: MinExpected " + minAppVersionCode + " Actual " + appVersionCode);
                FvDataList eventProperties = new FvDataList("List")
                        .insertItem(new FvDataLong("MinExpected", minAppVersionCode))
                        .insertItem(new FvDataLong("Actual", appVersionCode));
                throw new ImportException("AppVersionError_IND", eventProperties);
            }

            if (type.equals("Job_New")) {
                long jobId;
                if (version < 2) {
                    Trace.e(TAG, "VersionError: MinExpected 2 Actual " + version);
                    FvDataList eventProperties = new FvDataList("List")
                            .insertItem(new FvDataLong("MinExpected", 2))
                            .insertItem(new FvDataLong("Actual", version));
                    throw new ImportException("VersionError_IND", eventProperties);
                }
                if ((jobId = findJobIdByUniqueId(uuid)) == 0) {
                    FvDataList itemToImport = null;
                    // The Items list is matched against the catalog by UniqueID; the first JobItem
                    // with an equal UniqueID is imported.
                    for (IFvData item : items) {
                        if (item.getFeature().equals("JobItem") && item instanceof FvDataList) {
                            FvDataList jobItem = (FvDataList)item;
                            if (jobItem.getValueAsString("UniqueID", "n/a").equals(uuid)) {
                                itemToImport = jobItem;
                                break;
                            }
                        }
                    }
                    if (itemToImport != null) {
                        jobIds.add(insertJobs(itemToImport));
                    } else {
                        throw new ImportException("ImportError_IND");
                    }
                } else {
                    throw new ImportException("AlreadyImported_IND");
                }
            } else if (type.equals("Job_Partial")) {
                long jobId;
                if (version < 1) {
                    Trace.e(TAG, "VersionError: MinExpected 1 Actual " + version);
                    FvDataList eventProperties = new FvDataList("List")
                            .insertItem(new FvDataLong("MinExpected", 1))
                            .insertItem(new FvDataLong("Actual", version));
                    throw new ImportException("VersionError_IND", eventProperties);
                }
                if ((jobId = findJobIdByUniqueId(uuid)) == 0) {
                    // Only with "KeepOrderId" is an existing non-archived job with the same ItemNo
                    // updated in place; otherwise a new row is inserted.
                    if (updateCheck.equals("KeepOrderId")) {
                        jobId = findJobIdByAuftragNr1(auftragNr1);
                    } else {
                        jobId = 0;
                    }
                    FvDataList itemToImport = null;
                    for (IFvData item : items) {
                        if (item.getFeature().equals("JobItem") && item instanceof FvDataList) {
                            FvDataList jobItem = (FvDataList) item;
                            if (jobItem.getValueAsString("UniqueID", "n/a").equals(uuid)) {
                                itemToImport = jobItem;
                                break;
                            }
                        }
                    }
                    if (itemToImport != null) {
                        jobIds.add(insertPartialJob(itemToImport, jobId));
                    } else {
                        throw new ImportException("ImportError_IND");
                    }
                } else {
                    Trace.w(TAG, "Job already imported.");
                }
            } else {
                Trace.w(TAG, "Unknown item type: " + type);
            }
        }

        return jobIds;
	}

	/**
	 * Inserts the whole job tree in one transaction, so a failing child rolls back the root as
	 * well. Views are refreshed after commit, and the root's row ID is returned.
	 */
	private long insertJobs(FvDataList jobs) throws Exception {
		Trace.d(TAG, "insert job: " + jobs);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.beginTransaction();
		long rootJobId;
		try {
			rootJobId = insertJobsImpl(db, jobs, 0);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		onDbContentChanged();
		return rootJobId;
	}

	/**
	 * A non-zero jobId updates that job; 0 inserts a new one. Either way, the ID of the affected
	 * row is returned.
	 */
	private long insertPartialJob(FvDataList jobItem, long jobId) throws Exception {
		Trace.d(TAG, "insert job: " + jobItem);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
            if (jobId != 0) {
                jobId = updatePartialJobImpl(db, jobItem, jobId);
            } else {
                jobId = insertPartialJobImpl(db, jobItem);
            }
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		onDbContentChanged();
		return jobId;
	}

    /**
     * Only Doc, stored as serialized text, and SeqNo are taken from the item; all other columns of
     * the existing job keep their values.
     */
    private long updatePartialJobImpl(SQLiteDatabase db, FvDataList jobItem, long jobId) {
        ContentValues values = new ContentValues();
        for (IFvData data : jobItem) {
            String feature = data.getFeature();

            if (data instanceof FvDataList) {
                if (feature.equals("Doc")) {
                    values.put(feature, FvDataXmlStreamer.streamLight(data));
                }
            } else if (feature.equals("SeqNo")) {
                values.put("SeqNo", data.getValue());
            }

            values.put("ModificationTime", System.currentTimeMillis());
            db.update("Job", values, "ID=?", new String[] { Long.toString(jobId) });
        }
        return jobId;
    }

	/**
	 * Inserts a single job without nested children. Scalar items are copied into columns named by
	 * their feature; lists whose feature starts with "Doc" are serialized, and other lists are
	 * dropped. Parent links are resolved in both directions, so import order does not matter: a
	 * child with RefItemNo "A1" imported first gets no parent, and a later job with ItemNo "A1"
	 * sets the child's ParentID to its own row ID.
	 */
	private long insertPartialJobImpl(SQLiteDatabase db, FvDataList jobs) throws Exception {
		ContentValues values = new ContentValues();
		for (IFvData data : jobs) {
		    String feature = data.getFeature();

		    if (data instanceof FvDataList) {
		        if (feature.startsWith("Doc")) {
                    values.put(feature, FvDataXmlStreamer.streamLight(data));
                }
		        continue;
            }

			if (feature.equals("UniqueID") && data instanceof FvDataString) {
				values.put("UniqueID", data.getValue());
			} else if (feature.equals("RefItemNo") && data instanceof FvDataString && !StringUtils.isEmpty(data.getValue())) {
				values.put("RefItemNo", data.getValue());

				String refItemNo = data.getValue();
				// Narrows the parent lookup to one class when given; RefClassID is also stored as
				// a column of its own through the last branch.
				String refClassID = jobs.getValueAsString("RefClassID", null);
				Cursor cursor;
				if (refClassID != null) {
					cursor = db.query("Job", new String[]{"ID"}, "ItemNo=? AND ClassID=?", new String[]{refItemNo, refClassID}, null, null, null);
				} else {
					cursor = db.query("Job", new String[]{"ID"}, "ItemNo=?", new String[]{refItemNo}, null, null, null);
				}
				try {
					if (cursor.moveToFirst()) {
						int parentId = cursor.getInt(0);
						values.put("ParentID", parentId);
					}
				} finally {
					cursor.close();
				}
			} else {
				values.put(feature, data.getValue());
			}
		}

		long rowId = -1;
		// An item without usable fields inserts nothing and returns -1.
		if (values.size() > 0) {
			if (!values.containsKey("StateID"))
				values.put("StateID", 0);
			if (!values.containsKey("StateIDBackend"))
				values.put("StateIDBackend", 0);
			// A new job starts in StateID 0 unless the item sets one, so with JobtypID "7" the
			// priority path is "7/0/Prio".
			if (!values.containsKey("SeqNo") && values.containsKey("JobtypID")) {
				String SeqNo = getStatePrio(values.getAsString("StateID"), values.getAsString("JobtypID")); 
				values.put("SeqNo", SeqNo);				
			}

			long time = System.currentTimeMillis();
			values.put("ArchiveFlag", 0);
			values.put("CreationTime", time);
			values.put("ModificationTime", time);
			rowId = db.insert("Job", null, values);
			if (rowId < 0) {
				throw new Exception("Unable to insert job: " + values);
			}
			// Adopts jobs imported earlier whose RefItemNo points to this job's ItemNo and whose
			// RefClassID is empty or equals this job's ClassID.
			if (values.containsKey("ItemNo")) {
				String itemNo = values.getAsString("ItemNo");
				String classId = values.getAsString("ClassID");
                ContentValues value = new ContentValues();
                value.put("ParentID", rowId);
                value.put("ModificationTime", System.currentTimeMillis());
                db.update("Job", value, "RefItemNo=? AND (RefClassID IS NULL OR RefClassID=?)", new String[] {itemNo, classId});
            }
		}

		return rowId;
	}
	
	/**
	 * Inserts one job and then recurses into its "Jobs" list, passing the new row ID as parentID;
	 * only a positive parentID is written, so root rows keep a null ParentID. The root's row ID is
	 * returned, and child IDs are not collected.
	 */
	private long insertJobsImpl(SQLiteDatabase db, FvDataList jobs, long parentID) throws Exception {
		ContentValues values = new ContentValues();
		if (parentID > 0) {
			values.put("ParentID", Long.valueOf(parentID));
		}
		for (IFvData data : jobs) {
		    String feature = data.getFeature();

		    if (data instanceof FvDataList) {
		        // The nested "Jobs" list is skipped here by the continue and handled after this
		        // row's insert, when its parent ID is known.
		        if (feature.startsWith("Doc")) {
                    values.put(feature, FvDataXmlStreamer.streamLight(data));
                }
		        continue;
            } 
		    
		    if (feature.equals("UniqueID") && data instanceof FvDataString) {
				values.put("UniqueID", data.getValue());
			} else {
				values.put(feature, data.getValue());
			}
		}
		
		long rowId = -1;
		if (values.size() > 0) {			
			// The same defaults as in insertPartialJobImpl, so full and partial imports start jobs
			// in the same state.
			if (!values.containsKey("StateID"))
				values.put("StateID", 0);
			if (!values.containsKey("StateIDBackend"))
				values.put("StateIDBackend", 0);
			if (!values.containsKey("SeqNo") && values.containsKey("JobtypID")) {
				String SeqNo = getStatePrio(values.getAsString("StateID"), values.getAsString("JobtypID")); 
				values.put("SeqNo", SeqNo);				
			}
				
			long time = System.currentTimeMillis();
			values.put("ArchiveFlag", 0);
			values.put("CreationTime", time);
			values.put("ModificationTime", time);
			
			rowId = db.insert("Job", null, values);
			if (rowId < 0) {
				throw new Exception("Unable to insert job: " + values);
			}
		}
		
		FvDataList nestedJobs = jobs.getItem("Jobs", FvDataList.class);
		if (nestedJobs != null) {
			for (IFvData data : nestedJobs) {
				insertJobsImpl(db, (FvDataList)data, rowId);
			}
		}

		return rowId;
	}

	/**
	 * Archives only this row; its child jobs keep their ArchiveFlag.
	 */
	private void archiveJob(long jobID) {
		Trace.i(TAG, "archive job: " + jobID);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.execSQL("update Job set ArchiveFlag=1 where ID=?", new Object[] { jobID });
	}
	
	/**
	 * Returns the Prio value from the ack groups, or null when state, job type or ack groups are
	 * missing or no entry exists; callers then leave SeqNo unset.
	 */
	private String getStatePrio(String state, String jobtypID) {
		if (state == null) {
			Trace.w(TAG, "getStatePrio: state == null");
			return null;
		}
		if (jobtypID == null) {
			Trace.w(TAG, "getStatePrio: jobtypID == null");
			return null;	
		}
		if (mAckGroups == null) {
			Trace.w(TAG, "getStatePrio: mAckGroups == null");
			return null;
		}
		
		// Job type "3" with state "15" gives the lookup path "3/15/Prio".
		String prioPath = (new StringBuilder(jobtypID)).append("/").append(state).append("/Prio").toString();
		try {
			IFvData prioData = mAckGroups.findItemOrThrow(prioPath);			
			return prioData.getValue();
		} catch (FvDataException e) {
			Trace.w(TAG, "getStatePrio: prio not found for jobtypID " + jobtypID + ", state " + state, e);
		}
		return null;
	}
	
	private void createView(FvDataList requestParams) {
		String viewName = requestParams.getValueAsString("Name", null);
		// The config is loaded once per view name and reused for every later context of that view.
		FvDataList viewConfig = mViewConfigs.get(viewName);
		if (viewConfig == null) {
            try {
                viewConfig = (FvDataList) loadConfig(viewName);
            } catch (Exception e) {
                Trace.e(TAG, "could not unstream config", e);
                return;
            }
            mViewConfigs.put(viewName, viewConfig);
        }
		createViewContext(viewName, viewConfig, requestParams);
	}
		
	private void createViewContext(String viewName, FvDataList viewConfig, FvDataList viewParameters) {

		// Items are inserted in order: config, parameters and ack groups go in before the model so
		// that query arguments can refer to them, and the model goes in before ack config and view
		// data, which are translated against the whole context. Later lookups use the features
		// ViewConfig and ViewParameters, so the loaded config and the request list are found only
		// under those names.
		FvDataList viewContext = new FvDataList("ViewCtx");
		try 
		{
			viewContext.insertItem(viewConfig);
			viewContext.insertItem(viewParameters);
			
			if (mAckGroups != null) 
				viewContext.insertItem(mAckGroups);

			FvDataList viewModel = createViewModel(viewConfig, viewContext);
			viewContext.insertItem(viewModel);

			FvDataList ackConfig = createAckConfig(viewConfig, viewContext);
            if (ackConfig != null) {
                viewContext.insertItem(ackConfig);
            }

            FvDataList viewData = createViewData(viewConfig, ackConfig, viewContext);
            if (viewModel.getValueAsString("IsEmpty", "false").equals("true")) {
                viewData.insertItem(new FvDataString("EmptyModel", "true"));
            }
            viewContext.insertItem(viewData);

			// The context is cached only after every part was built; on an exception nothing is
			// stored and no Update_IND is sent.
			mViewContexts.put(viewName, viewContext);

            sendPublicAppEventMessage("Orders", "View", "Update_IND", viewData);
		} catch (Exception e) {
			Trace.e(TAG, "createViewContex: " + viewContext.toString(), e);
		}
	}
	
	/**
	 * Runs each Query entry's SQL with arguments rendered by the string printer against the view
	 * context, and stores non-empty results under the query's feature. IsEmpty is added only when
	 * every query returned no rows.
	 */
	private FvDataList createViewModel(FvDataList viewConfig, IFvData viewContext) throws FvDataException {
				
		FvDataList viewModel = new FvDataList("ViewModel");
		boolean isEmpty = true;		
		FvDataList queryList = viewConfig.getItemOrThrow("Query", FvDataList.class);
		for (IFvData query : queryList) {
			if (query instanceof FvDataList) {
				FvDataList queryData = (FvDataList)query;
				String sql = queryData.getValueAsString("SQL", null);
				String[] args = null;
				FvDataList argList = queryData.getItem("Args", FvDataList.class);
				if (argList != null) {
					args = new String[argList.getNumItems()];
					int i = 0;
					for (IFvData arg : argList) {
						args[i++] = mStringPrinter.print(arg.getValue(), viewContext);
					}
				}
	        	SQLiteDatabase db = mDbHelper.getWritableDatabase();
        		FvDataList data = DbToFv.query(db, sql, args, queryData.getFeature());
				if (data.getNumItems() > 0) {
					viewModel.insertItem(data);
					isEmpty = false;
				}
			}
		}
		
		if (isEmpty) {
		    viewModel.insertItem(new FvDataString("IsEmpty", "true"));
		}
		
		return viewModel;
	}
	
	/**
	 * Returns the AckConfig section translated against the current context, or null when the view
	 * defines none.
	 */
	private FvDataList createAckConfig(FvDataList viewConfig, IFvData viewContext) {
		FvDataList ackDef = viewConfig.getItem("AckConfig", FvDataList.class);
		if (ackDef != null) {
			return (FvDataList)mStringPrinter.translateData(ackDef, viewContext); 
		}
		return null;
	}
	
	/**
	 * View data carries the view name, the ack config, the layout bindings and the optional
	 * translated ActionDef; this is the payload sent in Update_IND.
	 */
	private FvDataList createViewData(FvDataList viewConfig, IFvData ackConfig, FvDataList viewContext) {

		FvDataList viewData = new FvDataList("ViewData");
		viewData.insertItem(new FvDataString("ViewName", viewConfig.getValueAsString("Name", "n/a")));

        if (ackConfig != null) {
            viewData.insertItem(ackConfig);
        }
        FvDataList viewBindings = new FvDataList("ViewBindings");
        mLayoutBinder.translateViewBindings(viewBindings , viewConfig, viewContext);
        viewData.insertItem(viewBindings);
		FvDataList actionDef = viewConfig.getItem("ActionDef", FvDataList.class); 			
		if (actionDef != null) {
			IFvData action = mStringPrinter.translateData(actionDef, viewContext);
			if (action != null) {
				viewData.insertItem(action);
			}				
		}

        return viewData;
	}
	
	/**
	 * Re-runs the queries and publishes Update_IND only when the model differs from the stored
	 * one, so database changes that do not touch this view send no event. When the new ack config
	 * is null, the old one stays in the context.
	 */
	private void updateViewContext(FvDataList viewContext) {
		try 
		{			
			FvDataList viewConfig = viewContext.getItemOrThrow("ViewConfig", FvDataList.class);			
			
			FvDataList viewModel = createViewModel(viewConfig, viewContext);
			if (!viewModel.equals(viewContext.getItem("ViewModel"))) {
				viewContext.replaceOrInsertItem(viewModel);				
				
				FvDataList ackDef = createAckConfig(viewConfig, viewContext);
				if (ackDef != null) {
					viewContext.replaceOrInsertItem(ackDef);
				}				

				FvDataList viewData = createViewData(viewConfig, ackDef, viewContext);
                if (viewModel.getValueAsString("IsEmpty", "false").equals("true")) {
                    viewData.insertItem(new FvDataString("EmptyModel", "true"));
                }
                viewContext.replaceOrInsertItem(viewData);

                sendPublicAppEventMessage("Orders", "View", "Update_IND", viewData);
			}
		} catch (Exception e) {
			Trace.e(TAG, "Failed to update view context", e);
		}
	}		
	
	// functions to handle acks

    private static final String ARCHIVE_SELECTION =
            "ArchiveFlag=0 and (StateID=15 or StateID=2 or StateID=16) and ParentID is null and datetime((ModificationTime / 1000), 'unixepoch') < datetime('now', 'start of day', '-3 days')";
    /**
     * Picks non-archived root jobs whose first 23 characters of StartDateTime fall before the
     * start of today in local time.
     */
    private static final String ARCHIVE_OLD =
            "ArchiveFlag=0 and ParentID is null and datetime(substr(StartDateTime ,1,23)) < datetime('now', 'localtime','start of day')";
    private static final String ARCHIVE_ALL_SELECTION =
            "ArchiveFlag=0 and ParentID is null";
    /**
     * Selects archived root jobs untouched for more than seven days before the start of today in
     * UTC; onOrdersCleanupReq then deletes them along with their descendants and acks.
     */
    private static final String CLEANUP_SELECTION =
            "ParentID is null  and ArchiveFlag =1  and datetime((ModificationTime / 1000), 'unixepoch') < datetime('now', 'start of day', '-7 days') ";

	private static final String[] PROCESS_PROJECTION = new String[] { "ID", "AckDateTime" };
	private static final String[] JOBTYP_ID_PROJECTION = new String[] { "JobtypID" };
	/**
	 * Copies the job's current StateID, UniqueID, EquipmentID, AckUri, AckNamespace and DocContext
	 * into the new Ack row; ProcessedFlag 0 and SendState 0 queue it for processAcks and sendAcks.
	 */
	private static final String INSERT_ACK_SQL = "insert into Ack (JobID,ProcessedFlag,SendState,StateID,UniqueID,EquipmentID,AckDateTime,AckUri,AckNamespace,DocContext,Doc) select ID,0,0,StateID,UniqueID,EquipmentID,?,AckUri,AckNamespace,DocContext,?  from Job where ID=?";
	static final String VIEW_SHIPMENT_BY_ID_SQL = "select * from Job where ID=?";
	
	/**
	 * Stamps unprocessed acks oldest first. It stops at the first row processLocationData cannot
	 * handle and returns true; rows after that one are not stamped in this pass. With no rows, or
	 * all rows stamped, it returns false.
	 */
	private boolean processAcks() {
		boolean active = false;
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		String where = "ProcessedFlag=0";
		Cursor c = db.query("Ack", PROCESS_PROJECTION, where, null, null, null, "ID ASC");
		try {
			if (c.moveToFirst()) {
				while (!c.isAfterLast()) {
					if (!processLocationData(c, db)) {
						active = true;
						break;
					}
					c.moveToNext();
				}
			}
		} finally {
			c.close();
		}
		return active;
	}

	private static final String[] SEND_PROJECTION = new String[] { "ID", "StateID",
			"UniqueID", "EquipmentID", "AckDateTime", "AckUri", "AckNamespace",
			"LocationLat", "LocationLon", "LocationDateTime", "DocContext", "Doc" };

	/**
	 * AckDateTime is parsed only to check it; the location stored is the current best one at
	 * processing time, not the one at ack time. Without a location, only ProcessedFlag is set, so
	 * the ack is sent without a position.
	 */
	private boolean processLocationData(Cursor c, SQLiteDatabase db) {
		try {
			String id = c.getString(0);
			String strAckDate = DbHelper.getEntryOrNullString(c, "AckDateTime");

			// parse date/time
			try {
				DateTimeUtils.parseMachineReadableDateTime(strAckDate);

				Location loc = queryCurrentBestLocation();
				ContentValues values = new ContentValues();
				values.put("ProcessedFlag", 1);
				if (loc != null) {
					// Locale.US forces a dot as decimal separator, and %f gives six decimals: 48.1
					// becomes "48.100000".
					values.put("LocationLat", String.format(Locale.US, "%f", loc.getLatitude()));
					values.put("LocationLon", String.format(Locale.US, "%f", loc.getLongitude()));
					values.put("LocationDateTime", DateTimeUtils
							.formatMachineReadableDateTime(new Date(loc
									.getTime())));
				}
				Trace.i(TAG, "processLocationData: update " + values);
				db.update("Ack", values, "ID=" + id, null);
				return true;
			} catch (ParseException e) {
				Trace.e(TAG,"processLocationData: unable to parse date/time " + strAckDate,e);
				return false;
			}
		} catch (Exception e) {
			Trace.e(TAG, "processLocationData: Unexpected Error", e);
		}

		return false;
	}

	private Location queryCurrentBestLocation() {
        // ask location component for current best location
		ILocation location = (ILocation)com.torlerel.rt.core.Runtime.getComponent("Location");
		if (location != null) {
			return location.getCurrentBestLocation();
		} else {
			Trace.e(TAG, "queryCurrentBestLocation: Location component not found");
		}
		return null;
	}
	
	/**
	 * Sends every processed ack still in SendState 0; a successful hand-over marks it ENQUEUED,
	 * and a failed one stays at 0 and is retried on the next pass.
	 */
	private void sendAcks() {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();		
		String where = "ProcessedFlag=1 and SendState=0";
		Cursor c = db.query("Ack", SEND_PROJECTION, where, null, null, null, "ID ASC");
		try {
			if (c.moveToFirst()) {
				while (!c.isAfterLast()) {
					sendAck(c, db);
					c.moveToNext();
				}				
			}			
		} finally {
			c.close();
		}
	}	
	
	/**
	 * The context "Orders:<ackId>" lets the Comm Sent and Failed handlers find this Ack row again.
	 */
	private void sendAck(Cursor c, SQLiteDatabase db) {
		String id = c.getString(0);		
		String state = DbHelper.getEntryOrNullString(c, "StateID");
		String uuid = DbHelper.getEntryOrNullString(c, "UniqueID");
		String uri = DbHelper.getEntryOrNullString(c, "AckUri");
		String ns = DbHelper.getEntryOrNullString(c, "AckNamespace");		
		String ackDate = DbHelper.getEntryOrNullString(c, "AckDateTime");
		String lat = DbHelper.getEntryOrNullString(c, "LocationLat");
		String lon = DbHelper.getEntryOrNullString(c, "LocationLon");
		String date = DbHelper.getEntryOrNullString(c, "LocationDateTime");
		
		IFvData context = null;		
		int col = c.getColumnIndex("Doc");
		// Doc holds the serialized ack data stored by insertAckIntoDb, and DocContext the one
		// copied from the job.
		if (!c.isNull(col)) {
			String ctxstr = c.getString(col);			
			context = FvDataXmlStreamer.unstreamLight(new StringReader(ctxstr));
		}
		
		IFvData msgContext = null;
		col = c.getColumnIndex("DocContext");
		if (!c.isNull(col)) {
			String ctxstr = c.getString(col);
			msgContext = FvDataXmlStreamer.unstreamLight(new StringReader(ctxstr));
		}
		
		boolean success = sendAckImpl("Orders:" + id, state, uuid, uri, ns, ackDate, lat, lon, date, context, msgContext);
	
		if (success) {
			ContentValues values = new ContentValues();
			values.put("SendState", DatabaseHelper.SEND_STATE_ENQUEUED);
			db.update("Ack", values, "ID=?", new String[] { id });
		}
	}

	/**
	 * State and URI are required. A fleetdev URI builds a CommSrvFleetDev message; any other
	 * scheme builds a SOAP SaveFahrzeugRueckmeldung call, which also needs namespace and UUID.
	 * Returns true only when the Comm component accepted the message, and every exception is
	 * logged and returns false.
	 */
	private boolean sendAckImpl(String ctx, String state, String uuid, String uri, String ns,
								String ackDate, String lat, String lon, String date,
								IFvData context, IFvData msgContext) {
		if ((state != null) && (uri != null)) {
			try {
				FvDataList dataList = new FvDataList("MainList");

				if ("fleetdev".equals(Uri.parse(uri).getScheme())) {
					// Add service data for CommSrvFleetDev
					dataList.insertItem((new FvDataList("ServiceData"))
							.insertItem(new FvDataString("Name", "CommSrvFleetDev"))
							.insertItem(new FvDataString("Ctx", ctx))
							.insertItem(new FvDataString("Uri", uri))
							.insertItem(new FvDataLong("TTL", 0)));
					FvDataList messageData = new FvDataList("MessageData");
					// The state must be numeric here; otherwise Long.valueOf throws and the send
					// returns false.
					messageData.insertItem(new FvDataLong("Macro", Long.valueOf(state)));

					if (ackDate != null) {
						try {
							Date eventTimeDate = DateTimeUtils.parseMachineReadableDateTime(ackDate);
							messageData.insertItem(new FvDataLong("EventTime", eventTimeDate.getTime())); // ms
						} catch (Exception e) {
							Trace.e(TAG, "Failed to set event time", e);
						}
					}
					if (date != null) {
						try {
							Date posTimeDate = DateTimeUtils.parseMachineReadableDateTime(date);
							messageData.insertItem(new FvDataLong("PosTime", posTimeDate.getTime())); // ms
						} catch (Exception e) {
							Trace.e(TAG, "Failed to set location time", e);
						}
					}
					if (lat != null) {
						messageData.insertItem(new FvDataString("PosLat", lat));
					}
					if (lon != null) {
						messageData.insertItem(new FvDataString("PosLon", lon));
					}
					messageData.insertItem(new FvDataLong("MessageType", 4));
					if (msgContext instanceof FvDataList) {
						messageData.insertItem(new FvDataList("Context").insertAll((FvDataList) msgContext));
					}

					// Tokens needed: 160/165
					FvDataList tokens = new FvDataList("Tokens");

					// Tokens 160 and 165 are generated only when the Doc context does not already
					// carry them.
					boolean has160Item = false, has165Item = false;

					if (context instanceof FvDataList) {
						has160Item = ((FvDataList) context).findItem("160") != null;
						has165Item = ((FvDataList) context).findItem("165") != null;
					}

					if (!has160Item) {
						String driver1Id = DriverIdHelper.getDriver1IdFromDataMgr();
						if (StringUtils.isEmpty(driver1Id)) {
							// Falls back to "unknown" when the data manager has no driver 1 ID.
							driver1Id = "unknown";
						}
						tokens.insertItem(new FvDataString("160", driver1Id));
					}

					if (!has165Item) {
						String totalVehDist = "0";

						// query totalVehDist signal from data manager
						IDataMgr datamgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
						if (datamgr != null) {
							Signal totalVehDistSig = datamgr.getSignal("int_TotalVehDist");
							if (totalVehDistSig.getStatus() == SignalStatus.VALID && totalVehDistSig.getValue() instanceof FvDataFloat) {
								// The distance signal is used only when valid and a float, and is
								// rounded down: 12345.9 becomes "12345"; otherwise "0" is sent.
								totalVehDist = String.valueOf((long) Math.floor(((FvDataFloat) totalVehDistSig.getValue()).mValue));
							}
						}

						tokens.insertItem(new FvDataString("165", totalVehDist));
					}

					// Doc context items are appended after the generated tokens, followed by an
					// empty "240" token.
					if (context instanceof FvDataList) {
						tokens.insertAll((FvDataList) context);
					}
					tokens.insertItem(new FvDataString("240", ""));
					messageData.insertItem(tokens);

					dataList.insertItem(messageData);
				} else {
					// Add service data for CommSrvSoap
					if (ns == null || uuid == null) {
						// Caught below and reported as a failed send, so the Ack row stays in
						// SendState 0 and is retried on each pass.
						throw new RuntimeException("AckNamespace or UniqueID not found");
					}

					dataList.insertItem((new FvDataList("ServiceData"))
							.insertItem(new FvDataString("Name", "CommSrvSoap"))
							.insertItem(new FvDataString("Ctx", ctx))
							.insertItem(new FvDataString("Uri", uri))
							.insertItem(new FvDataLong("TTL", 0)));
					FvDataList messageData = (new FvDataList("MessageData"))
							.insertItem(new FvDataString("Namespace", ns))
							.insertItem(new FvDataString("Method", "SaveFahrzeugRueckmeldung"));
					FvDataList bodyElem = new FvDataList("Body");
					FvDataList rueckmeldung = new FvDataList("fahrzeugRueckmeldung");
					bodyElem.insertItem(rueckmeldung);
					rueckmeldung.insertItem(new FvDataString("Uuid", uuid));
					// Each SOAP ack also carries the app versionCode, the device IMEI and the
					// driver name; each of these becomes an empty string when it cannot be read.
					rueckmeldung.insertItem(new FvDataString("AppVersion", getAppVersion()));
					rueckmeldung.insertItem(new FvDataString("DeviceImei", getDeviceImei()));
					rueckmeldung.insertItem(new FvDataString("DriverName", getDriverName()));
					if (ackDate != null) {
						rueckmeldung.insertItem(new FvDataString("QuittungZeitExt_ObuZeit", ackDate));
					}
					rueckmeldung.insertItem(new FvDataString("QuittungTyp_Passomakro_Typ_State", state));
					if (date != null) {
						rueckmeldung.insertItem(new FvDataString("PositionZeit", date));
					}
					if (lat != null) {
						rueckmeldung.insertItem(new FvDataString("Latitude", lat));
					}
					if (lon != null) {
						rueckmeldung.insertItem(new FvDataString("Longitude", lon));
					}
					if (context instanceof FvDataList) {
						rueckmeldung.insertAll((FvDataList) context);
					}

					messageData.insertItem(bodyElem);
					dataList.insertItem(messageData);
				}

				ICommunication comm = (ICommunication) com.torlerel.rt.core.Runtime
						.getComponent("Comm");
				if (comm != null) {
					if (comm.sendMessage(dataList)) {
						return true;
					} else {
						Trace.e(TAG, "sendAckImpl: comm.sendMessage() failed.");
					}
				} else {
					Trace.e(TAG,"sendAckImpl: unable to get reference to communication component");
				}
			} catch (Exception e) {
				Trace.e(TAG, "Unable to send Ack Ctx " + ctx + ": " + e.getMessage());
			}
		} else {
			Trace.e(TAG, "AckState or AckUri not found for Ack Ctx " + ctx);
		}

		return false;
	}

	/**
	 * On battery while idle, the interval doubles on each call up to min(120, shutdownTimeout/2):
	 * with a timeout of 600 it runs 10, 20, 40, 80, 120, and with 60 it runs 10, 20, 30. In ACTIVE
	 * or IDLE_CHARGING it drops back to 10; other states, or a missing SystemCtrl, leave it
	 * unchanged.
	 */
	private void updateProcessInterval() {
		int processInterval = mProcessInterval;

		ISystemCtrl systemCtrl = (ISystemCtrl)com.torlerel.rt.core.Runtime.getComponent("SystemCtrl");
		if (systemCtrl != null) {
			switch (systemCtrl.getCurrentState()) {
			case IDLE_BATTERY:
				processInterval = mProcessInterval * 2;
				processInterval = Math.min(processInterval, (int)Math.min(120, systemCtrl.getShutdownTimeout() / 2));
				break;
			case IDLE_CHARGING:
				processInterval = MIN_PROCESS_INTERVAL;
				break;
			case ACTIVE:
				processInterval = MIN_PROCESS_INTERVAL;
				break;
			default:
				break;
			}
		}

		if (processInterval != mProcessInterval) {
			Trace.d(TAG, "Setting process interval to " + processInterval);
			mProcessInterval = processInterval;
		}
	}

	// functions to get AppVersion, DeviceImei and DriverName

    private String getAppVersion() {
        try {
            PackageManager manager = mContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
            return String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Returns the IMEI only when READ_PHONE_STATE is granted and the device reports one; otherwise
     * an empty string.
     */
    @SuppressWarnings("deprecation")
    private String getDeviceImei() {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE); //gets the current TelephonyManager
            String imei = tm.getDeviceId();
            if (imei != null) {
                return imei;
            }
        }
        return "";
    }

    /**
     * Uses the text before the first "@" in the name of the first Google account; without such an
     * account, the result is an empty string.
     */
    private String getDriverName() {
        // get google accounts
        AccountManager accountManager = AccountManager.get(mContext);
        Account[] accounts = accountManager.getAccountsByType("com.google");

        List<String> possibleEmails = new LinkedList<>();
        for (Account account : accounts) {
            possibleEmails.add(account.name);
        }

        if (!possibleEmails.isEmpty() && possibleEmails.get(0) != null) {
            String[] parts = possibleEmails.get(0).split("@");
            if (parts.length > 0 && parts[0] != null)
                return parts[0];
            else return "";
            }
        else return "";
    }

    /**
     * The fixed notification ID 1 makes each rejection replace the previous notice; the text
     * includes the device IMEI.
     */
    private void showAckRejectedNotification() {
	    Resources resource = mContext.getResources();
        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(mContext, "default")
                .setSmallIcon(R.drawable.ic_statusbar_warning)
                .setContentTitle(resource.getString(R.string.orders_ack_rejected_notif_title))
                .setContentText(resource.getString(R.string.orders_ack_rejected_notif_text, getDeviceImei()));
        notificationManager.notify(1, notificationBuilder.build());
    }

    /**
     * Throws when no row matches, so callers can roll back; with a null appState only
     * ModificationTime changes.
     */
    private void updateAppStateInDb(String jobId, String appState, SQLiteDatabase db) throws Exception {
        String where = "ID=?";
        String[] args = {jobId};

        ContentValues values = new ContentValues();
        values.put("ModificationTime", System.currentTimeMillis());
        if (appState != null) {
            values.put("AppState", appState);
        }
        int nUpdated = db.update("Job", values, where, args);
        if (nUpdated <= 0) {
            Trace.e(TAG, "updateAppStateInDb: Failed to update AppState in job " + jobId);
            throw new Exception("no rows updated");
        }
    }
}
