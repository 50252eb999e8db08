/*
 * Fills Android alarm views (header, list preview and detail panel) from stored Alarm records, and
 * builds the matching summary and timestamp text. Each entry point branches on the alarm's integer
 * type. For TCC text alarms it also branches on the type of a TccAlarm that Gson parses from the
 * message JSON through a custom deserializer. The three public set...View methods return false
 * instead of throwing when anything inside them fails. categorizeAndFilter turns a TccAlarm's
 * entries into an ordered list with per-category end flags, and the isLast-based helpers decide
 * which row of that list gets the ack button and its listener.
 */
package eu.ralvara.app.helper;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.rt.core.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.ralvara.app.R;
import eu.ralvara.app.adapter.AlarmDetailAdapter;
import eu.ralvara.common.helper.TccAlarmDataGsonDeserializer;
import eu.ralvara.common.model.Alarm;
import eu.ralvara.common.model.TccAlarm;
import eu.ralvara.common.model.TccAlarmData;
import eu.ralvara.common.model.TccCoolUnitAlarmData;
import eu.ralvara.common.model.TccEbsAlarmData;
import eu.ralvara.common.model.TccGenericAlarmData;
import eu.ralvara.common.model.TccTemperatureAlarmData;
import eu.ralvara.common.model.TccTpmsAlarmData;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Holds no state, and every member is static, so calls from any screen share nothing but the
 * Context and views they pass in.
 */
public class AlarmHelper {

  /**
   * Looks up six header views by id inside the given view and fills icon, type text, state text,
   * timestamp and asset name; returns false if any lookup or setter throws (for example a missing
   * id giving a null view), leaving whatever was already set.
   */
  public static boolean setAlarmHeaderView(Context context, View view, Alarm alarm) {
    try {
      ImageView iconView = view.findViewById(R.id.alarm_type_icon);
      TextView typeView = view.findViewById(R.id.alarm_type);
      TextView vehicleLabelView = view.findViewById(R.id.alarm_vehicle_label);
      TextView stateView = view.findViewById(R.id.alarm_state);
      TextView vehicleView = view.findViewById(R.id.alarm_asset_name);
      TextView timestampView = view.findViewById(R.id.timestamp_header);

      // Every state other than ALARM_STATE_ACK_SENT gets the orange icon.
      if (alarm.getType() == Alarm.ALARM_TYPE_TEMPERATURE_APP) {
        if (alarm.getState() != Alarm.ALARM_STATE_ACK_SENT) {
          iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_temperature_orange));
        } else {
          iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_temp_warning));
        }
        typeView.setText(context.getString(R.string.alarms_type_temprange));
      } else if (alarm.getType() == Alarm.ALARM_TYPE_COOLUNIT) {
        if (alarm.getState() != Alarm.ALARM_STATE_ACK_SENT) {
          iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_cool_warning_orange));
        } else {
          iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_cool_warning));
        }
        typeView.setText(context.getString(R.string.alarms_type_coolunit));
      } else if(alarm.getType() == Alarm.ALARM_TYPE_IGURT){
          if (alarm.getState() != Alarm.ALARM_STATE_ACK_SENT) {
            iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_igurt_warning_orange));
          } else {
            iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_igurt_warning));
          }
          // IGURT alarms have no vehicle, so both the vehicle label and the asset name are hidden
          // in the header.
          vehicleLabelView.setVisibility(View.GONE);
          vehicleView.setVisibility(View.GONE);
          typeView.setText(context.getResources().getString(R.string.igurt_alarm_type_label));
      } else if ((alarm.getType() == Alarm.ALARM_TYPE_TCC_TEXT)) {

        // transformAlarm catches its own parse errors and returns a placeholder TccAlarm, so a
        // malformed message does not reach the catch below but falls into whichever branch the
        // placeholder's type selects.
        TccAlarm tccAlarm = transformAlarm(alarm);

        if (tccAlarm.getType() == TccAlarm.tccAlarmType.TEMPERATURE) {
          if (alarm.getState() != Alarm.ALARM_STATE_ACK_SENT) {
            iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_temperature_orange));
          } else {
            iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_temp_warning));
          }
          typeView.setText(context.getString(R.string.alarms_type_temprange));
        } else if (tccAlarm.getType() == TccAlarm.tccAlarmType.TPMS) {
          if (alarm.getState() != Alarm.ALARM_STATE_ACK_SENT) {
            iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_alarm_msg_orange));
          } else {
            iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_alarm_msg));
          }
          typeView.setText(context.getString(R.string.alarm_tcctpms));
        } else if (tccAlarm.getType() == TccAlarm.tccAlarmType.EBS) {
          if (alarm.getState() != Alarm.ALARM_STATE_ACK_SENT) {
            iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_alarm_msg_orange));
          } else {
            iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_alarm_msg));
          }
          typeView.setText(context.getString(R.string.alarm_tccebs));
        } else if(tccAlarm.getType() == TccAlarm.tccAlarmType.COOL_UNIT) {
          if (alarm.getState() != Alarm.ALARM_STATE_ACK_SENT) {
            iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_cool_warning_orange));
          } else {
            iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_cool_warning));
          }
          typeView.setText(context.getString(R.string.alarms_type_coolunit));
        } else {
          typeView.setText(context.getString(R.string.alarms_type_unknown));
          if (alarm.getState() != Alarm.ALARM_STATE_ACK_SENT) {
            iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_alarm_msg_orange));
          } else {
            iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_alarm_msg));
          }
          typeView.setText(R.string.alarm_tcc_message);
          vehicleLabelView.setVisibility(View.GONE);
          vehicleView.setVisibility(View.GONE);
        }

      } else {
        if (alarm.getState() != Alarm.ALARM_STATE_ACK_SENT) {
          iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_service_warning_orange));
        } else {
          iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_service_warning));
        }
        typeView.setText(context.getString(R.string.alarms_type_unknown));
      }

      //Alarmstatus
      if (alarm.getState() == Alarm.ALARM_STATE_RECEIVED) {
        stateView.setText(context.getString(R.string.alarms_state_received));
      } else if (alarm.getState() == Alarm.ALARM_STATE_READ) {
        stateView.setText(context.getString(R.string.alarms_state_read));
      } else if (alarm.getState() == Alarm.ALARM_STATE_ACK_SENT) {
        stateView.setText(context.getString(R.string.alarms_state_ack_sent));
      } else {
        // Any state value other than the three named ones shows the unknown-state text rather than
        // failing.
        stateView.setText(context.getString(R.string.alarms_state_unknown));
      }

      //Alarmtimestamp
      SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy - HH:mm", Locale.GERMAN);
      // Runs after the icon and state text are set, so a timestamp that SimpleDateFormat cannot
      // format leaves those fields filled but makes the method return false.
      timestampView.setText(format.format(alarm.getTimestamp()));

      vehicleView.setText(alarm.getAsset());

      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Builds the one-line text used by list previews: an "asset: " prefix when asset has text, then
   * a body chosen by type. For example asset "T1" with temperature message
   * {"sensor":"S1","msg":"high"} yields "T1: S1 high", and an empty asset drops the prefix.
   */
  public static String getAlarmSummaryText(Context context, final int type, final String asset, String message) {
    String ret = "";

    if (!StringUtils.isEmpty(asset)) {
      ret += asset + ": ";
    }

    if (type == Alarm.ALARM_TYPE_TEMPERATURE_APP) {
      try {
        // If the message is not JSON or lacks either "sensor" or "msg", the catch appends the raw
        // message instead, so the text still shows something.
        JSONObject json = new JSONObject(message);

        ret += json.getString("sensor") + " " + json.getString("msg");
      } catch (Exception e) {
        ret += message;
      }
    } else if (type == Alarm.ALARM_TYPE_COOLUNIT) {
      ret += message;
    } else if (type == Alarm.ALARM_TYPE_TCC_TEXT) {
      // The String overload keeps the raw message inside the placeholder it builds on a parse
      // failure, unlike the Alarm overload, which uses "-" throughout.
      TccAlarm tccAlarm = transformAlarm(message);

      ret += generateAlarmListPreviewTextForTccAlarms(context, tccAlarm);

    } else if(type == Alarm.ALARM_TYPE_IGURT){
      try {
        JSONObject json = new JSONObject(message);

        // Same fallback as the temperature case: unparsable JSON or missing "igurtID"/"msg" keys
        // show the raw message.
        ret += json.getString("igurtID") + " " + json.getString("msg");
      } catch (Exception e) {
        ret += message;
      }
    } else {
      ret += message;
    }

    return ret;
  }

  /**
   * Fills a list row; each of the three views may be null and is then skipped, so callers can pass
   * only the views their layout has. Content text comes from getAlarmSummaryText, and icon and
   * type follow the same type and state branches as the header, without hiding any views.
   */
  public static boolean setAlarmPreviewView(final Context context, TextView typeView, TextView contentView, ImageView iconView, final Alarm alarm) {
    try {
      // Show alarm text in alarm screen.
      if(contentView != null){
        // Generate summary text only based on full text representation.
        contentView.setText(getAlarmSummaryText(context, alarm.getType(), alarm.getAsset(), alarm.getMessage()));
      }

      // Different setup based on alarm type.

      if (alarm.getType() == Alarm.ALARM_TYPE_TEMPERATURE_APP) {

        if (iconView != null) {
          if (alarm.getState() != Alarm.ALARM_STATE_ACK_SENT) {
            iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_temperature_orange));
          } else {
            iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_temp_warning));
          }
        }

        // If typeView is available, fill in content.
        if(typeView != null){
          typeView.setText(context.getString(R.string.alarms_type_temprange));
        }
      }
      else if (alarm.getType() == Alarm.ALARM_TYPE_COOLUNIT) {
        if (iconView != null) {
          if (alarm.getState() != Alarm.ALARM_STATE_ACK_SENT) {
            iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_cool_warning_orange));
          } else {
            iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_cool_warning));
          }
        }

        // If typeView is available, fill in content.
        if(typeView != null){
          typeView.setText(context.getString(R.string.alarms_type_coolunit));
        }
      }
      else if(alarm.getType() == Alarm.ALARM_TYPE_IGURT){
          if (iconView != null) {
            if (alarm.getState() != Alarm.ALARM_STATE_ACK_SENT) {
              iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_igurt_warning_orange));
            } else {
              iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_igurt_warning));
            }
          }

          // If typeView is available, fill in content.
          if (typeView != null) {
            typeView.setText(R.string.igurt_alarm_type_label);
          }
      }
      else if(alarm.getType() == Alarm.ALARM_TYPE_TCC_TEXT){
        // Parsed again here, separately from the parse inside getAlarmSummaryText above, so each
        // TCC row is deserialized twice per call.
        TccAlarm tccAlarm = transformAlarm(alarm);

        if (tccAlarm.getType() == TccAlarm.tccAlarmType.TEMPERATURE) {
          if(iconView != null){
            if (alarm.getState() != Alarm.ALARM_STATE_ACK_SENT) {
              iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_temperature_orange));
            } else {
              iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_temp_warning));
            }
          }

          if (typeView != null) {
            typeView.setText(context.getString(R.string.alarms_type_temprange));
          }
        } else if (tccAlarm.getType() == TccAlarm.tccAlarmType.TPMS) {
          if(iconView != null){
            if (alarm.getState() != Alarm.ALARM_STATE_ACK_SENT) {
              iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_alarm_msg_orange));
            } else {
              iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_alarm_msg));
            }
          }

          if (typeView != null) {
            typeView.setText(R.string.alarm_tcctpms);
          }
        } else if (tccAlarm.getType() == TccAlarm.tccAlarmType.EBS) {
          if(iconView != null){
            if(alarm.getState() != Alarm.ALARM_STATE_ACK_SENT){
              iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_alarm_msg_orange));
            } else{
              iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_alarm_msg));
            }
          }

          if(typeView != null){
            typeView.setText(R.string.alarm_tccebs);
          }
        } else if(tccAlarm.getType() == TccAlarm.tccAlarmType.COOL_UNIT) {
          if (iconView != null) {
            if (alarm.getState() != Alarm.ALARM_STATE_ACK_SENT) {
              iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_cool_warning_orange));
            } else {
              iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_cool_warning));
            }
          }

          if (typeView != null) {
            typeView.setText(R.string.alarms_type_coolunit);
          }
        } else {
          if(iconView != null){
            if(alarm.getState() != Alarm.ALARM_STATE_ACK_SENT){
              iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_alarm_msg_orange));
            } else{
              iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_alarm_msg));
            }
          }

          if(typeView != null){
            typeView.setText(R.string.alarm_tcc_message);
          }
        }
      }
      else {

        if (iconView != null) {
          if (alarm.getState() != Alarm.ALARM_STATE_ACK_SENT) {
            iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_service_warning_orange));
          } else {
            iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_service_warning));
          }
        }

        // If typeView is available, fill in content.
        if(typeView != null){
          typeView.setText(context.getString(R.string.alarms_type_unknown));
        }
      }

      return true;

    }
    catch (Exception ex) {
      return false;
    }
  }

  /**
   * Empties the content wrapper, inflates a layout chosen by alarm type, fills it from the message
   * and adds it to the wrapper. TCC text alarms are handed to setAlarmTccDetailView instead, and
   * the method returns early. Any uncaught exception returns false with the wrapper left empty
   * because of the removeAllViews call below.
   */
  public static boolean setAlarmDetailView(final Context context, View view, final Alarm alarm, final View.OnClickListener igurtListener, final AlarmDetailAdapter.OnLinkButtonClickedListener tccLinkButtonListener) {
    try {

      View contentView = null;
      LinearLayout wrapperView;

      wrapperView = view.findViewById(R.id.alarm_content_wrapper);
      // Clearing first keeps repeated calls on the same view from stacking several content layouts
      // in the wrapper.
      wrapperView.removeAllViews();

      if (alarm.getType() == Alarm.ALARM_TYPE_TEMPERATURE_APP) {
        // Inflated with attachToRoot false so the wrapper's layout params apply but the view is
        // only attached by addView at the end.
        contentView = LayoutInflater.from(context).inflate(R.layout.item_alarm_temperature, wrapperView, false);

        try {
          DecimalFormat format;
          JSONObject json = new JSONObject(alarm.getMessage());
          // The two subpatterns give positive and negative values their own sign: 3.25 rounds
          // HALF_UP to "+3.3 °C", -1.04 gives "-1.0 °C", and zero uses the positive form "+0.0
          // °C".
          format = new DecimalFormat("+0.0 °C;-0.0 °C");
          format.setRoundingMode(RoundingMode.HALF_UP);

          String sensor = json.getString("sensor");
          String msg = json.getString("msg");
          // "temp" and "range" are required, so their absence jumps to the catch below; "rmin" and
          // "rmax" are optional and show "-" when missing.
          Float temp = Float.valueOf(json.getString("temp"));
          String rangeName = json.getString("range");
          Float rmin = json.has("rmin") ? Float.valueOf(json.getString("rmin")) : null;
          Float rmax = json.has("rmax") ? Float.valueOf(json.getString("rmax")) : null;

          ((TextView) contentView.findViewById(R.id.alarm_msg)).setText(sensor + " - " + msg + ":");
          ((TextView) contentView.findViewById(R.id.alarm_tempvalue)).setText(format.format(temp));
          ((TextView) contentView.findViewById(R.id.alarm_temprange_label)).setText(rangeName);
          ((TextView) contentView.findViewById(R.id.alarm_temprange_min)).setText(rmin == null ? "-" : format.format(rmin));
          ((TextView) contentView.findViewById(R.id.alarm_temprange_max)).setText(rmax == null ? "-" : format.format(rmax));

          ((Button) contentView.findViewById(R.id.alarm_link)).setOnClickListener(igurtListener);

          contentView.findViewById(R.id.alarm_data_error).setVisibility(View.GONE);
          // Looked up inside the inflated item layout, so this toggles the item's own content
          // section, not the outer wrapper cleared above.
          contentView.findViewById(R.id.alarm_content_wrapper).setVisibility(View.VISIBLE);
        } catch (Exception dataEx) {
          // On any data error the raw message is shown in the error view and the structured
          // section is hidden; the link listener is still attached, and the inner catch swallows
          // view errors so contentView is still added below.
          try {
            TextView errorView = contentView.findViewById(R.id.alarm_data_error);
            errorView.setText(alarm.getMessage());
            errorView.setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.alarm_content_wrapper).setVisibility(View.GONE);

            ((Button) contentView.findViewById(R.id.alarm_link)).setOnClickListener(igurtListener);

          } catch (Exception viewEx) {
          }
        }
      } else if (alarm.getType() == Alarm.ALARM_TYPE_COOLUNIT) {
        contentView = LayoutInflater.from(context).inflate(R.layout.item_alarm_coolunit, wrapperView, false);

        if (contentView != null) {
          ((TextView) contentView.findViewById(R.id.alarm_msg)).setText(alarm.getMessage());

          ((Button) contentView.findViewById(R.id.alarm_link)).setOnClickListener(igurtListener);

          // The cool-unit message is shown as plain text with no parsing, so its content cannot
          // make this branch fail.
          contentView.findViewById(R.id.alarm_data_error).setVisibility(View.GONE);
          contentView.findViewById(R.id.alarm_content_wrapper).setVisibility(View.VISIBLE);
        }
      } else if(alarm.getType() == Alarm.ALARM_TYPE_IGURT) {
          contentView = LayoutInflater.from(context).inflate(R.layout.item_alarm_igurt, wrapperView, false);

          // No inner catch here: malformed JSON, a missing key or a non-numeric tension throws to
          // the outer catch, which returns false with the wrapper already emptied.
          JSONObject json = new JSONObject(alarm.getMessage());

          String igurtId = json.getString("igurtID");
          String message = json.getString("msg");
          int curTension = Integer.valueOf(json.getString("curTension"));
          int tarTension = Integer.valueOf(json.getString("tarTension"));
          // Percent change of current against target, truncated toward zero by the int cast: 90
          // against 100 gives 0.9*100-100 = -10, shown as "-10%". A target of 0 divides in double,
          // so a positive current gives Infinity (cast to Integer.MAX_VALUE) and 0/0 gives NaN
          // (cast to 0).
          int tensionDifferenceInPercent = (int) (((double) curTension / tarTension * 100) - 100);

          // The last two characters of the label are shown in bold.
          SpannableStringBuilder formattedIgurtId = null;
          String igurtLabel = context.getResources().getString(R.string.igurt_label_id) + " " + igurtId;
          // The label always has at least the space between its parts; the length check keeps the
          // span's start index from going negative. With an id of "42" the bold span covers
          // exactly "42"; with a one-character id it covers the space and that character.
          if (!StringUtils.isEmpty(igurtLabel) && igurtLabel.length() >= 2) {
            formattedIgurtId = new SpannableStringBuilder(igurtLabel);
            formattedIgurtId.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                igurtLabel.length() - 2, igurtLabel.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          }

          ((TextView) contentView.findViewById(R.id.alarm_igurt_id)).setText(formattedIgurtId == null ? "" : formattedIgurtId);
          ((TextView) contentView.findViewById(R.id.alarm_msg)).setText(message);
          ((TextView) contentView.findViewById(R.id.alarm_curTension)).setText(Integer.toString(curTension) + " " + context.getResources().getString(R.string.igurt_dan));
          ((TextView) contentView.findViewById(R.id.alarm_targetTension)).setText(Integer.toString(tarTension) + " " +  context.getResources().getString(R.string.igurt_dan));
          ((TextView) contentView.findViewById(R.id.alarm_tensionDifference)).setText(Integer.toString(tensionDifferenceInPercent) + "%");

          // Only the IGURT layout relabels the link button; the temperature and cool-unit layouts
          // keep their button's default text.
          Button linkButton = contentView.findViewById(R.id.alarm_link);
          linkButton.setText(context.getResources().getString(R.string.igurt_show_igurt_menu));
          linkButton.setOnClickListener(igurtListener);

          contentView.findViewById(R.id.alarm_data_error).setVisibility(View.GONE);
          contentView.findViewById(R.id.alarm_content_wrapper).setVisibility(View.VISIBLE);
      } else if(alarm.getType() == Alarm.ALARM_TYPE_TCC_TEXT) {

        // Returns here because the TCC path adds its own RecyclerView to the wrapper; falling
        // through would call addView with a null contentView.
        setAlarmTccDetailView(context, view, alarm, tccLinkButtonListener);
        return true;

      } else {
        // Any unrecognised type gets the generic layout showing only the raw message, with no
        // listener attached.
        contentView = LayoutInflater.from(context).inflate(R.layout.item_alarm_unkown, wrapperView, false);

        if (contentView != null) {
          ((TextView) contentView.findViewById(R.id.alarm_msg)).setText(alarm.getMessage());
        }
      }

      wrapperView.addView(contentView);

      return true;

    }
    catch (Exception ex) {
      return false;
    }
  }

  /**
   * Parses the alarm, writes the parsed asset name into the header's asset view, and puts a
   * RecyclerView backed by AlarmDetailAdapter into the content wrapper. It has no catch; a missing
   * view id throws into setAlarmDetailView, which then returns false.
   */
  private static void setAlarmTccDetailView(Context context, final View view, final Alarm alarm, final AlarmDetailAdapter.OnLinkButtonClickedListener tccLinkButtonListener) {

    final TccAlarm tccAlarm = AlarmHelper.transformAlarm(alarm);
    LinearLayout wrapperView;
    wrapperView = view.findViewById(R.id.alarm_content_wrapper);


    TextView alarmVehicleView = view.findViewById(R.id.alarm_asset_name);
    // Uses the asset name from the parsed TCC payload rather than alarm.getAsset(), overwriting
    // what the header code set.
    alarmVehicleView.setText(tccAlarm.getAssetName());

    // The caller emptied the wrapper just before, so this lookup finds no existing list and a new
    // one is inflated on each call through setAlarmDetailView.
    if (wrapperView.findViewById(R.id.tcc_alarm_list) == null) {
      LayoutInflater inflater = LayoutInflater.from(context);
      RecyclerView tccRecyclerView = (RecyclerView) inflater.inflate(R.layout.alarm_list, null);
      RecyclerView.LayoutManager tccLayoutManager = new LinearLayoutManager(context);
      tccRecyclerView.setLayoutManager(tccLayoutManager);
      // The adapter receives the whole parsed TccAlarm and the link listener, so row layout and
      // link clicks are handled there.
      AlarmDetailAdapter tccAlarmListAdapter = new AlarmDetailAdapter(context, tccAlarm, tccLinkButtonListener);
      tccRecyclerView.setAdapter(tccAlarmListAdapter);
      wrapperView.addView(tccRecyclerView);
    }
  }

  /**
   * Builds a new Gson with the TccAlarm deserializer on every call. Any exception during parsing
   * is replaced by a placeholder whose three string fields are "-" and whose entry list is empty,
   * so callers branching on its type get no exception from a bad message.
   */
  public static TccAlarm transformAlarm(Alarm alarm){
    TccAlarm tccAlarm;
    Gson gson = new GsonBuilder().registerTypeAdapter(TccAlarm.class, new TccAlarmDataGsonDeserializer()).create();
    try {
      tccAlarm = gson.fromJson(alarm.getMessage(), TccAlarm.class);
    } catch (Exception e) {
      tccAlarm = new TccAlarm("-", "-", "-", new ArrayList<TccAlarmData>());
    }
    return tccAlarm;
  }

  /**
   * Same parse as the Alarm overload, but the placeholder keeps the raw message as its third
   * argument.
   */
  public static TccAlarm transformAlarm(String message){
    TccAlarm tccAlarm;
    Gson gson = new GsonBuilder().registerTypeAdapter(TccAlarm.class, new TccAlarmDataGsonDeserializer()).create();
    try {
      tccAlarm = gson.fromJson(message, TccAlarm.class);
    } catch (Exception e) {
      tccAlarm = new TccAlarm("-", "-", message, new ArrayList<TccAlarmData>());
    }
    return tccAlarm;
  }

  /**
   * Reparses a timestamp string with DateTimeUtils.parseMachineReadableDateTime and reformats it
   * as "dd.MM.yyyy - HH:mm"; on any failure it logs and returns the input string unchanged.
   */
  public static String transformTimestamp(String timestamp){
    try {
      SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy - HH:mm", Locale.GERMANY);
      timestamp = format.format(DateTimeUtils.parseMachineReadableDateTime(timestamp));
    } catch (Exception e) {
      Log.e("AlarmHelper:time", e.getMessage());
    }

    return timestamp;
  }

  /**
   * Reads text in the layout Date.toString produces, in the English locale so day and month names
   * parse, and rewrites it as "dd.MM.yyyy - HH:mm". When parsing fails it falls back to fixed
   * substring positions.
   */
  public static String formatTime(String date) {
    SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);

    Date dateTime = null;
    try {
      dateTime = sdf.parse(date);
    } catch (ParseException e) {
      // The ParseException is only printed; dateTime stays null, which selects the substring
      // fallback below.
      e.printStackTrace();
    }

    String parsedDate = "";
    if(dateTime == null) {
      // The offsets assume the "EEE MMM dd HH:mm:ss zzz yyyy" layout with a three-letter zone,
      // and the month is left as text, e.g. "05.Jan.2024 - 13:45". Input shorter than 28
      // characters throws here, because nothing catches it.
      String month = date.substring(4, 7);
      String year = date.substring(24, 28);
      String day = date.substring(8, 10);
      String time = date.substring(11, 16);
      parsedDate = day + "." + month + "." + year + " - " + time;
    }
    SimpleDateFormat properFormat = new SimpleDateFormat("dd.MM.yyyy - HH:mm", Locale.GERMAN);
    // A successful parse wins; parsedDate is only filled, and only returned, when parsing failed.
    return ((dateTime != null) ? properFormat.format(dateTime) : parsedDate);
  }

  /**
   * Groups the entries by runtime class, sets isLast on the final entry of each non-empty group,
   * and concatenates the groups in the order listed below. When no entry matches a known class it
   * returns a single generic entry instead.
   */
  public static List<TccAlarmData> categorizeAndFilter(TccAlarm tccAlarm){

//  This function receives a TccAlarm and returns a List<TccAlarmData>,
//  and the elements are in this order:
//
//  1) Temperature
//  2) Cool Unit
//  3) Tyre Pressure
//  4) EBS
//  5) Uncategorized


    List<TccAlarmData> temperatureArrayList = new ArrayList<>();
    List<TccAlarmData> tpmsArrayList = new ArrayList<>();
    List<TccAlarmData> ebsArrayList = new ArrayList<>();
    List<TccAlarmData> coolUnitArrayList = new ArrayList<>();
    List<TccAlarmData> uncategorizedArrayList = new ArrayList<>();

//    We find out every possible alarm the TccAlarm instance may have and we add them to the appropriate list.
    for(TccAlarmData tccAlarmData : tccAlarm.getAlarms()){
      if(tccAlarmData instanceof TccTemperatureAlarmData){
        temperatureArrayList.add(tccAlarmData);
      } else if(tccAlarmData instanceof TccTpmsAlarmData){
        tpmsArrayList.add(tccAlarmData);
      } else if(tccAlarmData instanceof TccEbsAlarmData){
        ebsArrayList.add(tccAlarmData);
      } else if(tccAlarmData instanceof TccCoolUnitAlarmData){
        coolUnitArrayList.add(tccAlarmData);
      } else{
        uncategorizedArrayList.add(tccAlarmData);
      }
    }

//    In here whatever list is not empty, we mark its last alarm as the last one of its category.

    if(temperatureArrayList.size() > 0){
      // The flag is set on the data objects themselves, so it stays on the TccAlarm's entries
      // after this returns; nothing here clears it.
      temperatureArrayList.get(temperatureArrayList.size()-1).isLast = true;
    }
    if(tpmsArrayList.size() > 0){
      if(tpmsArrayList.size() > 1){
        // Reordering runs before flagging so isLast lands on the entry that ends up last; a single
        // TPMS entry needs no reorder.
        AlarmHelperTpms.reorganizeTpmsAlarmData(tpmsArrayList);
      }
      tpmsArrayList.get(tpmsArrayList.size()-1).isLast = true;
    }
    if(ebsArrayList.size() > 0){
      ebsArrayList.get(ebsArrayList.size()-1).isLast = true;
    }
    if(coolUnitArrayList.size() > 0){
      coolUnitArrayList.get(coolUnitArrayList.size()-1).isLast = true;
    }
    if(uncategorizedArrayList.size() > 0){
      uncategorizedArrayList.get(uncategorizedArrayList.size()-1).isLast = true;
    }

    List<TccAlarmData> masterList = new ArrayList<>();

    // We add everything together in the appropriate order seen above.
    masterList.addAll(temperatureArrayList);
    masterList.addAll(coolUnitArrayList);
    masterList.addAll(tpmsArrayList);
    masterList.addAll(ebsArrayList);
    masterList.addAll(uncategorizedArrayList);

    // If the masterList and uncategorizedArrayList are the same size, return the fallback.
    // That means that every alarm present on the tccAlarm instance was not matched.
    if(masterList.size() == uncategorizedArrayList.size()){
      // For example 3 entries all uncategorized give 3 == 3 and return the fallback, while 2
      // temperature entries plus 1 other give 3 against 1 and return the merged list. An alarm
      // with no entries gives 0 == 0 and also gets the fallback.
      return generateFallback(tccAlarm);
    } else{
      return masterList;
    }
  }

  /**
   * Wraps the alarm's description in one TccGenericAlarmData, so the list always has exactly one
   * row.
   */
  private static List<TccAlarmData> generateFallback(TccAlarm alarm){
    TccGenericAlarmData fallback = new TccGenericAlarmData(alarm.getAlarmDescription());
    List<TccAlarmData> list = new ArrayList<>();
    list.add(fallback);
    return list;
  }




  /**
   * Builds the preview body for TCC alarms. Non-temperature types show "asset: " plus a type
   * label. A temperature alarm with one temperature entry names its beautified sensor. Other entry
   * counts list each distinct sensor once. A single entry that is not temperature data drops
   * through to the generic "other" text at the end.
   */
  private static String generateAlarmListPreviewTextForTccAlarms(Context context, TccAlarm alarm){
    if (alarm.getType() == TccAlarm.tccAlarmType.TEMPERATURE) {
      StringBuilder alarmDescription = new StringBuilder();
      List<TccAlarmData> alarms = alarm.getAlarms();
      if (alarms.size() == 1) {
        if(alarms.get(0) instanceof TccTemperatureAlarmData){
          TccTemperatureAlarmData description = (TccTemperatureAlarmData) alarms.get(0);
          alarmDescription.append(alarm.getAssetName())
                          .append(": ")
                          .append(context.getResources().getString(R.string.alarms_type_temprange))
                          .append(" ")
                          .append(AlarmHelperTemperatures.beautifySensorName(context, description.getFirstSensorName()))
                          .append(".");
          return alarmDescription.toString();
        }
      } else {
        // Also reached with zero entries, which gives "asset: <range label> ." since no sensor is
        // appended before the period.
        alarmDescription.append(alarm.getAssetName());
        alarmDescription.append(": ");
        alarmDescription.append(context.getResources().getString(R.string.alarms_type_temprange));
        alarmDescription.append(" ");
        List<String> addedSensorsToList = new ArrayList<>();
        for (int i = 0; i < alarms.size(); i++) {
          TccAlarmData alarmData = alarms.get(i);
          if(!(alarmData instanceof TccTemperatureAlarmData)) continue;

          TccTemperatureAlarmData tmpAlarmData = (TccTemperatureAlarmData) alarmData;
          // Deduplicates by raw sensor name, so entries for "S1", "S2", "S1" produce the
          // beautified first name then ", 2", and the third is skipped.
          if (!addedSensorsToList.contains(tmpAlarmData.getFirstSensorName())) {
            if (addedSensorsToList.size() == 0) {
              alarmDescription.append(AlarmHelperTemperatures.beautifySensorName(context, tmpAlarmData.getFirstSensorName()));
            } else {
              // After the first sensor only the digits are kept; a name with no digits adds just
              // ", ".
              alarmDescription.append(", ").append(tmpAlarmData.getFirstSensorName().replaceAll("[^0-9]", ""));
            }
            addedSensorsToList.add(tmpAlarmData.getFirstSensorName());
          }
        }
        alarmDescription.append(".");
        return alarmDescription.toString();
      }
    } else if(alarm.getType() == TccAlarm.tccAlarmType.TPMS){
      // Non-temperature types show no per-entry detail, only the asset and the type label.
      return alarm.getAssetName() + ": " + context.getResources().getString(R.string.alarm_tcctpms);
    } else if(alarm.getType() == TccAlarm.tccAlarmType.EBS){
      return alarm.getAssetName() + ": " + context.getResources().getString(R.string.alarm_tccebs);
    } else if (alarm.getType() == TccAlarm.tccAlarmType.COOL_UNIT){
      return alarm.getAssetName() + ": " + context.getResources().getString(R.string.alarms_type_coolunit);
    }

    // Reached for unrecognised TCC types and for the single non-temperature entry case above.
    return alarm.getAssetName() + ": " + context.getResources().getString(R.string.alarm_tcc_other);
  }


  /**
   * Looks up the element at position and checks whether indexOf finds it at the final index.
   * indexOf returns the first entry equal to it under equals, so if an earlier entry is equal, the
   * last position reports false. A position outside the list throws.
   */
  private static boolean isLast(List<TccAlarmData> tccAlarmDataList, int position){
    TccAlarmData tccAlarmData = tccAlarmDataList.get(position);
    if(tccAlarmDataList.indexOf(tccAlarmData) == tccAlarmDataList.size()-1){
      return true;
    }
    return false;
  }

  // This static method verifies whether or not an alarm should have the ack button visible or not.
  public static int setButtonVisibility(List<TccAlarmData> tccAlarmDataList, final int position){
    // Only the final row of the whole list qualifies, regardless of the per-category isLast flags
    // set in categorizeAndFilter.
    if(isLast(tccAlarmDataList, position)){
      return View.VISIBLE;
    }

    return View.GONE;
  }

  // This static method returns the listener for the ack button only for the last alarm in the list.
  public static View.OnClickListener setButtonListener(List<TccAlarmData> tccAlarmDataList, final int position, View.OnClickListener listener){

    // Rows that are not last get null, so only the final row receives the supplied listener.
    if(isLast(tccAlarmDataList, position)){
      return listener;
    }

    return null;
  }
}
