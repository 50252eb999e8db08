/*
 * Checks what VehicleModel.checkForDifferences reports after a UI change. A UI value equal to the
 * box value read back gives READ, that is, no pending change. A value set before any box value is
 * read gives CHANGED_REQ_REBOOT.
 */
package eu.ralvara.common.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class VehicleModelTest {

    @Test
    public void fmsFlagEqualToTheBoxValueReadBackNeedsNoReboot() throws Exception {
        VehicleModel sent = new VehicleModel();
        sent.init();
        sent.fmsDataBox = true;
        // The model is serialized and read back before the UI change, so the check runs on a
        // deserialized copy, not on the instance init set up.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(sent);
        VehicleModel model = (VehicleModel) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        // "true" equals the fmsDataBox value set above, which is why no difference and no reboot
        // is expected.
        model.applyConfigUiChange(DeviceConfig.ConfigurableParams.VERH_USE_FMS.toString(), "true");

        assertEquals(DeviceConfig.State.READ, model.checkForDifferences());
    }

    @Test
    public void tcoDownloadSetBeforeTheBoxValueIsReadIsADifference() {
        VehicleModel model = new VehicleModel();
        model.init();

        model.applyConfigUiChange(DeviceConfig.ConfigurableParams.VEH_USE_TCORDL.toString(), "true");

        assertEquals(DeviceConfig.State.CHANGED_REQ_REBOOT, model.checkForDifferences());
    }
}
