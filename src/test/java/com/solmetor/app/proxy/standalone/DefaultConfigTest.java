package com.solmetor.app.proxy.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solmetor.app.proxy.standalone.appmgr.FlavorConfig;
import com.torlerel.android.comp.config.IConfig;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.fvdata.FvDataLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The proxy stores DefaultConfig.xml of the assets in Config as it starts: the fleet server on
 * this machine, and the temperature log switch that loads the app's own on-board unit connection.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultConfigTest {

    @Test
    public void defaultConfigNamesServerAndLoadsBleConnection() throws Exception {
        ActivatedProxy proxy = new ActivatedProxy();
        try {
            IConfig config = (IConfig) Runtime.getComponent("Config");
            assertEquals("localhost", config.getConfigItem("CPARAMS", "p_ServerName").mFvConfigItem.getValue());
            assertEquals(47100L, ((FvDataLong) config.getConfigItem("CPARAMS", "p_ServerPort").mFvConfigItem).mValue);
            assertTrue(FlavorConfig.isBleDataConnectionEnabled());
            assertNotNull(Runtime.getComponent("DevBtConn"));
        } finally {
            proxy.close();
        }
    }
}
