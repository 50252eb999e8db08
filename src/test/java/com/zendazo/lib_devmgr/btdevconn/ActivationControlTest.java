/*
 * Drives ActivationControl with a fake ActivationClient and records each state the control
 * reports. The fake fails with an IOException while it has no answer and otherwise finishes with
 * the set result. Four checks with the same code yield four states in order: offline, service
 * unreachable, code in use and code not found.
 */
package com.zendazo.lib_devmgr.btdevconn;

import static org.junit.Assert.assertEquals;

import com.zendazo.lib_activation.ActivationClient;
import com.zendazo.lib_activation.ActivationResult;

import eu.ralvara.common.model.connect.BleAuth;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ActivationControlTest {

    /** The activation service's refusals, handed to the callback at once: it never activates. */
    private static class Service implements ActivationClient {
        /**
         * Counts the activate calls, so the test can see which checks reached the service.
         */
        int calls = 0;
        ActivationResult answer;

        public void activate(String code, String deviceId, Callback callback) {
            calls++;
            if (answer == null) {
                callback.onError(new IOException("unreachable"));
            } else {
                callback.onFinished(answer);
            }
        }

        /**
         * The overload with a type ignores it and behaves like the three-argument call.
         */
        public void activate(String code, String deviceId, String type, Callback callback) {
            activate(code, deviceId, callback);
        }
    }

    @Test
    public void eachRefusalOfTheServiceKeepsItsNokState() {
        Service service = new Service();
        List<BleAuth.activation_state> states = new ArrayList<>();
        ActivationControl control = new ActivationControl(service, (result, state) -> states.add(state));
        control.setActivationCode("0123456789AB");

        // Without connectivity the check reports NOK_NOCONN without calling the service.
        control.setConnectivity(false);
        control.runCheck("356938035643809");
        control.setConnectivity(true);
        // The service is called but has no answer yet, so onError leads to a plain NOK.
        control.runCheck("356938035643809");
        service.answer = new ActivationResult(false, null, ActivationResult.ERROR_IN_USE);
        // ERROR_IN_USE is reported as NOK_WRONG_CODE.
        control.runCheck("356938035643809");
        service.answer = new ActivationResult(false, null, ActivationResult.ERROR_NOT_FOUND);
        control.runCheck("356938035643809");

        // Three calls for four checks, because the offline check never reached the service.
        assertEquals(3, service.calls);
        assertEquals(List.of(BleAuth.activation_state.NOK_NOCONN, BleAuth.activation_state.NOK,
                BleAuth.activation_state.NOK_WRONG_CODE, BleAuth.activation_state.NOK_CODE_NOT_FOUND), states);
    }
}
