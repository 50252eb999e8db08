/*
 * Shows a VehicleModel in VehicleView whose offered D8 values, AUS and AN, do not include the
 * configured value. It checks that the view sends no OnChangeParamReq while it settles. Every
 * change request is recorded as "param=value", the model is fed in READ state, and 100 ms of
 * main-looper time pass before the list is checked.
 */
package eu.ralvara.app.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eu.ralvara.app.fragment.IDeviceConfigChangeReqListener;
import eu.ralvara.common.model.DeviceConfig;
import eu.ralvara.common.model.VehicleModel;

@RunWith(RobolectricTestRunner.class)
public class VehicleViewTest {

    @Test
    public void showingD8OptionsWithoutTheConfiguredValueSendsNoChange() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VehicleView view = new VehicleView(activity, null);
        activity.setContentView(view);
        List<String> requests = new ArrayList<>();
        view.setConfigChangeReqListener(new IDeviceConfigChangeReqListener() {
            public void OnChangeParamReq(DeviceConfig.ConfigurableParams param, String value) {
                requests.add(param + "=" + value);
            }
            public void OnConfirmObuImeiReq(String imei) { }
            public void OnSaveConfigReq() { }
            public void OnShowInfoText(String text) { }
        });

        // the box offers only "off" and "on", while D8 is still unset (NA)
        VehicleModel vehicle = new VehicleModel();
        // init runs before the fields are overridden, so it cannot replace the box value and
        // option list set below.
        vehicle.init();
        vehicle.d8ValuesBox = VehicleModel.VehicleD8Values.AUS;
        vehicle.tcoD8List = new ArrayList<>(Arrays.asList(VehicleModel.VehicleD8Values.AUS, VehicleModel.VehicleD8Values.AN));
        view.updateData(vehicle, DeviceConfig.State.READ);
        // 100 ms of looper time runs the tasks updateData queued, including short delayed ones,
        // before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(new ArrayList<String>(), requests);
    }
}
