/*
 * Checks that DevCfgReportVehicleView shows its OBU-change warning only while it holds a vehicle
 * report with a changed IMEI. It also checks that the confirm button forwards nothing once a null
 * report has replaced that one. The view is built on the application context without an activity.
 * The listener records each IMEI passed to OnConfirmObuImeiReq.
 */
package eu.ralvara.app.widget.boxconfig.report;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import eu.ralvara.app.R;
import eu.ralvara.app.fragment.IDeviceConfigReportChangeReqListener;
import eu.ralvara.common.model.boxconfig.report.DevCfgVehicleReportModel;
import eu.ralvara.common.model.boxconfig.report.DeviceConfigReport;

@RunWith(RobolectricTestRunner.class)
public class DevCfgReportVehicleViewTest {

    @Test
    public void obuChangeWarningGoesWithTheVehicleReport() {
        DevCfgReportVehicleView view = new DevCfgReportVehicleView(RuntimeEnvironment.getApplication(), null);
        List<String> confirmed = new ArrayList<>();
        view.setConfigChangeReqListener(new IDeviceConfigReportChangeReqListener() {
            public void OnChangeReportValueReq(DeviceConfigReport.UserInputFields param, String value) { }
            public void OnConfirmObuImeiReq(String imei) { confirmed.add(imei); }
            public void OnSendConfigReportReq() { }
        });

        // the box reports another IMEI than before
        DeviceConfigReport report = new DeviceConfigReport();
        report.init();
        DevCfgVehicleReportModel vehicle = report.devConfigVehicleReport;
        // Two different IMEIs in a row on one vehicle model make it a changed-IMEI report, which
        // the view must show as the visible warning.
        vehicle.updateImei("350000000000001");
        vehicle.updateImei("350000000000002");
        view.updateData(vehicle, DeviceConfigReport.State.TODO, false);
        assertEquals(View.VISIBLE, view.findViewById(R.id.obu_change_warning).getVisibility());

        // a later report without a vehicle section
        view.updateData(null, DeviceConfigReport.State.TODO, false);
        assertEquals(View.GONE, view.findViewById(R.id.obu_change_warning).getVisibility());
        // Clicking confirm with no vehicle report held must not pass any IMEI to the listener, so
        // confirmed stays empty.
        view.findViewById(R.id.confirm_imei).performClick();
        assertEquals(new ArrayList<String>(), confirmed);
    }
}
