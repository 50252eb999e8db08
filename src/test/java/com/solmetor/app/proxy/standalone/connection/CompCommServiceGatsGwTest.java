package com.solmetor.app.proxy.standalone.connection;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;

import com.solmetor.app.proxy.standalone.ActivatedProxy;
import com.torlerel.android.comp.config.IConfig;
import com.torlerel.rt.core.Runtime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Message;
import eu.ralvara.common.model.Partner;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Response;

/**
 * The bound proxy service talks to the fleet server's gateway over GATS: a chat text that the
 * driver sends reaches the gateway and, acknowledged, is marked delivered; a text that the server
 * sends reaches the driver's chat.
 */
@RunWith(RobolectricTestRunner.class)
public class CompCommServiceGatsGwTest {

    @Test
    public void chatTextsGoToAndComeFromTheGateway() throws Exception {
        try (GatsGatewayStandIn gateway = new GatsGatewayStandIn(47100)) {
            ActivatedProxy proxy = new ActivatedProxy();
            try {
                // until the default config names the server: set as the Settings screen sets it
                IConfig config = (IConfig) Runtime.getComponent("Config");
                config.setConfigItem("CPARAMS", "p_ServerName", "localhost");
                config.setConfigItem("CPARAMS", "p_ServerPort", 47100L);

                proxy.request(new DriverAction.Builder().type(DriverAction.Type.CHAT_MESSAGE).value1("Stau auf der A8").build());
                ActivatedProxy.waitFor(() -> gateway.received.stream().anyMatch(m -> m.macro == 0
                        && new String(m.content, ISO_8859_1).equals("Stau auf der A8")));
                ActivatedProxy.waitFor(() -> messages(proxy).length == 1 && messages(proxy)[0].getState() == 3);

                gateway.send(0, "Bitte Umleitung nehmen".getBytes(ISO_8859_1));
                ActivatedProxy.waitFor(() -> messages(proxy).length == 2);
                Message received = messages(proxy)[1];
                assertEquals("Bitte Umleitung nehmen", received.getContent());
                assertEquals("1", received.getSender());
                ActivatedProxy.waitFor(() -> gateway.echoed.size() == 1);
            } finally {
                proxy.close();
            }
        }
    }

    private static Message[] messages(ActivatedProxy proxy) {
        try {
            Response response = proxy.request(new RequestData(RequestData.Type.PARTNER, "1"));
            return ((Partner) response.getValue()).getMessages().toArray(new Message[0]);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
