/*
 * Drives each operation of OpConnectOcppClient against a central system server running locally,
 * then checks both sides. Each test reads back the client's conf or response object and what the
 * server recorded. Setup starts a fresh server and points the client at it through system
 * properties, and teardown clears them again. Several tests first open a session through
 * startSession, which returns the server's transaction id. Later calls then refer to that id.
 */
package com.alvonix.ocpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alvonix.ocpp.conf.ChargeSessionCostResponse;
import com.alvonix.ocpp.conf.ChargingSessionEnergyProfileResponse;
import com.alvonix.ocpp.conf.SavedTransactionResponse;
import com.alvonix.stubs.centralsystem.CentralSystemStandIn;
import com.syrorex.ocpp.OcppConstants;
import com.syrorex.ocpp.messages.MeterValuesReq;
import com.syrorex.ocpp.messages.StartTransactionConf;
import com.syrorex.ocpp.messages.StartTransactionReq;
import com.syrorex.ocpp.messages.StopTransactionConf;
import com.syrorex.ocpp.messages.StopTransactionReq;
import com.syrorex.ocpp.records.SampleValueRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

// Each operation of the OCPP SOAP client goes to the central system stand-in on 127.0.0.1 and its answer comes back
// into the app's OCPP message objects.
@RunWith(RobolectricTestRunner.class)
public class OpConnectOcppClientTest {

    /**
     * The client reads the central system's address from this system property.
     */
    private static final String URL_PROPERTY = "opconnect.centralsystem.url";
    private static final String PING_PROPERTY = "opconnect.pingable.address";

    private CentralSystemStandIn centralSystem;

    /**
     * start() returns the server's URL, so each test gets its own server and the properties must
     * be set before any client call.
     */
    @Before
    public void startCentralSystem() throws Exception {
        centralSystem = new CentralSystemStandIn();
        System.setProperty(URL_PROPERTY, centralSystem.start());
        System.setProperty(PING_PROPERTY, "127.0.0.1");
    }

    /**
     * System properties are process-wide, so they are cleared here as well as the server being
     * stopped.
     */
    @After
    public void stopCentralSystem() {
        centralSystem.stop();
        System.clearProperty(URL_PROPERTY);
        System.clearProperty(PING_PROPERTY);
    }

    /**
     * Starts a session on connector 1 and returns the transaction id that the central system
     * assigned.
     */
    private int startSession(OpConnectOcppClient client, String idTag, int meterStart) {
        StartTransactionConf conf = client.sendStartTransactionReq(12, new StartTransactionReq(1, idTag, meterStart, new Date()));
        return conf.getTransactionId();
    }

    @Test
    public void startTransactionIsAcceptedWithTheCentralSystemsTransactionId() {
        StartTransactionConf conf = new OpConnectOcppClient("4711").sendStartTransactionReq(12,
                new StartTransactionReq(2, "TAG-A", 1500, new Date()));

        assertEquals(OcppConstants.ACCEPTED, conf.getStatus());
        // The server keeps each transaction under the id it handed out, so a null here means the
        // start never reached it.
        CentralSystemStandIn.Transaction transaction = centralSystem.getTransaction(conf.getTransactionId());
        assertNotNull(transaction);
        // The client was built with "4711" and the server sees "OC4711", while a client built with
        // "OC4711" also gives "OC4711". The prefix is added only when it is missing.
        assertEquals("OC4711", transaction.chargeBoxIdentity);
        assertEquals("TAG-A", transaction.idTag);
        assertEquals(2, transaction.connectorId);
        assertEquals(1500, transaction.meterStart);
    }

    @Test
    public void startTransactionWithABlockedIdTagComesBackBlocked() {
        // Blocking the tag before the start still opens a transaction on the server, with a
        // Blocked status.
        centralSystem.blockIdTag("TAG-B");

        StartTransactionConf conf = new OpConnectOcppClient("OC4711").sendStartTransactionReq(12,
                new StartTransactionReq(1, "TAG-B", 0, new Date()));

        assertEquals(OcppConstants.BLOCKED, conf.getStatus());
        assertEquals("OC4711", centralSystem.getTransaction(conf.getTransactionId()).chargeBoxIdentity);
    }

    @Test
    public void stopTransactionClosesTheTransactionAndReturnsTheIdTagStatus() {
        OpConnectOcppClient client = new OpConnectOcppClient("4711");
        int transactionId = startSession(client, "TAG-A", 1000);

        // The meter goes from 1000 at start to 8200 at stop.
        StopTransactionReq stop = new StopTransactionReq(8200, new Date(), transactionId, new Date());
        StopTransactionConf conf = client.sendStopTransactionReq(12, stop);

        assertEquals(OcppConstants.ACCEPTED, conf.getStatus());
        CentralSystemStandIn.Transaction transaction = centralSystem.getTransaction(transactionId);
        assertEquals(Integer.valueOf(8200), transaction.meterStop);
        assertEquals("Remote", transaction.stopReason);
        // the end of charging goes along as transaction data
        assertEquals(1, centralSystem.getMeterValues(transactionId).size());
    }

    @Test
    public void stopTransactionOfABlockedIdTagComesBackBlocked() {
        OpConnectOcppClient client = new OpConnectOcppClient("4711");
        int transactionId = startSession(client, "TAG-C", 0);
        // The tag is blocked only after the session started, so it is the stop that reports
        // Blocked.
        centralSystem.blockIdTag("TAG-C");

        StopTransactionConf conf = client.sendStopTransactionReq(12, new StopTransactionReq(500, new Date(), transactionId, new Date()));

        assertEquals(OcppConstants.BLOCKED, conf.getStatus());
    }

    @Test
    public void meterValuesReachTheTransaction() {
        OpConnectOcppClient client = new OpConnectOcppClient("4711");
        int transactionId = startSession(client, "TAG-A", 0);

        MeterValuesReq request = new MeterValuesReq(1, new Date());
        request.setTransactionId(transactionId);
        // The three samples are sent in the order current, energy, voltage, and the readings below
        // are checked in that same order.
        request.addSampleValue(new SampleValueRecord(1, SampleValueRecord.CURRENT, 16.0f));
        request.addSampleValue(new SampleValueRecord(1, SampleValueRecord.ENERGY, 2400.0f));
        request.addSampleValue(new SampleValueRecord(1, SampleValueRecord.VOLTAGE, 240.0f));
        assertNotNull(client.sendMeterValues(request));

        List<CentralSystemStandIn.MeterReading> readings = centralSystem.getMeterValues(transactionId);
        assertEquals(3, readings.size());
        // CURRENT is sent as Current.Import in A, ENERGY as Energy.Active.Import.Register in Wh,
        // and VOLTAGE as Voltage.
        assertEquals("Current.Import", readings.get(0).measurand);
        assertEquals("A", readings.get(0).unit);
        assertEquals(16.0f, Float.parseFloat(readings.get(0).value), 0.001f);
        assertEquals("Energy.Active.Import.Register", readings.get(1).measurand);
        assertEquals("Wh", readings.get(1).unit);
        assertEquals(2400.0f, Float.parseFloat(readings.get(1).value), 0.001f);
        assertEquals("Voltage", readings.get(2).measurand);
    }

    @Test
    public void savedTransactionIsAcceptedOnceAndRejectedWhenSentAgain() {
        OpConnectOcppClient client = new OpConnectOcppClient("4711");
        // The session ends one hour after start (3600000 ms), and the third time lies 50 minutes
        // after start (3000000 ms).
        long start = 1700000000000L;

        // The second call repeats every argument, so the server sees the same saved transaction
        // twice.
        SavedTransactionResponse first = client.sendSavedTransactionReq("4711", -1, 33, 1, 0, start, start + 3600000, start + 3000000, 7500);
        SavedTransactionResponse again = client.sendSavedTransactionReq("4711", -1, 33, 1, 0, start, start + 3600000, start + 3000000, 7500);

        assertEquals(OcppConstants.ACCEPTED, first.getStatus());
        assertEquals(OcppConstants.REJECTED, again.getStatus());
        assertEquals(1, centralSystem.getSavedTransactions().size());
        // 7500 Wh is sent as EnergyUsed 7.5, that is, divided by 1000 into kWh.
        assertTrue(centralSystem.getSavedTransactions().get(0).contains("\"EnergyUsed\":7.5"));
    }

    @Test
    public void energyProfileIsAcceptedForAKnownTransactionOnly() {
        OpConnectOcppClient client = new OpConnectOcppClient("4711");
        int transactionId = startSession(client, "TAG-A", 0);
        float[] currents = {10f, 12f, 11f};
        float[] voltages = {240f, 239f, 241f};

        // Three current and voltage pairs give the server three energy profile readings on this
        // transaction.
        ChargingSessionEnergyProfileResponse known = client.sendEnergyProfileReq("4711", 12, 1, transactionId,
                System.currentTimeMillis(), 60, currents, voltages);
        // 999999 is never issued by startSession, so the server does not know this transaction.
        ChargingSessionEnergyProfileResponse unknown = client.sendEnergyProfileReq("4711", 12, 1, 999999,
                System.currentTimeMillis(), 60, currents, voltages);

        assertEquals(OcppConstants.ACCEPTED, known.getStatus());
        assertEquals(3, centralSystem.getTransaction(transactionId).energyProfileReadings);
        assertEquals(OcppConstants.REJECTED, unknown.getStatus());
    }

    @Test
    public void sessionCostIsComputedFromTheRatePlanTiers() {
        // There are two tiers: from 0 kWh at 0.20 and from 10 kWh at 0.50.
        centralSystem.setRatePlanTiers(new double[]{0, 10}, new double[]{0.20, 0.50});
        OpConnectOcppClient client = new OpConnectOcppClient("4711");
        int transactionId = startSession(client, "TAG-A", 1000);
        client.sendStopTransactionReq(12, new StopTransactionReq(13000, new Date(), transactionId, new Date()));

        ChargeSessionCostResponse cost = client.sendChargeSessionCostReq("4711", transactionId);

        assertEquals(OcppConstants.ACCEPTED, cost.getStatus());
        assertEquals(transactionId, cost.getTransactionId());
        // The meter runs from 1000 to 13000 Wh, that is 12 kWh: the first 10 kWh at 0.20 and the
        // remaining 2 kWh at 0.50, which makes 3.0.
        assertEquals(10 * 0.20 + 2 * 0.50, cost.getCost(), 0.001);
    }

    @Test
    public void ratePlanTiersComeBackAsTheCentralSystemsData() {
        centralSystem.setRatePlanTiers(new double[]{0, 10}, new double[]{0.20, 0.50});

        String tiers = new OpConnectOcppClient("4711").sendRatePlanTierReq("4711");

        // The identity again carries the added OC prefix, and the 0.50 price comes back as 0.5.
        assertTrue(tiers, tiers.contains("\"ChargeBoxIdentity\":\"OC4711\""));
        assertTrue(tiers, tiers.contains("\"PricePerKWh\":0.5"));
    }

    @Test
    public void startTransactionIsInvalidWithoutTransactionIdWhenTheCentralSystemIsUnreachable() {
        // With the server stopped before the call, the request cannot connect at all.
        centralSystem.stop();

        StartTransactionConf conf = new OpConnectOcppClient("4711").sendStartTransactionReq(12,
                new StartTransactionReq(1, "TAG-A", 0, new Date()));

        // the client's Rejected answer is not an authorization status, so the conf keeps Invalid
        assertEquals(OcppConstants.INVALID, conf.getStatus());
        // -1 is the transaction id left when the central system granted none.
        assertEquals(-1, conf.getTransactionId());
    }

    @Test
    public void startTransactionIsInvalidWithoutTransactionIdWhenTheCentralSystemAnswersAFault() {
        // A start without an id tag is refused by the central system with a SOAP fault.
        StartTransactionConf conf = new OpConnectOcppClient("4711").sendStartTransactionReq(12,
                new StartTransactionReq(1, null, 0, new Date()));

        // the client's Rejected answer is not an authorization status, so the conf keeps Invalid
        assertEquals(OcppConstants.INVALID, conf.getStatus());
        assertEquals(-1, conf.getTransactionId());
        // The fault left no transaction on the server.
        assertTrue(centralSystem.getTransactions().isEmpty());
    }

    @Test
    public void stopTransactionIsInvalidWhenTheCentralSystemIsUnreachable() {
        centralSystem.stop();

        StopTransactionConf conf = new OpConnectOcppClient("4711").sendStopTransactionReq(12,
                new StopTransactionReq(500, new Date(), 1001, new Date()));

        // With no server, the stop gets no status from the central system and keeps Invalid.
        assertEquals(OcppConstants.INVALID, conf.getStatus());
    }
}
