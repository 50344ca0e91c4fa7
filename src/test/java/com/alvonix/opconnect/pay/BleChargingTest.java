package com.alvonix.opconnect.pay;

import com.alvonix.opconnect.IApplicationBrand;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.TestApp;
import com.alvonix.stubs.charger.BleCharger;

import org.junit.After;
import org.junit.Before;

/**
 * What the Bluetooth charging tests share: the stand-ins, the OpConnect brand, and HEBRON-01 (station 5601, two
 * connectors) advertising near the phone. A test class that needs another station starts and closes it itself.
 */
abstract class BleChargingTest {
    protected BleCharger hebron;

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
        // The brand is static and shared by every test, so tearDown puts back the brand the other
        // tests run under.
        OpConnectApplication.applicationType = IApplicationBrand.OPCONNECT;
        hebron = new BleCharger(5601, "0C:5A:00:00:56:01", 2);   // HEBRON-01
    }

    @After
    public void tearDown() {
        hebron.close();
        OpConnectApplication.applicationType = IApplicationBrand.AMBU_ENERGY;
        TestApp.stopStandIns();
    }
}
