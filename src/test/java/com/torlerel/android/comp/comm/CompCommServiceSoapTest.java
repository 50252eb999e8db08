/*
 * Drives CompCommServiceSoap.sendMessage against a FleetServerStandIn on loopback. Each test
 * builds a MessageData list whose Namespace and Method name the SOAP call and whose Body items
 * become its parameters, and the server's Answer decides the Result content. The tests check that
 * a plain result comes back as a SoapRes string and that nested result XML comes back as an
 * FvDataList with nil elements dropped. They also check that a SOAP fault surfaces as
 * InvalidUriException. Each test assigns server before sending, and the @After method stops it.
 */
package com.torlerel.android.comp.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CompCommServiceSoapTest {
    private static final String NS = "http://tempuri.org/";
    private FleetServerStandIn server;

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Returns the text of the first element in NS with this local name anywhere below the call, so
     * nested parameters such as Uuid inside fahrzeugRueckmeldung are found; an absent name makes
     * item(0) null, and the server turns the resulting exception into a fault.
     */
    private static String param(Element call, String name) {
        return call.getElementsByTagNameNS(NS, name).item(0).getTextContent();
    }

    /** An ack as CompOrders sends it to CommSrvSoap. */
    private static FvDataList ack(String uuid) {
        FvDataList rueckmeldung = new FvDataList("fahrzeugRueckmeldung")
                .insertItem(new FvDataString("Uuid", uuid))
                .insertItem(new FvDataString("QuittungTyp_Passomakro_Typ_State", "3"));
        return new FvDataList("MessageData")
                .insertItem(new FvDataString("Namespace", NS))
                .insertItem(new FvDataString("Method", "SaveFahrzeugRueckmeldung"))
                .insertItem(new FvDataList("Body").insertItem(rueckmeldung));
    }

    @Test
    public void ackGoesOutAsSoapCallAndTheAnswerComesBack() throws Exception {
        // Answers "0" only if the Uuid arrived as u-1, so a "0" result proves the nested parameter
        // reached the server.
        server = new FleetServerStandIn(call -> param(call, "Uuid").equals("u-1") ? "0" : "-2");
        IFvData res = new CompCommServiceSoap("CommSrvSoap").sendMessage(server.url("/Service.asmx"), ack("u-1"));

        // The SOAPAction header is the namespace followed by the method name, in double quotes.
        assertEquals("\"" + NS + "SaveFahrzeugRueckmeldung\"", server.lastAction);
        assertEquals("SoapRes", res.getFeature());
        assertEquals("0", res.getValue());
    }

    @Test
    public void nestedAnswerBecomesListAndNilIsDropped() throws Exception {
        // The Result holds a Job element, whose Id echoes the key parameter and whose Note is
        // xsi:nil, followed by a Count.
        server = new FleetServerStandIn(call -> "<Job><Id>" + param(call, "key") + "</Id><Note xmlns:i=\""
                + "http://www.w3.org/2001/XMLSchema-instance\" i:nil=\"true\"/></Job><Count>1</Count>");
        FvDataList msg = new FvDataList("MessageData")
                .insertItem(new FvDataString("Namespace", NS))
                .insertItem(new FvDataString("Method", "getJobs"))
                .insertItem(new FvDataList("Body").insertItem(new FvDataString("key", "k7")));
        FvDataList res = (FvDataList) new CompCommServiceSoap("CommSrvSoap").sendMessage(server.url("/"), msg);

        FvDataList job = res.getItem("Job", FvDataList.class);
        assertEquals("k7", job.getItem("Id").getValue());
        // The nil Note is left out of the list, so getItem returns null.
        assertNull(job.getItem("Note"));
        assertEquals("1", res.getItem("Count").getValue());
    }

    @Test(expected = InvalidUriException.class)
    public void faultIsReportedAsInvalidUri() throws Exception {
        // Throwing in the Answer makes the server reply with status 500 and a SOAP fault.
        server = new FleetServerStandIn(call -> {
            throw new IllegalStateException("unknown key");
        });
        new CompCommServiceSoap("CommSrvSoap").sendMessage(server.url("/"), ack("u-2"));
    }
}
