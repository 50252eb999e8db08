/*
 * Checks in Robolectric that DevCfgReportOnlineStateView sends no change request when the
 * connection report's selected state is missing from its list of choices. The view is hosted in a
 * real activity. The listener records each OnChangeReportValueReq as "param=value", so any request
 * the view sends would show up in sent.
 */
package eu.ralvara.app.widget.boxconfig.report;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import eu.ralvara.app.fragment.IDeviceConfigReportChangeReqListener;
import eu.ralvara.common.model.boxconfig.report.DevCfgConnectionReportModel;
import eu.ralvara.common.model.boxconfig.report.DeviceConfigReport;

@RunWith(RobolectricTestRunner.class)
public class DevCfgReportOnlineStateViewTest {

    @Test
    public void stateMissingFromTheChoicesSendsNoChange() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DevCfgReportOnlineStateView view = new DevCfgReportOnlineStateView(activity, null);
        activity.setContentView(view);
        List<String> sent = new ArrayList<>();
        view.setConfigChangeReqListener(new IDeviceConfigReportChangeReqListener() {
            public void OnChangeReportValueReq(DeviceConfigReport.UserInputFields param, String value) { sent.add(param + "=" + value); }
            public void OnConfirmObuImeiReq(String imei) { }
            public void OnSendConfigReportReq() { }
        });

        // a report whose choices leave out the state it holds
        DevCfgConnectionReportModel model = new DevCfgConnectionReportModel();
        model.init();
        model.stateUserInput = DevCfgConnectionReportModel.StateType.NOT_TESTABLE;
        // This leaves stateUserInput set to NOT_TESTABLE while the choice list no longer contains
        // it, which is the case under test.
        model.userInputStateList.remove(DevCfgConnectionReportModel.StateType.NOT_TESTABLE);
        view.updateData(model, false);
        // Drains the main looper so that work the view posted during updateData runs before the
        // assertion, including any deferred selection callback.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(new ArrayList<String>(), sent);
    }
}
