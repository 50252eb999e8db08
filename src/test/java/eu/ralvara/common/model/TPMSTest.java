/*
 * Checks that a TPMS from createDummy, with a PUMPING AirsaveState added, keeps its set pressures,
 * airsave state and tires through a Java serialization round trip. The test sets only the airsave
 * state, so the expected set pressure 9.0, high alert 12 and six tires are the values createDummy
 * gives.
 */
package eu.ralvara.common.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

public class TPMSTest {

    @Test
    public void tpmsWithSetPressuresAndAirsaveStateSurvivesSerialization() throws Exception {
        TPMS tpms = TPMS.createDummy();
        tpms.setAirsaveState(new AirsaveState(new Date(), AirsaveState.State.PUMPING));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(tpms);
        TPMS copy = (TPMS) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals(9.0d, copy.getSetPressures().getSetPressure(), 0);
        assertEquals(12d, copy.getSetPressures().getSetPressureAlertHigh(), 0);
        assertEquals(AirsaveState.State.PUMPING, copy.getAirsaveState().getState());
        assertEquals(6, copy.getTires().size());
    }
}
