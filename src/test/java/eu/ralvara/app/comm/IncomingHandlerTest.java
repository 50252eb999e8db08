/*
 * Feeds the handler a temperature-log result notification, then a response that carries a
 * temperature log. A registered recorder checks that they come out as a chart event and a log
 * event, with the result, the request identifier and the asset id intact.
 */
package eu.ralvara.app.comm;

import static org.junit.Assert.assertEquals;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.event.TempChartEvent;
import eu.ralvara.app.event.TemperatureLogEvent;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Response;
import eu.ralvara.common.model.StatusNotification;
import eu.ralvara.common.model.TemperatureLog;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IncomingHandlerTest {

    /**
     * EventBus finds the onEvent methods by their name and parameter type. Each field keeps the
     * last event of its type that was posted while the recorder was registered.
     */
    public static class Recorder {
        TempChartEvent chart;
        TemperatureLogEvent log;
        public void onEvent(TempChartEvent e) { chart = e; }
        public void onEvent(TemperatureLogEvent e) { log = e; }
    }

    @Test
    public void temperatureChartResultAndLogReachTheTemperatureLogScreen() {
        Recorder recorder = new Recorder();
        EventBus.getDefault().register(recorder);
        IncomingHandler handler = new IncomingHandler();

        StatusNotification result = new StatusNotification(StatusNotification.Type.TEMPERATURE_LOG_RESULT, "DATA_RECEIVED");
        result.setValue2("request-1");
        handler.handleMessage(MessageHelper.createMessage(result));
        handler.handleMessage(MessageHelper.createMessage(new Response(true, TemperatureLog.createInstance("asset-7", new Date(0), new Date(1)))));
        // Unregistered before the asserts, so the default bus does not keep this recorder for
        // later tests.
        EventBus.getDefault().unregister(recorder);

        assertEquals("DATA_RECEIVED", recorder.chart.mResult);
        assertEquals("request-1", recorder.chart.mIdentifier);
        assertEquals("asset-7", recorder.log.getTemperatureLog().getAssetId());
    }
}
