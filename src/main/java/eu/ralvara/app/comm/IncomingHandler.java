/*
 * Turns incoming Android Messages into EventBus events for the rest of the app. handleMessage
 * first posts each Message unchanged, then branches on its what code. Code 9 carries a Response
 * whose value is matched by runtime type and wrapped in a typed event. Code 6 carries a
 * StatusNotification, whose type picks an event; for new tours, stops, messages, alarms and system
 * notes, one of the static helpers first shows a status-bar notification (only when the Common hub
 * check passes) and plays the default notification sound. The helpers take their Context from the
 * Application singleton, so the application object must exist before any message arrives.
 */
package eu.ralvara.app.comm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.app.android.core.test.SystemTestsData;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.event.AlarmsEvent;
import eu.ralvara.app.event.AlertRevokedEvent;
import eu.ralvara.app.event.AssetResponseEvent;
import eu.ralvara.app.event.AssetSelectedEvent;
import eu.ralvara.app.event.BleDataEvent;
import eu.ralvara.app.event.BrakesEvent;
import eu.ralvara.app.event.BtDevConnDataEvent;
import eu.ralvara.app.event.BtDevConnDiagEvent;
import eu.ralvara.app.event.ChamberEvent;
import eu.ralvara.app.event.ChatPartnerEvent;
import eu.ralvara.app.event.CommunicationStatusEvent;
import eu.ralvara.app.event.CoolingFuelEvent;
import eu.ralvara.app.event.DevMgrDataEvent;
import eu.ralvara.app.event.DeviceConfigEvent;
import eu.ralvara.app.event.DeviceConfigReportEvent;
import eu.ralvara.app.event.DeviceConfigReportUpdatedEvent;
import eu.ralvara.app.event.DeviceConfigUpdatedEvent;
import eu.ralvara.app.event.DiagnosticsEvent;
import eu.ralvara.app.event.DoorLockEvent;
import eu.ralvara.app.event.DriverEvent;
import eu.ralvara.app.event.DrivingLicenceCheckEvent;
import eu.ralvara.app.event.DrivingTimesEvent;
import eu.ralvara.app.event.EBSEvent;
import eu.ralvara.app.event.EcoresponseEvent;
import eu.ralvara.app.event.ElevatingRoofEvent;
import eu.ralvara.app.event.IGurtUpdateEvent;
import eu.ralvara.app.event.IGurtsEvent;
import eu.ralvara.app.event.LiftDataEvent;
import eu.ralvara.app.event.LoginEvent;
import eu.ralvara.app.event.LoginStateEvent;
import eu.ralvara.app.event.LogoutEvent;
import eu.ralvara.app.event.MaintenanceConfigDataEvent;
import eu.ralvara.app.event.MaintenanceDataUpdatedEvent;
import eu.ralvara.app.event.MaintenanceDiagnosticsDataEvent;
import eu.ralvara.app.event.MaintenanceParamsDataEvent;
import eu.ralvara.app.event.MaintenanceSignalsDataEvent;
import eu.ralvara.app.event.MaintenanceTRCDataEvent;
import eu.ralvara.app.event.MapResponseEvent;
import eu.ralvara.app.event.MessagesEvent;
import eu.ralvara.app.event.NewAlarmEvent;
import eu.ralvara.app.event.NewMessageEvent;
import eu.ralvara.app.event.NewStopAvailableEvent;
import eu.ralvara.app.event.NewSysNotificationEvent;
import eu.ralvara.app.event.NewTourAvailableEvent;
import eu.ralvara.app.event.RequestACKEvent;
import eu.ralvara.app.event.ShipmentEvent;
import eu.ralvara.app.event.StopPictureUploadedEvent;
import eu.ralvara.app.event.SysNotificationsEvent;
import eu.ralvara.app.event.SystemTestsEvent;
import eu.ralvara.app.event.TPMSEvent;
import eu.ralvara.app.event.TaskEvent;
import eu.ralvara.app.event.TaskPictureUploadedEvent;
import eu.ralvara.app.event.TempChartEvent;
import eu.ralvara.app.event.TempLogEvent;
import eu.ralvara.app.event.TempLogUpdateEvent;
import eu.ralvara.app.event.TemperatureLogEvent;
import eu.ralvara.app.event.TemperaturesEvent;
import eu.ralvara.app.event.TourEvent;
import eu.ralvara.app.event.TourOrJobCancelledEvent;
import eu.ralvara.app.event.TourStopEvent;
import eu.ralvara.app.event.TrailerEvent;
import eu.ralvara.app.event.VehicleEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Alarms;
import eu.ralvara.common.model.AssetResponse;
import eu.ralvara.common.model.Brakes;
import eu.ralvara.common.model.BtDevConnData;
import eu.ralvara.common.model.BtDevConnDiag;
import eu.ralvara.common.model.Chamber;
import eu.ralvara.common.model.CommunicationState;
import eu.ralvara.common.model.CoolingFuel;
import eu.ralvara.common.model.DevMgrData;
import eu.ralvara.common.model.DeviceConfig;
import eu.ralvara.common.model.Diagnose;
import eu.ralvara.common.model.DoorLock;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DrivingLicenceCheck;
import eu.ralvara.common.model.DrivingTime;
import eu.ralvara.common.model.DrivingTimeSL;
import eu.ralvara.common.model.Ebs;
import eu.ralvara.common.model.Ecoresponse;
import eu.ralvara.common.model.ElevatingRoof;
import eu.ralvara.common.model.GWProConfig;
import eu.ralvara.common.model.GWProDiagnostics;
import eu.ralvara.common.model.GWProParams;
import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.GWProTempRecCalibration;
import eu.ralvara.common.model.GWProTempRecCalibrationNotSupported;
import eu.ralvara.common.model.IGurt;
import eu.ralvara.common.model.IGurts;
import eu.ralvara.common.model.InitResponse;
import eu.ralvara.common.model.LiftData;
import eu.ralvara.common.model.LoginState;
import eu.ralvara.common.model.MapDataFormat;
import eu.ralvara.common.model.Partner;
import eu.ralvara.common.model.Response;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.StatusNotification;
import eu.ralvara.common.model.StopPictureResponse;
import eu.ralvara.common.model.SysNotifications;
import eu.ralvara.common.model.TPMS;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.TaskPictureResponse;
import eu.ralvara.common.model.TemperatureLog;
import eu.ralvara.common.model.Temperatures;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;
import eu.ralvara.common.model.Trailer;
import eu.ralvara.common.model.Vehicle;
import eu.ralvara.common.model.boxconfig.report.DeviceConfigReport;
import eu.ralvara.common.model.connect.BleData;
import eu.ralvara.common.model.templog.TempLog;

import java.util.ArrayList;
import java.util.List;

/**
 * A Handler subclass, so handleMessage runs on the thread of the Looper the instance is bound to,
 * and every EventBus post below is made from that thread.
 */
public class IncomingHandler extends Handler {

    /**
     * Dispatches a single message. The raw post always comes first, so Message subscribers see
     * every code, including ones the switch ignores, before any typed event built from it.
     */
    @Override
    public void handleMessage(Message m) {

        // Posting the Message object itself lets subscribers read fields such as arg1 or the
        // payload directly, even for codes that map to no typed event.
        EventBus.getDefault().post(m);

        // Five codes get special handling (9, 6, 11, 12, 10); any other code goes to the base
        // Handler after the raw post.
        switch (m.what) {
            case 9: // response data
                // The payload must be a Response for this cast to succeed. The instanceof chain
                // below is tested top to bottom and stops at the first match. A null value matches
                // no branch, so only the raw Message is posted.
                Response respone = (Response) MessageHelper.extractData(m);

                // The Driver branch does one thing the other branches don't: it records the
                // current tour of the logged-in driver before publishing the event.
                if (respone.getValue() instanceof Driver) {
                    Driver driver = (Driver) respone.getValue();
                    // The stored tour id is updated only when a driver is logged in, the received
                    // driver is that same driver and the driver has a current tour. Example:
                    // logged-in id "D1", received driver "D1" with tour "T7" stores "T7"; a driver
                    // "D2" or a tour of null leaves the stored value as it was.
                    String ldid = Common.getLoggedInDriverId(Application.getInstance());
                    if (ldid != null && ldid.equals(driver.getUniqueId()) && driver.getActualTour() != null) {
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background, so a subscriber to the DriverEvent posted below already
                        // reads the new "last.tour.id".
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
                        SharedPreferences.Editor e = sp.edit();
                        e.putString("last.tour.id", driver.getActualTour().getUniqueId());
                        e.apply();
                    }
                    // Posted for every Driver, whether or not the tour id was stored.
                    EventBus.getDefault().post(new DriverEvent(driver));

                } else if (respone.getValue() instanceof Vehicle) {
                    Vehicle vehicle = (Vehicle) respone.getValue();
                    EventBus.getDefault().post(new VehicleEvent(vehicle));

                } else if (respone.getValue() instanceof Tour) {
                    Tour tour = (Tour) respone.getValue();
                    EventBus.getDefault().post(new TourEvent(tour));

                } else if (respone.getValue() instanceof Trailer) {
                    Trailer trailer = (Trailer) respone.getValue();
                    EventBus.getDefault().post(new TrailerEvent(trailer));

                } else if (respone.getValue() instanceof List) {
                    // Any List value is taken as a message list and cast to ArrayList, so the
                    // runtime list must be an ArrayList for the cast to succeed.
                    ArrayList messages = (ArrayList) respone.getValue();
                    EventBus.getDefault().post(new MessagesEvent(messages));

                } else if (respone.getValue() instanceof TourStop) {
                    TourStop stop = (TourStop) respone.getValue();
                    EventBus.getDefault().post(new TourStopEvent(stop));

                } else if (respone.getValue() instanceof Shipment) {
                    Shipment shipment = (Shipment) respone.getValue();
                    EventBus.getDefault().post(new ShipmentEvent(shipment));

                } else if (respone.getValue() instanceof TaskPictureResponse) {
                    TaskPictureResponse res = (TaskPictureResponse) respone.getValue();
                    EventBus.getDefault().post(new TaskPictureUploadedEvent(res));

                } else if (respone.getValue() instanceof StopPictureResponse) {
                    StopPictureResponse res = (StopPictureResponse) respone.getValue();
                    EventBus.getDefault().post(new StopPictureUploadedEvent(res));

                } else if (respone.getValue() instanceof TempLog) {
                    TempLog tempLog = (TempLog) respone.getValue();
                    EventBus.getDefault().post(new TempLogEvent(tempLog));

                } else if (respone.getValue() instanceof TemperatureLog) {
                    // TempLog and TemperatureLog are separate types and lead to separate events
                    // (TempLogEvent above, TemperatureLogEvent here).
                    EventBus.getDefault().post(new TemperatureLogEvent((TemperatureLog) respone.getValue()));

                } else if (respone.getValue() instanceof InitResponse) {
                    InitResponse res = (InitResponse) respone.getValue();
                    // Unlike the other branches, the InitResponse is posted as is, without a
                    // wrapping event, so subscribers must take InitResponse itself as their event
                    // type.
                    EventBus.getDefault().post(res);

                } else if (respone.getValue() instanceof Brakes) {
                    Brakes res = (Brakes) respone.getValue();
                    EventBus.getDefault().post(new BrakesEvent(res));

                } else if (respone.getValue() instanceof Chamber) {
                    Chamber res = (Chamber) respone.getValue();
                    EventBus.getDefault().post(new ChamberEvent(res));

                } else if (respone.getValue() instanceof CoolingFuel) {
                    CoolingFuel res = (CoolingFuel) respone.getValue();
                    EventBus.getDefault().post(new CoolingFuelEvent(res));

                } else if (respone.getValue() instanceof DoorLock) {
                    DoorLock res = (DoorLock) respone.getValue();
                    EventBus.getDefault().post(new DoorLockEvent(res));

                } else if (respone.getValue() instanceof Ebs) {
                    Ebs res = (Ebs) respone.getValue();
                    EventBus.getDefault().post(new EBSEvent(res));

                } else if (respone.getValue() instanceof Ecoresponse) {
                    Ecoresponse res = (Ecoresponse) respone.getValue();
                    EventBus.getDefault().post(new EcoresponseEvent(res));

                } else if (respone.getValue() instanceof ElevatingRoof) {
                    ElevatingRoof res = (ElevatingRoof) respone.getValue();
                    EventBus.getDefault().post(new ElevatingRoofEvent(res));

                } else if (respone.getValue() instanceof TPMS) {
                    TPMS res = (TPMS) respone.getValue();
                    EventBus.getDefault().post(new TPMSEvent(res));

                } else if (respone.getValue() instanceof Diagnose) {
                    Diagnose res = (Diagnose) respone.getValue();
                    EventBus.getDefault().post(new DiagnosticsEvent(res));

                } else if (respone.getValue() instanceof Partner) {
                    Partner res = (Partner) respone.getValue();
                    EventBus.getDefault().post(new ChatPartnerEvent(res));

                } else if (respone.getValue() instanceof CommunicationState) {
                    CommunicationState res = (CommunicationState) respone.getValue();
                    // The same event type is also produced by code 12 through
                    // handleCommunicationState, so subscribers get CommunicationStatusEvent from
                    // both routes.
                    EventBus.getDefault().post(new CommunicationStatusEvent(res));

                } else if (respone.getValue() instanceof Temperatures) {
                    Temperatures res = (Temperatures) respone.getValue();
                    EventBus.getDefault().post(new TemperaturesEvent(res));

                } else if (respone.getValue() instanceof Alarms) {
                    Alarms res = (Alarms) respone.getValue();
                    EventBus.getDefault().post(new AlarmsEvent(res));

                } else if (respone.getValue() instanceof SysNotifications) {
                    SysNotifications res = (SysNotifications) respone.getValue();
                    EventBus.getDefault().post(new SysNotificationsEvent(res));

                } else if (respone.getValue() instanceof IGurts) {
                    IGurts res = (IGurts) respone.getValue();
                    // A collection of IGurt values becomes IGurtsEvent, while a single IGurt,
                    // tested next, becomes IGurtUpdateEvent.
                    EventBus.getDefault().post(new IGurtsEvent(res));

                } else if (respone.getValue() instanceof IGurt) {
                    IGurt res = (IGurt) respone.getValue();
                    EventBus.getDefault().post(new IGurtUpdateEvent(res));

                } else if (respone.getValue() instanceof LiftData) {
                    LiftData res = (LiftData) respone.getValue();
                    EventBus.getDefault().post(new LiftDataEvent(res));

                } else if (respone.getValue() instanceof DeviceConfig) {
                    DeviceConfig res = (DeviceConfig) respone.getValue();
                    EventBus.getDefault().post(new DeviceConfigEvent(res));

                } else if (respone.getValue() instanceof DeviceConfigReport) {
                    DeviceConfigReport res = (DeviceConfigReport) respone.getValue();
                    EventBus.getDefault().post(new DeviceConfigReportEvent(res));

                } else if (respone.getValue() instanceof Task) {
                    Task res = (Task) respone.getValue();
                    EventBus.getDefault().post(new TaskEvent(res));

                } else if (respone.getValue() instanceof AssetResponse) {
                    EventBus.getDefault().post(new AssetResponseEvent((AssetResponse) respone.getValue()));

                } else if (respone.getValue() instanceof LoginState) {
                    EventBus.getDefault().post(new LoginStateEvent((LoginState) respone.getValue()));

                } else if (respone.getValue() instanceof MapDataFormat) {
                    EventBus.getDefault().post(new MapResponseEvent((MapDataFormat) respone.getValue()));

                } else if (respone.getValue() instanceof DrivingTime) {
                    // Both driving-time types share one event class with two slots. The slot for
                    // the type that did not arrive is null, so subscribers must check which one is
                    // set.
                    EventBus.getDefault().post(new DrivingTimesEvent((DrivingTime) respone.getValue(), null));

                } else if (respone.getValue() instanceof DrivingTimeSL) {
                    EventBus.getDefault().post(new DrivingTimesEvent(null, (DrivingTimeSL) respone.getValue()));

                } else if (respone.getValue() instanceof DrivingLicenceCheck) {
                    EventBus.getDefault().post(new DrivingLicenceCheckEvent((DrivingLicenceCheck) respone.getValue()));

                } else if (respone.getValue() instanceof GWProSignals) {
                    EventBus.getDefault().post(new MaintenanceSignalsDataEvent((GWProSignals) respone.getValue()));

                } else if (respone.getValue() instanceof GWProParams) {
                    EventBus.getDefault().post(new MaintenanceParamsDataEvent((GWProParams) respone.getValue()));
                }
                else if (respone.getValue() instanceof GWProConfig) {
                    EventBus.getDefault().post(new MaintenanceConfigDataEvent((GWProConfig) respone.getValue()));
                }
                else if (respone.getValue() instanceof GWProDiagnostics) {
                    EventBus.getDefault().post(new MaintenanceDiagnosticsDataEvent((GWProDiagnostics) respone.getValue()));
                } else if (respone.getValue() instanceof GWProTempRecCalibration) {
                    // The boolean marks whether calibration is unsupported. Here it is false and
                    // the data is present; in the next branch it is true and the data is null.
                    EventBus.getDefault().post(new MaintenanceTRCDataEvent((GWProTempRecCalibration) respone.getValue(),false));
                }
                else if (respone.getValue() instanceof GWProTempRecCalibrationNotSupported) {
                    // Only the type of the value matters here; its contents are not passed on.
                    EventBus.getDefault().post(new MaintenanceTRCDataEvent(null,true));
                }
                else if (respone.getValue() instanceof DevMgrData) {
                    EventBus.getDefault().post(new DevMgrDataEvent((DevMgrData) respone.getValue()));
                }
                else if (respone.getValue() instanceof BtDevConnDiag) {
                    EventBus.getDefault().post(new BtDevConnDiagEvent((BtDevConnDiag) respone.getValue()));
                }
                else if (respone.getValue() instanceof BtDevConnData) {
                    EventBus.getDefault().post(new BtDevConnDataEvent((BtDevConnData) respone.getValue()));
                }
                else if (respone.getValue() instanceof SystemTestsData) {
                    EventBus.getDefault().post(new SystemTestsEvent((SystemTestsData) respone.getValue()));
                }
                else if (respone.getValue() instanceof BleData) {
                    EventBus.getDefault().post(new BleDataEvent((BleData) respone.getValue()));
                }

                // A value of a type not listed above falls through every test and leaves no typed
                // event, only the raw Message posted at the start.
                break;

            case 6: // status notification
                // The StatusNotification payload is unpacked and sorted by its own type in
                // handleStatusNotification.
                handleStatusNotification(m);
                break;

            case 11: // request acknowledge
                // arg1 is passed on as an int; no payload is extracted for this code.
                EventBus.getDefault().post(new RequestACKEvent(m.arg1));
                break;

            case 12: // communication state
                // The payload must be a CommunicationState; it is wrapped in the same event type
                // the Response branch uses.
                handleCommunicationState((CommunicationState) MessageHelper.extractData(m));
                break;

            case 10: // alert
                handleAlert(m);
                break;

            default:
                // The base Handler implementation does nothing, so these codes are seen by
                // subscribers only through the raw Message post.
                super.handleMessage(m);
                break;

        }

    }


    private void handleAlert(Message m) {
    }

    /**
     * Maps each StatusNotification type to an event. For five groups of types a static helper runs
     * before the event is posted, so the status-bar notification and sound come before any
     * subscriber reacts.
     */
    private void handleStatusNotification(Message m) {
        StatusNotification notification = (StatusNotification) MessageHelper.extractData(m);

        // Several types that need no typed event (NEW_COMMUNICATION_STATE, TASK_UPDATED and every
        // unlisted type) post the StatusNotification itself, so subscribers can also take that
        // class as their event type.
        switch (notification.getType()) {

            case LOGIN_RESULT:
                // Success is read from whether the value is non-null. Example: a value of "abc"
                // gives LoginEvent(true, "abc"); a null value gives LoginEvent(false, null).
                EventBus.getDefault().post(new LoginEvent(notification.getValue() != null, notification.getValue()));
                break;

            case LOGOUT_RESULT:
                // A logout result is always reported as successful; the notification's value is
                // not read.
                EventBus.getDefault().post(new LogoutEvent(true));
                break;

            // These four types fall through to one block, so each raises the same new-tour
            // notification and the same NewTourAvailableEvent.
            case CHANGED_OR_NEW_TOUR_RECEIVED:
            case NEW_TOUR:
            case ACTUAL_TOUR_CHANGED:
            case TOUR_OTHER_THEN_ACTUAL_TOUR_CHANGED:
                // Only the sound step in handleTourChanged is inside a try block, so an exception
                // while building or showing the notification would stop the event below from being
                // posted.
                handleTourChanged(notification);
                EventBus.getDefault().post(new NewTourAvailableEvent(notification.getValue()));
                break;

            case TOUR_OR_JOB_CANCELLED:
                EventBus.getDefault().post(new TourOrJobCancelledEvent(notification.getValue()));
                break;

            case ASSET_SELECTION:
                // The notification's value is handed on without checks; its meaning is left to the
                // subscribers of AssetSelectedEvent.
                EventBus.getDefault().post(new AssetSelectedEvent(notification.getValue()));
                break;

            case NEW_MESSAGE_RECEIVED:
                // The message notification and sound come first; the event then carries the
                // notification's value.
                handleNewMessage(notification);
                EventBus.getDefault().post(new NewMessageEvent(notification.getValue()));
                break;

            case NEW_ALARM_RECEIVED:
                // NewAlarmEvent carries no data; subscribers must load the alarms themselves, for
                // example through a request answered by a Response holding Alarms.
                handleNewAlarm(notification);
                EventBus.getDefault().post(new NewAlarmEvent());
                break;

            case NEW_SYSNOTIFICATION_RECEIVED:
                // NewSysNotificationEvent carries no data either, so subscribers must fetch the
                // notes themselves.
                handleNewSysNotification(notification);
                EventBus.getDefault().post(new NewSysNotificationEvent());
                break;

            case NEW_STOP_RECEIVED:
                // handleNewStopAdded alerts the user only when the value is empty, but this event
                // is posted in both cases.
                handleNewStopAdded(notification);
                EventBus.getDefault().post(new NewStopAvailableEvent(notification.getValue()));
                break;

            case ALERT_REVOKED:
                EventBus.getDefault().post(new AlertRevokedEvent(notification.getValue()));
                break;

            case NEW_COMMUNICATION_STATE:
                // Posted as the bare StatusNotification, which is separate from the
                // CommunicationStatusEvent that codes 9 and 12 produce.
                EventBus.getDefault().post(notification);
                break;

            case TASK_UPDATED:
                EventBus.getDefault().post(notification);
                break;

            case TEMPERATURE_LOG_RESULT:
                // The result of a temperature chart request, with the request's id in value2.
                EventBus.getDefault().post(new TempChartEvent(notification.getValue(), notification.getValue2()));
                break;

            case TEMPERATURE_LOG_UPDATE:
                EventBus.getDefault().post(new TempLogUpdateEvent());
                break;

            case DEVICE_CONFIG_UPDATED:
                EventBus.getDefault().post(new DeviceConfigUpdatedEvent());
                break;

            case DEVICE_CONFIG_REPORT_UPDATED:
                EventBus.getDefault().post(new DeviceConfigReportUpdatedEvent());
                break;

            case MAINTENANCE_DATA_UPDATED:
                EventBus.getDefault().post(new MaintenanceDataUpdatedEvent());
                break;

            default:
                // Unlisted types reach subscribers as the bare StatusNotification, so adding a new
                // type works without a change here, as long as subscribers check getType().
                EventBus.getDefault().post(notification);
                break;

        }
    }

    /**
     * Shows the new-tour notification (when the hub check passes) and plays the default
     * notification sound in every case. The notification argument is not read. Static and public,
     * so it can be called from outside this handler, but it needs the Application instance.
     */
    public static void handleTourChanged(StatusNotification notification) {
        Context context = Application.getInstance();

        // Without the hub check only the sound plays; no status-bar entry is built.
        if (Common.isFleetboardHub()) {
            // Decoded again on every call; the bitmap becomes the notification's large icon.
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
            Notification notif;

            // NotificationChannel exists only from API 26, so the channel object can be created
            // only behind this check.
            if (Build.VERSION.SDK_INT >= 26) {
                // The channel object is built but not registered with the system
                String channelName = "testname";
                String channelDescription = "testid";
                int importance = NotificationManager.IMPORTANCE_NONE;
                NotificationChannel notificationChannel = new NotificationChannel(channelDescription, channelName, importance);
            }


            NotificationManagerCompat notificationManager;

            // The two branches differ only in the PendingIntent flag. FLAG_IMMUTABLE exists from
            // API 23, so older versions use FLAG_CANCEL_CURRENT instead.
            if (Build.VERSION.SDK_INT >= 23) {

                // NotificationManagerCompat picks the right system calls for the running API
                // level.
                notificationManager = NotificationManagerCompat.from(context);

                // On API 26 and later the notification is shown only if a channel with the id
                // "default" is registered, as Application does at start. The other handlers post
                // to channel "0".
                notif = new NotificationCompat.Builder(context, "default")
                        .setContentTitle(context.getResources().getString(R.string.notification_new_tour_text))
                        .setContentIntent(PendingIntent.getActivity(context, Application.Requests.NOTIFICATION_NEW_TOUR, new Intent(context, MainActivity.class).putExtra("target", "newjobs").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_IMMUTABLE))
                        .setSmallIcon(R.drawable.notification_ic_tour)
                        .setLargeIcon(icon)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true)
                        .build();

                // Notifying with a fixed id replaces any earlier new-tour notification still
                // showing rather than stacking a new one. handleNewStopAdded uses the same id, so
                // the two replace each other.
                notificationManager.notify(Application.Notifications.NEW_TOUR, notif);
            } else {

                // Below API 23 FLAG_CANCEL_CURRENT cancels the earlier PendingIntent with this
                // request code, so only the newest notification's intent stays valid.
                notificationManager = NotificationManagerCompat.from(context);

                notif = new NotificationCompat.Builder(context, "default")
                        .setContentTitle(context.getResources().getString(R.string.notification_new_tour_text))
                        .setContentIntent(PendingIntent.getActivity(context, Application.Requests.NOTIFICATION_NEW_TOUR, new Intent(context, MainActivity.class).putExtra("target", "newjobs").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_CANCEL_CURRENT))
                        .setSmallIcon(R.drawable.notification_ic_tour)
                        .setLargeIcon(icon)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true)
                        .build();

                notificationManager.notify(Application.Notifications.NEW_TOUR, notif);
            }
        }

        // The sound plays whether or not a notification was shown. Any exception, such as a null
        // Ringtone when no default sound can be loaded, is logged and swallowed so that the caller
        // still goes on to post its event.
        try {
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context, soundUri);
            // Ringtone.play starts playback and returns at once; the sound runs on while the
            // handler continues.
            r.play();
        } catch (Exception ex) {
            Log.e("Fleet Client", "Error playing new tour notification sound", ex);
        }
    }


    /**
     * Alerts the user about a new stop, but only when the notification's value is empty as judged
     * by StringUtils.isEmpty. A notification that carries a value gets neither notification nor
     * sound from this method.
     */
    public static void handleNewStopAdded(StatusNotification notification) {

        // The whole method body, including the sound, sits inside this check; for a non-empty
        // value the method returns without doing anything.
        if (StringUtils.isEmpty(notification.getValue())) {
            Context context = Application.getInstance();

            if (Common.isFleetboardHub()) {
                Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
                Notification notif;

                NotificationManagerCompat notificationManager;

                // Unlike the tour helper, this one has no API split around the manager; the
                // version check is folded into the PendingIntent flag below.
                notificationManager = NotificationManagerCompat.from(context);

                // Posts to channel "0" with the new-job title, but reuses the new-tour request
                // code and the "newjobs" target, so tapping it opens the same screen as a new-tour
                // notification.
                notif = new NotificationCompat.Builder(context, "0")
                        .setContentTitle(context.getResources().getString(R.string.notification_new_job_text))
                        .setContentIntent(PendingIntent.getActivity(context, Application.Requests.NOTIFICATION_NEW_TOUR, new Intent(context, MainActivity.class).putExtra("target", "newjobs").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT))
                        .setSmallIcon(R.drawable.notification_ic_tour)
                        .setLargeIcon(icon)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true)
                        .build();

                // Because this is the same id as the new-tour notification, a new stop replaces a
                // showing new-tour entry and the other way round.
                notificationManager.notify(Application.Notifications.NEW_TOUR, notif);
            }

            // Same guarded playback as the tour helper, so a failed sound never aborts the
            // caller's event post.
            try {
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(context, soundUri);
                r.play();
            } catch (Exception ex) {
                Log.e("Fleet Client", "Error playing new tour notification sound", ex);
            }
        }
    }

    /**
     * Shows the new-message notification when the hub check passes and always plays the default
     * sound. The notification argument is not read.
     */
    public static void handleNewMessage(StatusNotification notification) {
        Context context = Application.getInstance();

        if (Common.isFleetboardHub()) {
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
            Notification notif;
            NotificationManagerCompat notificationManager;

            // As in the tour helper, the branches differ only in the PendingIntent flag, chosen by
            // whether FLAG_IMMUTABLE exists on this API level.
            if (Build.VERSION.SDK_INT >= 23) {
                notificationManager = NotificationManagerCompat.from(context);

                // The "newmsgs" extra is the target MainActivity is opened with;
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity to the front and removes
                // the activities above it instead of adding a second one.
                notif = new NotificationCompat.Builder(context, "0")
                        .setContentTitle(context.getResources().getString(R.string.notification_new_msg))
                        .setContentIntent(PendingIntent.getActivity(context, Application.Requests.NOTIFICATION_NEW_MESSAGES, new Intent(context, MainActivity.class).putExtra("target", "newmsgs").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_IMMUTABLE))
                        .setSmallIcon(R.drawable.notification_ic_messages)
                        .setLargeIcon(icon)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true)
                        .build();

                // The NEW_MESSAGES id keeps one message entry in the status bar; each new message
                // replaces the one before.
                notificationManager.notify(Application.Notifications.NEW_MESSAGES, notif);
            } else {
                notificationManager = NotificationManagerCompat.from(context);

                notif = new NotificationCompat.Builder(context, "0")
                        .setContentTitle(context.getResources().getString(R.string.notification_new_msg))
                        .setContentIntent(PendingIntent.getActivity(context, Application.Requests.NOTIFICATION_NEW_MESSAGES, new Intent(context, MainActivity.class).putExtra("target", "newmsgs").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_CANCEL_CURRENT))
                        .setSmallIcon(R.drawable.notification_ic_messages)
                        .setLargeIcon(icon)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true)
                        .build();

                notificationManager.notify(Application.Notifications.NEW_MESSAGES, notif);
            }

        }

        // Runs whether or not a notification was shown; errors are logged and swallowed.
        try {
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context, soundUri);
            r.play();
        } catch (Exception ex) {
            Log.e("Fleet Client", "Error playing new msg notification sound", ex);
        }
    }

    /**
     * Shows the new-alarm notification when the hub check passes and always plays the default
     * sound. Unlike the other helpers, it passes request code 0 and also sets a priority on the
     * builder.
     */
    public static void handleNewAlarm(StatusNotification notification) {
        Context context = Application.getInstance();


        if (Common.isFleetboardHub()) {
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
            Notification notif;

            // On API 23 and later the flags combine FLAG_IMMUTABLE with FLAG_CANCEL_CURRENT, so an
            // earlier PendingIntent matching this one is cancelled before the new one is made.
            // Below API 23 only FLAG_CANCEL_CURRENT is used.
            if (Build.VERSION.SDK_INT >= 23) {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

                // The "newalarms" extra is the target MainActivity is opened with when the user
                // taps the notification.
                notif = new NotificationCompat.Builder(context, "0")
                        .setContentTitle(context.getResources().getString(R.string.notification_new_alarm))
                        .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class).putExtra("target", "newalarms").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT))
                        .setSmallIcon(R.drawable.notification_ic_alarms)
                        .setLargeIcon(icon)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true)
                        .setPriority(5)
                        .build();

                // The NEW_ALARM id keeps a single alarm entry; a new alarm replaces the showing
                // one.
                notificationManager.notify(Application.Notifications.NEW_ALARM, notif);
            } else {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

                notif = new NotificationCompat.Builder(context, "0")
                        .setContentTitle(context.getResources().getString(R.string.notification_new_alarm))
                        .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class).putExtra("target", "newalarms").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_CANCEL_CURRENT))
                        .setSmallIcon(R.drawable.notification_ic_alarms)
                        .setLargeIcon(icon)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true)
                        .setPriority(5)
                        .build();

                notificationManager.notify(Application.Notifications.NEW_ALARM, notif);
            }

        }

        // The sound plays even when the hub check fails, and a playback failure is only logged.
        try {
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context, soundUri);
            r.play();
        } catch (Exception ex) {
            Log.e("Fleet Client", "Error playing new alarm notification sound", ex);
        }
    }

    /**
     * Shows the new system-note notification when the hub check passes and always plays the
     * default sound, using the same pattern as handleNewMessage with its own request code, target
     * and id.
     */
    public static void handleNewSysNotification(StatusNotification notification) {
        Context context = Application.getInstance();

        // The notification is built and shown only when Common's hub check passes.
        if (Common.isFleetboardHub()) {
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
            Notification notif;
            NotificationManagerCompat notificationManager;

            if (Build.VERSION.SDK_INT >= 23) {
                notificationManager = NotificationManagerCompat.from(context);

                // The "newsysnotes" extra is the target MainActivity is opened with;
                // NOTIFICATION_NEW_SYSNOTE is the request code that keeps this PendingIntent apart
                // from the other helpers'.
                notif = new NotificationCompat.Builder(context, "0")
                        .setContentTitle(context.getResources().getString(R.string.notification_new_sysnote))
                        .setContentIntent(PendingIntent.getActivity(context, Application.Requests.NOTIFICATION_NEW_SYSNOTE, new Intent(context, MainActivity.class).putExtra("target", "newsysnotes").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_IMMUTABLE))
                        .setSmallIcon(R.drawable.notification_ic_info)
                        .setLargeIcon(icon)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true)
                        .build();

                notificationManager.notify(Application.Notifications.NEW_SYSNOTE, notif);
            } else {
                notificationManager = NotificationManagerCompat.from(context);
                notif = new NotificationCompat.Builder(context, "0")
                        .setContentTitle(context.getResources().getString(R.string.notification_new_sysnote))
                        .setContentIntent(PendingIntent.getActivity(context, Application.Requests.NOTIFICATION_NEW_SYSNOTE, new Intent(context, MainActivity.class).putExtra("target", "newsysnotes").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_CANCEL_CURRENT))
                        .setSmallIcon(R.drawable.notification_ic_info)
                        .setLargeIcon(icon)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true)
                        .build();

                // Below API 23 the flow is the same as above, except for FLAG_CANCEL_CURRENT; the
                // NEW_SYSNOTE id again replaces any showing system-note entry.
                notificationManager.notify(Application.Notifications.NEW_SYSNOTE, notif);
            }

        }

        // A failure to play the sound is logged and swallowed, so handleStatusNotification still
        // posts NewSysNotificationEvent.
        try {
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context, soundUri);
            r.play();
        } catch (Exception ex) {
            Log.e("Fleet Client", "Error playing new sysnotification notification sound", ex);
        }
    }

    /**
     * Wraps a communication state from code 12 in the same event class that the Response branch
     * for CommunicationState posts, so one subscriber handles both sources.
     */
    private void handleCommunicationState(CommunicationState cs) {
        EventBus.getDefault().post(new CommunicationStatusEvent(cs));
    }

}
