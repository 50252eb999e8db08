/*
 * Checks that showing a temperature device config in DevCfgTemperView does not on its own request
 * a parameter change when reader 1 holds DC600, a type missing from its offered list of NONE and
 * DC500. The listener records every OnChangeParamReq as "param=value" and ignores the other
 * callbacks. The config is fed in READ state and the main looper is drained so callbacks queued by
 * updateData run. The recorded list must stay empty.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eu.ralvara.app.fragment.IDeviceConfigChangeReqListener;
import eu.ralvara.common.model.DeviceConfig;
import eu.ralvara.common.model.DeviceConfigTemper;
import eu.ralvara.common.model.DeviceConfigTemper.ReaderTypes;

@RunWith(RobolectricTestRunner.class)
public class DevCfgTemperViewTest {

    @Test
    public void reader1TypeMissingFromItsTypesSendsNoChange() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DevCfgTemperView view = new DevCfgTemperView(activity);
        activity.setContentView(view);
        List<String> sent = new ArrayList<>();
        view.setConfigChangeReqListener(new IDeviceConfigChangeReqListener() {
            public void OnChangeParamReq(DeviceConfig.ConfigurableParams param, String value) { sent.add(param + "=" + value); }
            public void OnConfirmObuImeiReq(String imei) { }
            public void OnSaveConfigReq() { }
            public void OnShowInfoText(String text) { }
        });

        // a config whose reader 1 types leave out the type it holds
        DeviceConfigTemper config = new DeviceConfigTemper();
        // reader1 and reader1Box both hold DC600, and neither value is in reader1TypesList below.
        config.reader1 = ReaderTypes.DC600;
        config.reader1Box = ReaderTypes.DC600;
        config.reader1TypesList = new ArrayList<>(Arrays.asList(ReaderTypes.NONE, ReaderTypes.DC500));
        config.reader2Box = ReaderTypes.NONE;
        view.updateData(config, DeviceConfig.State.READ);
        // Without draining, callbacks that updateData queued would run after the assertion, and a
        // change request they sent would go unnoticed.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(new ArrayList<String>(), sent);
    }
}
