/*
 * Checks that DevCfgReportTachographView judges a state-spinner pick against the report it was
 * last given, not an earlier one. The test feeds three reports in turn: a fresh one, a copy with
 * OK applied, then null for a report without a tacho section. After each, pick drives the
 * spinner's selection listener directly. Only the first two picks are expected to reach the
 * listener, as GROUP_STATE_TCO changes.
 */
package eu.ralvara.app.widget.boxconfig.report;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eu.ralvara.app.R;
import eu.ralvara.app.fragment.IDeviceConfigReportChangeReqListener;
import eu.ralvara.common.model.boxconfig.report.DevCfgTachoReportModel;
import eu.ralvara.common.model.boxconfig.report.DeviceConfigReport;

@RunWith(RobolectricTestRunner.class)
public class DevCfgReportTachographViewTest {

    // what the spinner reports when the user picks an entry from its drop-down
    private static void pick(Spinner spinner, int position) {
        // Calls the installed selection listener directly, passing the position as the id too,
        // instead of going through the drop-down UI.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    @Test
    public void stateChoiceIsCheckedAgainstTheLatestReport() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DevCfgReportTachographView view = new DevCfgReportTachographView(activity, null);
        activity.setContentView(view);
        List<String> sent = new ArrayList<>();
        view.setConfigChangeReqListener(new IDeviceConfigReportChangeReqListener() {
            public void OnChangeReportValueReq(DeviceConfigReport.UserInputFields param, String value) { sent.add(param + "=" + value); }
            public void OnConfirmObuImeiReq(String imei) { }
            public void OnSendConfigReportReq() { }
        });
        Spinner state = view.findViewById(R.id.tacho_state);

        DevCfgTachoReportModel report = new DevCfgTachoReportModel();
        view.updateData(report, false);
        // The looper is drained only after this first update; the later updateData calls are not
        // followed by idle.
        shadowOf(Looper.getMainLooper()).idle();
        pick(state, 1); // OK

        // the manager applies the change and answers with a signals update
        DevCfgTachoReportModel applied = report.getCopy();
        applied.stateUserInput = DevCfgTachoReportModel.StateType.OK;
        view.updateData(applied, true);
        // Position 0 is expected to arrive as NO_SELECTION, the second entry of the expected list.
        pick(state, 0); // back to "choose"

        // a later report without a tacho section
        view.updateData(null, true);
        // With no tacho report held, this NOK pick must send nothing, so sent keeps only its two
        // entries.
        pick(state, 2); // NOK

        assertEquals(Arrays.asList("GROUP_STATE_TCO=OK", "GROUP_STATE_TCO=NO_SELECTION"), sent);
    }
}
