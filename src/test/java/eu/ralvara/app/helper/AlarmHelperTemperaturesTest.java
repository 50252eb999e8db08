/*
 * Checks that a TCC temperature alarm whose single JSON entry carries only a "temp" type, a sensor
 * name, a timestamp and two temperatures still produces a row in the alarm detail list. The test
 * inflates the alarm fragment layout into a Robolectric activity and hands the alarm to
 * AlarmHelper.setAlarmDetailView. It then drains the main looper and reads the first row's actual
 * and threshold texts.
 */
package eu.ralvara.app.helper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import eu.ralvara.app.R;
import eu.ralvara.common.model.Alarm;

@RunWith(RobolectricTestRunner.class)
public class AlarmHelperTemperaturesTest {

    @Test
    public void tccTemperatureAlarmWithoutViolationTypeShowsItsRow() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        View alarmView = View.inflate(activity, R.layout.fragment_alarm, null);
        activity.setContentView(alarmView);
        // The payload's "alarms" array holds one entry, so one row is expected, and its -3.2 and
        // -5.0 strings should come back with " °C" appended.
        Alarm alarm = Alarm.createInstance("6", "1238", 8, 1, "", "{\"assetId\":\"3720661\",\"assetName\":\"AB-CD 1234\","
                + "\"alarmDescription\":\"Temperature deviation\",\"alarms\":[{\"type\":\"temp\","
                + "\"firstSensorName\":\"TEMPERATURES_BD_TEMP7\",\"timestamp\":\"Wed Feb 20 15:08:28 CET 2019\","
                + "\"actualFirstTemperature\":\"-3.2\",\"thresholdTemperature\":\"-5.0\"}]}", new Date());

        // as the alarm screen shows a selected TCC alarm
        AlarmHelper.setAlarmDetailView(activity, alarmView, alarm, null, alarmType -> { });
        // RecyclerView lays out its children through posted work, so without draining the looper
        // the list may still have no children.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = alarmView.findViewById(R.id.tcc_alarm_list);
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("-3.2 °C", ((TextView) row.findViewById(R.id.actual_temp)).getText().toString());
        assertEquals("-5.0 °C", ((TextView) row.findViewById(R.id.value_treshold)).getText().toString());
    }
}
