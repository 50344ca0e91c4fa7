/*
 * Connects a charging station to a central system over SOAP, turning the app's request objects
 * into SOAP objects and the replies back into the app's confirmation objects. Each public send
 * method logs the request when the build is not a release build, calls one of four synchronized
 * workers, logs the reply and returns it. Four send methods pack vendor-specific payloads into a
 * DataTransfer call; the others handle StartTransaction, StopTransaction and MeterValues. All four
 * workers share one lazily created SOAP proxy and the normalized serial number. Each worker
 * retries once after a failure if a ping succeeds. Failures never reach the caller; a default
 * response is returned instead.
 */
package com.alvonix.ocpp;

import android.util.Log;

import com.syrorex.ocpp.OcppConstants;
import com.syrorex.ocpp.OcppUtils;
import com.syrorex.ocpp.enums.MeasurandEnum;
import com.syrorex.ocpp.enums.PhaseEnum;
import com.syrorex.ocpp.enums.UnitOfMeasureEnum;
import com.syrorex.ocpp.messages.DataTransferConf;
import com.syrorex.ocpp.messages.DataTransferReq;
import com.syrorex.ocpp.messages.MeterValuesConf;
import com.syrorex.ocpp.messages.MeterValuesReq;
import com.syrorex.ocpp.messages.StartTransactionConf;
import com.syrorex.ocpp.messages.StartTransactionReq;
import com.syrorex.ocpp.messages.StopTransactionConf;
import com.syrorex.ocpp.messages.StopTransactionReq;
import com.syrorex.ocpp.records.SampleValueRecord;
import com.obdafen.soap.android.CentralSystemServiceSoap;
import com.obdafen.soap.android.DataTransferResponse;
import com.obdafen.soap.android.Enums;
import com.obdafen.soap.android.MeterValue;
import com.obdafen.soap.android.MeterValuesRequest;
import com.obdafen.soap.android.SampledValue;
import com.obdafen.soap.android.StartTransactionResponse;
import com.obdafen.soap.android.StopTransactionRequest;
import com.alvonix.ocpp.conf.ChargeSessionCostResponse;
import com.alvonix.ocpp.conf.ChargingSessionEnergyProfileResponse;
import com.alvonix.ocpp.conf.SavedTransactionResponse;
import com.alvonix.ocpp.req.ChargeSessionCostRequest;
import com.alvonix.ocpp.req.ChargingSessionEnergyProfileRequest;
import com.alvonix.ocpp.req.RatePlanTierRequest;
import com.alvonix.ocpp.req.SavedTransactionRequest;
import com.alvonix.opconnect.OpConnectApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OpConnectOcppClient {

    private static final String TAG = "OCPP";
    /**
     * The whole localized message of a failure is compared to this case-insensitively, so a
     * message that only contains the word does not match.
     */
    private static final String TIMEOUT = "timeout";
    /**
     * Compared the same way as TIMEOUT; a matching failure is treated as an outcome that cannot be
     * known, not as an error to log.
     */
    private static final String CONNECTION_RESET = "Connection reset";
    /**
     * Only this port is used while HTTPS is true; HTTP_PORT is read only when HTTPS is false.
     */
    private static final int HTTPS_PORT = 2328;
    private static final int HTTP_PORT = 2325;
    private static final boolean HTTPS = true;
    /**
     * Default target for the reachability check in isGooglePingable; the system property
     * opconnect.pingable.address overrides it.
     */
    private static final String PINGABLE_ADDRESS = "google.com";
    /**
     * Always starts with "OC" after construction and is passed as the final argument of every SOAP
     * call.
     */
    private final String _serialNumber;

    /**
     * Built on first use inside a synchronized worker and then reused for all later calls; nothing
     * in this class clears it, so an endpoint change needs a new client.
     */
    private CentralSystemServiceSoap _centralSystemService;

    /**
     * Normalizes the serial number so it carries the "OC" prefix exactly once: "12345" becomes
     * "OC12345", while "OC12345" is kept as is. The check is case-sensitive, so "oc12345" becomes
     * "OCoc12345". A null serial throws NullPointerException here.
     */
    public OpConnectOcppClient(String serialNumber) {
        if (serialNumber.startsWith("OC")) {
            this._serialNumber = serialNumber;
        } else {
            this._serialNumber = "OC" + serialNumber;
        }

        _centralSystemService = null;
    }

    private CentralSystemServiceSoap createCentralSystemService() {
        String protocol = HTTPS ? "https" : "http";
        int port = HTTPS ? HTTPS_PORT : HTTP_PORT;
        // The system property opconnect.centralsystem.url replaces the whole built URL when set,
        // including protocol and port; otherwise the URL uses https and HTTPS_PORT.
        String serviceEndPoint = System.getProperty("opconnect.centralsystem.url", protocol + "://www.central-system.example:" + String.valueOf(port) + "/CentralSystemService");
        // The endpoint is passed together with the fixed value 45000.
        return new CentralSystemServiceSoap(serviceEndPoint, 45000);
    }

    /**
     * Wrapper for Start Transaction to the Central System implemented via SOAP
     */
    public StartTransactionConf sendStartTransactionReq(int stationId, StartTransactionReq request) {

        // Builds the stationId fragment that is added to both log lines; stationId is used only
        // for logging and is not sent to the central system.
        String parameters = OcppUtils.parameterLog("stationId", String.valueOf(stationId), true);

        if (!OpConnectApplication.isRelease) {
            Log.d(TAG, request.forLogging(parameters, ""));
        }

        // Never null. On failure, startTransaction returns Rejected with transaction id -1, or
        // Expired with -1 on a timeout or reset.
        StartTransactionConf response = startTransaction(request);

        if (!OpConnectApplication.isRelease) {
            Log.d(TAG, response.forLogging(parameters));
        }

        return response;
    }

    /**
     * Wrapper for Saved Transaction request to the central system
     */
    public SavedTransactionResponse sendSavedTransactionReq(String stationName, long transactionId, int stationId, int connectorNum, int userId, long startTime, long endTime, long endChargingTime, long energyWh) {

        // The request object supplies both the vendorId and the data string; this method only
        // copies them into a generic DataTransferReq.
        SavedTransactionRequest ocppRequest = new SavedTransactionRequest(stationName, transactionId, stationId, connectorNum, userId, startTime, endTime, endChargingTime, energyWh);
        if (!OpConnectApplication.isRelease) {
            Log.d(TAG, "savedTransaction.req(stationName=" + stationName + ", data=" + ocppRequest.data);
        }

        DataTransferReq req = new DataTransferReq();
        req.setVendorId(ocppRequest.vendorId);
        req.setData(ocppRequest.data);
        // Blocks until the synchronized dataTransfer finishes, including any ping and retry. If
        // the call fails, the status read below is whatever a fresh DataTransferConf holds.
        DataTransferConf response = dataTransfer(req);
        String csmsResponseStatus = response.getStatus();

        if (!OpConnectApplication.isRelease) {
            Log.d(TAG, "savedTransaction.conf(status=" + csmsResponseStatus + ")");
        }

        // Only the status is passed on. Any data in the reply is dropped for saved-transaction
        // requests.
        return new SavedTransactionResponse(csmsResponseStatus);
    }

    /**
     * Wrapper for Get Charging Session Cost request to the central system
     */
    public ChargeSessionCostResponse sendChargeSessionCostReq(String stationName, long transactionId) {
        ChargeSessionCostRequest ocppRequest = new ChargeSessionCostRequest(stationName, transactionId);

        if (!OpConnectApplication.isRelease) {
            Log.d(TAG, "getChargingSessionCost.req(stationName=" + stationName + ", data=" + ocppRequest.data);
        }

        DataTransferReq req = new DataTransferReq();
        req.setVendorId(ocppRequest.vendorId);
        req.setData(ocppRequest.data);
        // Same DataTransfer path as the other vendor requests. The cost comes back in the reply's
        // data field, not in a separate SOAP field.
        DataTransferConf response = dataTransfer(req);

        String csmsResponseStatus = response.getStatus();
        // After a successful call with no data, this holds the fixed placeholder text set in
        // dataTransfer rather than null.
        String chargeSessionCost = response.getData(); // Data will be the charge session cost in the form of a string

        if (!OpConnectApplication.isRelease) {
            Log.d(TAG, "getChargingSessionCost.conf(status=" + csmsResponseStatus + ", data=" + chargeSessionCost + ")");
        }

        return new ChargeSessionCostResponse(csmsResponseStatus, chargeSessionCost);
    }

    /**
     * Wrapper for Charging Session Energy Profile request to the central system
     */
    public ChargingSessionEnergyProfileResponse sendEnergyProfileReq(String stationName, int stationId, int connectorNum, long transactionId, long startTime, int interval, float[] currents, float[] voltages) {
        // The current and voltage arrays and the interval go to the request class unchanged; any
        // encoding into the data string happens there.
        ChargingSessionEnergyProfileRequest ocppRequest = new ChargingSessionEnergyProfileRequest(stationName, stationId, connectorNum, transactionId, startTime, interval, currents, voltages);

        if (!OpConnectApplication.isRelease) {
            Log.d(TAG, "sendEnergyProfile.req(stationName=" + stationName + ", data=" + ocppRequest.data);
        }

        DataTransferReq req = new DataTransferReq();
        req.setVendorId(ocppRequest.vendorId);
        req.setData(ocppRequest.data);
        DataTransferConf response = dataTransfer(req);
        String csmsResponseStatus = response.getStatus();

        if (!OpConnectApplication.isRelease) {
            Log.d(TAG, "sendEnergyProfile.conf(status=" + csmsResponseStatus + ")");
        }

        // As with saved transactions, only the DataTransfer status is returned.
        return new ChargingSessionEnergyProfileResponse(csmsResponseStatus);
    }


    /**
     * Wrapper for Stop Transaction to the Central System implemented via SOAP
     */
    public StopTransactionConf sendStopTransactionReq(int stationId, StopTransactionReq request) {

        String parameters = OcppUtils.parameterLog("stationId", String.valueOf(stationId), true);

        if (!OpConnectApplication.isRelease) {
            Log.d(TAG, request.forLogging(parameters, ""));
        }

        // Never null. On failure, stopTransaction returns a fresh StopTransactionConf without a
        // status from the central system.
        StopTransactionConf response = stopTransaction(request);

        if (!OpConnectApplication.isRelease) {
            // Unlike the start reply, the stop reply is logged through the two-argument
            // forLogging.
            Log.d(TAG, response.forLogging(parameters, ""));
        }

        return response;
    }

    /**
     * Wrapper for Rate Plan Tier request to the central system
     */
    public String sendRatePlanTierReq(String stationName) {
        RatePlanTierRequest ocppRequest = new RatePlanTierRequest(stationName);

        if (!OpConnectApplication.isRelease) {
            Log.d(TAG, "sendRatePlanTier.req(stationName=" + stationName + ", data=" + ocppRequest.data);
        }

        DataTransferReq req = new DataTransferReq();
        req.setVendorId(ocppRequest.vendorId);
        req.setData(ocppRequest.data);
        DataTransferConf response = dataTransfer(req);

        String csmsResponseStatus = response.getStatus();
        // The tier is read from the reply's data field, so after a reply with no data this is the
        // placeholder text from dataTransfer.
        String ratePlanTier = response.getData();

        if (!OpConnectApplication.isRelease) {
            Log.d(TAG, "sendRatePlanTier.conf(status=" + csmsResponseStatus + ", data=" + ratePlanTier + ")");
        }

        // Only the data is returned; the status goes to the debug log and is dropped, so callers
        // cannot tell Rejected apart from Accepted.
        return ratePlanTier;
    }


    /**
     * Wrapper for Meter Values to central system implemented via SOAP
     */
    public MeterValuesConf sendMeterValues(MeterValuesReq request) {
        if (!OpConnectApplication.isRelease) {
            Log.d(TAG, request.forLogging());
        }

        // Calls the public synchronized meterValues directly, so this wrapper adds nothing but the
        // two log lines.
        MeterValuesConf response = meterValues(request);

        if (!OpConnectApplication.isRelease) {
            Log.d(TAG, response.forLogging());
        }

        return response;
    }

    /**
     * Send a vendor specific Data Transfer message
     */
    private synchronized DataTransferConf dataTransfer(DataTransferReq request) {
        // Returned unchanged when anything below throws, so callers get a response object even on
        // failure.
        DataTransferConf response = new DataTransferConf();

        if (!OpConnectApplication.isRelease) {
            Log.v(TAG, request.forLogging(_serialNumber));
        }

        try {
            // Lazy creation is guarded by the method's lock, so at most one proxy is built per
            // client.
            if (_centralSystemService == null)
                _centralSystemService = createCentralSystemService();

            // Convert to SOAP Based Objects
            String vendorId = request.getVendorId();
            // Sent as the vendor string argument next to vendorId on every DataTransfer call.
            String vendorString = "";
            String data = request.getData();

            // Call Remote Method
            DataTransferResponse dataTransferResponse;

            // Retry rule shared by all workers: after a first failure a single ping decides. If it
            // succeeds, one more attempt is made and any second failure propagates to the outer
            // catch; if it fails, the original exception is rethrown. There are at most two
            // attempts.
            try {
                // Attempt to send the request
                dataTransferResponse = _centralSystemService.DataTransfer(vendorId, vendorString, data, _serialNumber);
            } catch (Exception exception) {
                if (isGooglePingable()) {
                    // Attempt to send the message a second time if we're able to ping
                    dataTransferResponse = _centralSystemService.DataTransfer(vendorId, vendorString, data, _serialNumber);
                } else {
                    throw exception;
                }
            }

            // A null or unrecognized SOAP status becomes Rejected through mapDataTransferStatus.
            response.setStatus(mapDataTransferStatus(dataTransferResponse.status));
            String responseData = "";
            // Replaces a null data field with fixed text, so a successful call never leaves the
            // data null.
            if (dataTransferResponse.data != null) {
                responseData = dataTransferResponse.data;
            } else {
                responseData = "No Data in OCPP DataTransfer.conf response";
            }
            response.setData(responseData);


        } catch (Throwable throwable) {
            // The message may be null, for example for exceptions created without one; the null
            // check below keeps that from throwing again inside the catch.
            String message = throwable.getLocalizedMessage();

            // An exact, case-insensitive match of timeout or Connection reset is swallowed without
            // logging; every other failure is logged with its stack trace in non-release builds.
            if (message != null && (message.equalsIgnoreCase(TIMEOUT) || message.equalsIgnoreCase(CONNECTION_RESET))) {
                // Cannot be certain that the transaction succeeded or failed
            } else {
                if (!OpConnectApplication.isRelease) {
                    Log.d(TAG, "dataTransfer Failure -->" + message);

                    for (StackTraceElement ste : throwable.getStackTrace()) {
                        Log.d(TAG, "    " + ste.toString());
                    }
                }
            }
        }

        return response;
    }

    /**
     * Send the Meter Values message
     */
    public synchronized MeterValuesConf meterValues(MeterValuesReq request) {
        MeterValuesConf response = new MeterValuesConf();

        try {
            if (_centralSystemService == null)
                _centralSystemService = createCentralSystemService();

            int connectorId = request.getConnectorId();
            int transactionId = request.getTransactionId();
            Date timestamp = request.getTimestamp();

            // Convert URI based Objects to SOAP Based Objects
            MeterValuesRequest meterRequest = new MeterValuesRequest();
            meterRequest.connectorId = connectorId;
            meterRequest.transactionId = transactionId;

            // All samples share this single timestamp from the request; per-sample timestamps are
            // not carried over.
            MeterValue value = new MeterValue();
            value.timestamp = timestamp;

            // With zero samples the loop is skipped, and a MeterValue with an empty sample list is
            // still sent.
            int samples = request.getSampleValueSize();
            for (int i = 0; i < samples; i++) {
                SampleValueRecord sample = request.getSampleValue(i);
                SampledValue sampledValue = new SampledValue();
                // The value string is copied as is, with no parsing or unit conversion.
                sampledValue.value = sample.getValue();

                String format = sample.getFormat();
                sampledValue.format = mapFormat(format);

                String measurand = sample.getMeasurand();
                sampledValue.measurand = mapMeasurand(measurand);

                String phase = sample.getPhase();
                // Samples whose phase is Undefined keep the SOAP phase field unset instead of
                // using a mapped value. A null phase throws here, lands in the outer catch, and
                // stops the whole message from being sent.
                if (!phase.equalsIgnoreCase(PhaseEnum.Undefined.getName())) {
                    sampledValue.phase = mapPhase(phase);
                }

                String unit = sample.getUnitOfMeasure();
                sampledValue.unit = mapUnit(unit);
                value.sampledValue.add(sampledValue);
            }

            // Exactly one MeterValue is added per call, however many samples the request holds.
            meterRequest.meterValue.add(value);

            // Call Remote Method
            try {
                // Attempt to send the request
                _centralSystemService.MeterValues(meterRequest, _serialNumber);
            } catch (Exception exception) {
                if (isGooglePingable()) {
                    // Attempt to send the message a second time if we're able to ping
                    _centralSystemService.MeterValues(meterRequest, _serialNumber);
                } else {
                    throw exception;
                }
            }
        } catch (Throwable throwable) {
            String message = throwable.getLocalizedMessage();

            if (message != null && (message.equalsIgnoreCase(TIMEOUT) || message.equalsIgnoreCase(CONNECTION_RESET))) {
                // Cannot be certain that the transaction succeeded or failed
            } else {
                if (!OpConnectApplication.isRelease) {
                    Log.d(TAG, "meterValues Failure -->" + message);

                    for (StackTraceElement ste : throwable.getStackTrace()) {
                        Log.d(TAG, "    " + ste.toString());
                    }
                }
            }
        }

        return response;
    }

    /**
     * Initialize the charge session and send the initial energy sample
     */
    private synchronized StartTransactionConf startTransaction(StartTransactionReq request) {
        // The default outcome is Rejected with transaction id -1. It stays in place for any
        // failure other than a timeout or connection reset.
        StartTransactionConf response = new StartTransactionConf(OcppConstants.REJECTED, -1);

        try {
            if (_centralSystemService == null)
                _centralSystemService = createCentralSystemService();


            // Convert to SOAP Based Objects
            int connectorId = request.getConnectorId();
            String idTag = request.getIdTag();
            // The cast to long truncates if getMeterStart returns a floating-point value, for
            // example 1234.9 becomes 1234. parseInt then throws for anything outside int range,
            // such as 3000000000, and the outer catch returns the Rejected default.
            long meterStart = (long) request.getMeterStart();
            int meterStartInt = Integer.parseInt(String.valueOf(meterStart));

            // The timestamp is sent unchanged; no time zone conversion is done here.
            Date timestamp = request.getTimestamp();

            // Call Remote Method
            StartTransactionResponse startTransactionResponse;

            try {
                // Attempt to send the request
                startTransactionResponse = _centralSystemService.StartTransaction(connectorId, idTag, timestamp, meterStartInt, 0, _serialNumber);
            } catch (Exception exception) {
                // Only a successful ping allows the second attempt; otherwise the original
                // exception is rethrown to the outer catch.
                if (isGooglePingable()) {
                    // Attempt to send the message a second time if we're able to ping
                    startTransactionResponse = _centralSystemService.StartTransaction(connectorId, idTag, timestamp, meterStartInt, 0, _serialNumber);
                } else {
                    // Throw the exception so that we send back Rejected
                    throw exception;
                }
            }

            // Map response to return
            int transactionId = startTransactionResponse.transactionId;
            // A null idTagInfo throws and falls through to the outer catch, leaving Rejected and
            // -1. A null or unlisted status maps to Invalid.
            String status = mapAuthorizationStatus(startTransactionResponse.idTagInfo.status);

            // The transaction id is stored even when the mapped status is not Accepted, so callers
            // must check the status before using the id.
            response.setTransactionId(transactionId);
            response.setStatus(status);

        } catch (Throwable throwable) {
            String message = throwable.getLocalizedMessage();

            if (message != null && (message.equalsIgnoreCase(TIMEOUT) || message.equalsIgnoreCase(CONNECTION_RESET))) {
                // A timeout or reset reply means the outcome on the central system is unknown. The
                // code then returns Expired with -1, unlike the other workers, which keep their
                // default response.
                response = new StartTransactionConf(OcppConstants.EXPIRED, -1);
            } else {
                if (!OpConnectApplication.isRelease) {
                    Log.d(TAG, "startTransaction Failure -->" + message);

                    for (StackTraceElement ste : throwable.getStackTrace()) {
                        Log.d(TAG, "    " + ste.toString());
                    }
                }
            }
        }

        return response;
    }

    /**
     * End the current charge session
     */
    private synchronized StopTransactionConf stopTransaction(StopTransactionReq request) {
        // Returned without a status when any step below fails.
        StopTransactionConf response = new StopTransactionConf();

        try {
            if (_centralSystemService == null)
                _centralSystemService = createCentralSystemService();

            int transactionId = request.getTransactionId();
            String idTag = request.getIdTag();
            Date timestamp = request.getTimestamp();
            long meterStop = (long) request.getMeterStop();
            // Uses the same long-to-string-to-int conversion as startTransaction, so a meter value
            // outside int range throws and skips the send.
            int meterStopInt = Integer.parseInt(String.valueOf(meterStop));
            // Every stop is reported with reason Remote, whatever the request says.
            Enums.Reason reason = Enums.Reason.Remote;

            // Left empty when the request has no transaction data, so an empty list is sent rather
            // than null.
            ArrayList<MeterValue> meterValue = new ArrayList<MeterValue>();

            // Convert URI based Objects to SOAP Based Objects, if there are any
            if (request.hasTransactionData()) {
                SampledValue sampledValue = new SampledValue();
                sampledValue.value = "0.0";
                sampledValue.format = Enums.ValueFormat.fromString("Raw");
                sampledValue.measurand = Enums.Measurand.fromString("Current.Import");
                sampledValue.unit = Enums.UnitOfMeasure.fromString("VA");

                MeterValue transactionData = new MeterValue();
                transactionData.timestamp = request.getEndChargingTime();
                transactionData.sampledValue.add(sampledValue);
                meterValue.add(transactionData);
            }

            // Send Message to Central System
            StopTransactionRequest stopTransactionRequest = new StopTransactionRequest();
            stopTransactionRequest.idTag = idTag;
            stopTransactionRequest.transactionId = transactionId;
            stopTransactionRequest.timestamp = timestamp;
            stopTransactionRequest.meterStop = meterStopInt;
            stopTransactionRequest.reason = reason;
            stopTransactionRequest.transactionData = meterValue;

            // Call Remote Method
            try {
                // Attempt to send the request
                String authorizationStatus = mapAuthorizationStatus(_centralSystemService.StopTransaction(stopTransactionRequest, _serialNumber).status);
                // A null status in the reply maps to Invalid. A null reply object throws, which
                // leads into the ping-and-retry path below.
                response.setStatus(authorizationStatus);
            } catch (Exception exception) {
                if (isGooglePingable()) {
                    // Attempt to send the message a second time if we're able to ping
                    response.setStatus(mapAuthorizationStatus(_centralSystemService.StopTransaction(stopTransactionRequest, _serialNumber).status));
                } else {
                    throw exception;
                }
            }
        } catch (Throwable throwable) {
            String message = throwable.getLocalizedMessage();

            if (message != null && (message.equalsIgnoreCase(TIMEOUT) || message.equalsIgnoreCase(CONNECTION_RESET))) {
                // Cannot be certain that the transaction succeeded or failed
            } else {
                if (!OpConnectApplication.isRelease) {
                    Log.d(TAG, "stopTransaction Failure -->" + message);

                    for (StackTraceElement ste : throwable.getStackTrace()) {
                        Log.d(TAG, "    " + ste.toString());
                    }
                }
            }
        }

        return response;
    }

    // region Utilities

    /**
     * Map OCPP Format to SOAP Format
     */
    private Enums.ValueFormat mapFormat(String format) {
        Enums.ValueFormat mappedFormat;

        // The comparison ignores case. Any value other than Raw, including an unknown or
        // misspelled one, maps to SignedData; a null format throws and aborts the whole
        // meterValues call.
        if (format.equalsIgnoreCase("Raw")) {
            mappedFormat = Enums.ValueFormat.Raw;
        } else {
            mappedFormat = Enums.ValueFormat.SignedData;
        }

        return mappedFormat;
    }

    /**
     * Map OCPP Measurand to SOAP Measurand
     */
    private Enums.Measurand mapMeasurand(String measurand) {
        // Voltage is the fallback, so both the Voltage measurand and any unmatched name end up as
        // Voltage. For example, a misspelled Frequency is sent as Voltage.
        Enums.Measurand mappedMeasurand = Enums.Measurand.Voltage;

        if (measurand.equalsIgnoreCase(MeasurandEnum.CURRENT_EXPORT.getName())) {
            mappedMeasurand = Enums.Measurand.Current_x002E_Export;
        } else if (measurand.equalsIgnoreCase(MeasurandEnum.CURRENT_IMPORT.getName())) {
            mappedMeasurand = Enums.Measurand.Current_x002E_Import;
        } else if (measurand.equalsIgnoreCase(MeasurandEnum.CURRENT_OFFERED.getName())) {
            mappedMeasurand = Enums.Measurand.Current_x002E_Offered;
        } else if (measurand.equalsIgnoreCase(MeasurandEnum.ENERGY_ACTIVE_EXPORT_REGISTER.getName())) {
            mappedMeasurand = Enums.Measurand.Energy_x002E_Active_x002E_Export_x002E_Register;
        } else if (measurand.equalsIgnoreCase(MeasurandEnum.ENERGY_ACTIVE_IMPORT_REGISTER.getName())) {
            mappedMeasurand = Enums.Measurand.Energy_x002E_Active_x002E_Import_x002E_Register;
        } else if (measurand.equalsIgnoreCase(MeasurandEnum.ENERGY_REACTIVE_EXPORT_REGISTER.getName())) {
            mappedMeasurand = Enums.Measurand.Energy_x002E_Reactive_x002E_Export_x002E_Register;
        } else if (measurand.equalsIgnoreCase(MeasurandEnum.ENERGY_REACTIVE_IMPORT_REGISTER.getName())) {
            mappedMeasurand = Enums.Measurand.Energy_x002E_Reactive_x002E_Import_x002E_Register;
        } else if (measurand.equalsIgnoreCase(MeasurandEnum.ENERGY_ACTIVE_EXPORT_INTERVAL.getName())) {
            mappedMeasurand = Enums.Measurand.Energy_x002E_Active_x002E_Export_x002E_Interval;
        } else if (measurand.equalsIgnoreCase(MeasurandEnum.ENERGY_ACTIVE_IMPORT_INTERVAL.getName())) {
            mappedMeasurand = Enums.Measurand.Energy_x002E_Active_x002E_Import_x002E_Interval;
        } else if (measurand.equalsIgnoreCase(MeasurandEnum.ENERGY_REACTIVE_EXPORT_INTERVAL.getName())) {
            mappedMeasurand = Enums.Measurand.Energy_x002E_Reactive_x002E_Export_x002E_Interval;
        } else if (measurand.equalsIgnoreCase(MeasurandEnum.ENERGY_REACTIVE_IMPORT_INTERVAL.getName())) {
            mappedMeasurand = Enums.Measurand.Energy_x002E_Reactive_x002E_Import_x002E_Interval;
        } else if (measurand.equalsIgnoreCase(MeasurandEnum.FREQUENCY.getName())) {
            mappedMeasurand = Enums.Measurand.Frequency;
        } else if (measurand.equalsIgnoreCase(MeasurandEnum.POWER_ACTIVE_EXPORT.getName())) {
            mappedMeasurand = Enums.Measurand.Power_x002E_Active_x002E_Export;
        } else if (measurand.equalsIgnoreCase(MeasurandEnum.POWER_ACTIVE_IMPORT.getName())) {
            mappedMeasurand = Enums.Measurand.Power_x002E_Active_x002E_Import;
        } else if (measurand.equalsIgnoreCase(MeasurandEnum.POWER_FACTOR.getName())) {
            mappedMeasurand = Enums.Measurand.Power_x002E_Factor;
        } else if (measurand.equalsIgnoreCase(MeasurandEnum.POWER_OFFERED.getName())) {
            mappedMeasurand = Enums.Measurand.Power_x002E_Offered;
        } else if (measurand.equalsIgnoreCase(MeasurandEnum.POWER_REACTIVE_EXPORT.getName())) {
            mappedMeasurand = Enums.Measurand.Power_x002E_Reactive_x002E_Export;
        } else if (measurand.equalsIgnoreCase(MeasurandEnum.POWER_REACTIVE_IMPORT.getName())) {
            mappedMeasurand = Enums.Measurand.Power_x002E_Reactive_x002E_Import;
        } else if (measurand.equalsIgnoreCase(MeasurandEnum.RPM.getName())) {
            mappedMeasurand = Enums.Measurand.RPM;
        } else if (measurand.equalsIgnoreCase(MeasurandEnum.STATE_OF_CHANGE.getName())) {
            mappedMeasurand = Enums.Measurand.SoC;
        } else if (measurand.equalsIgnoreCase(MeasurandEnum.TEMPERATURE.getName())) {
            mappedMeasurand = Enums.Measurand.Temperature;
        }

        return mappedMeasurand;
    }

    /**
     * Map OCPP Phase to SOAP Phase
     */
    private Enums.Phase mapPhase(String phase) {
        // L3-L1 is the fallback, so both that phase and any name not matched below map to it.
        // Callers filter out Undefined before this is reached.
        Enums.Phase mappedPhase = Enums.Phase.L3_x002D_L1;

        if (phase.equalsIgnoreCase(PhaseEnum.LEG_1.getName())) {
            mappedPhase = Enums.Phase.L1;
        } else if (phase.equalsIgnoreCase(PhaseEnum.LEG_2.getName())) {
            mappedPhase = Enums.Phase.L2;
        } else if (phase.equalsIgnoreCase(PhaseEnum.LEG_3.getName())) {
            mappedPhase = Enums.Phase.L3;
        } else if (phase.equalsIgnoreCase(PhaseEnum.NEUTRAL.getName())) {
            mappedPhase = Enums.Phase.N;
        } else if (phase.equalsIgnoreCase(PhaseEnum.LEG_1_WITH_RESPECT_TO_NEUTRAL.getName())) {
            mappedPhase = Enums.Phase.L1_x002D_N;
        } else if (phase.equalsIgnoreCase(PhaseEnum.LEG_2_WITH_RESPECT_TO_NEUTRAL.getName())) {
            mappedPhase = Enums.Phase.L2_x002D_N;
        } else if (phase.equalsIgnoreCase(PhaseEnum.LEG_3_WITH_RESPECT_TO_NEUTRAL.getName())) {
            mappedPhase = Enums.Phase.L3_x002D_N;
        } else if (phase.equalsIgnoreCase(PhaseEnum.BETWEEN_LEG_1_AND_LEG_2.getName())) {
            mappedPhase = Enums.Phase.L1_x002D_L2;
        } else if (phase.equalsIgnoreCase(PhaseEnum.BETWEEN_LEG_2_AND_LEG_3.getName())) {
            mappedPhase = Enums.Phase.L2_x002D_L3;
        }

        return mappedPhase;
    }

    /**
     * Map OCPP Unit of Measure to SOAP Unit of Measure
     */
    private Enums.UnitOfMeasure mapUnit(String unit) {
        // Percent is the fallback for both the Percent unit and any unmatched name. For example,
        // an unknown unit string is sent as Percent.
        Enums.UnitOfMeasure mappedUnit = Enums.UnitOfMeasure.Percent;

        if (unit.equalsIgnoreCase(UnitOfMeasureEnum.WATT_HOURS.getName())) {
            mappedUnit = Enums.UnitOfMeasure.Wh;
        } else if (unit.equalsIgnoreCase(UnitOfMeasureEnum.KILO_WATT_HOURS.getName())) {
            mappedUnit = Enums.UnitOfMeasure.kWh;
        } else if (unit.equalsIgnoreCase(UnitOfMeasureEnum.VAR_HOURS.getName())) {
            mappedUnit = Enums.UnitOfMeasure.varh;
        } else if (unit.equalsIgnoreCase(UnitOfMeasureEnum.KILO_VAR_HOURS.getName())) {
            mappedUnit = Enums.UnitOfMeasure.kvarh;
        } else if (unit.equalsIgnoreCase(UnitOfMeasureEnum.WATT.getName())) {
            mappedUnit = Enums.UnitOfMeasure.W;
        } else if (unit.equalsIgnoreCase(UnitOfMeasureEnum.KILO_WATT.getName())) {
            mappedUnit = Enums.UnitOfMeasure.kW;
        } else if (unit.equalsIgnoreCase(UnitOfMeasureEnum.VOLT_AMPERE.getName())) {
            mappedUnit = Enums.UnitOfMeasure.VA;
        } else if (unit.equalsIgnoreCase(UnitOfMeasureEnum.KILO_VOLT_AMPERE.getName())) {
            mappedUnit = Enums.UnitOfMeasure.kVA;
        } else if (unit.equalsIgnoreCase(UnitOfMeasureEnum.VAR.getName())) {
            mappedUnit = Enums.UnitOfMeasure.var;
        } else if (unit.equalsIgnoreCase(UnitOfMeasureEnum.KILO_VAR.getName())) {
            mappedUnit = Enums.UnitOfMeasure.kvar;
        } else if (unit.equalsIgnoreCase(UnitOfMeasureEnum.AMPERE.getName())) {
            mappedUnit = Enums.UnitOfMeasure.A;
        } else if (unit.equalsIgnoreCase(UnitOfMeasureEnum.VOLTAGE.getName())) {
            mappedUnit = Enums.UnitOfMeasure.V;
        } else if (unit.equalsIgnoreCase(UnitOfMeasureEnum.CELSIUS.getName())) {
            mappedUnit = Enums.UnitOfMeasure.Celsius;
        } else if (unit.equalsIgnoreCase(UnitOfMeasureEnum.FAHRENHEIT.getName())) {
            mappedUnit = Enums.UnitOfMeasure.Fahrenheit;
        } else if (unit.equalsIgnoreCase(UnitOfMeasureEnum.KELVIN.getName())) {
            mappedUnit = Enums.UnitOfMeasure.K;
        }

        return mappedUnit;
    }

    /**
     * Runs the system ping command with a count of one and reports true as soon as any output line
     * contains "bytes from", ignoring case. Only an IOException from starting or reading the
     * process is caught, and the method returns false in that case. Reading blocks until ping
     * writes such a line or closes its output.
     */
    private boolean isGooglePingable() {
        boolean result = false;

        try {
            List<String> command = new ArrayList<String>();
            command.add("ping");
            command.add("-c");
            command.add("1");
            // The host can be overridden with the opconnect.pingable.address system property,
            // which lets the check target another reachable host.
            command.add(System.getProperty("opconnect.pingable.address", PINGABLE_ADDRESS));

            ProcessBuilder pb = new ProcessBuilder(command);
            Process process = pb.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String st = "";
            // Stops at the first matching line. If ping prints no such line, the loop runs until
            // its output ends and the result stays false.
            while ((st = reader.readLine()) != null) {
                if (st.toLowerCase().contains("bytes from")) {
                    result = true;
                    break;
                }
            }
        } catch (IOException e) {
            // No Response, return false
        }

        return result;
    }

    /**
     * The possible return values (status) of authorization / transactions with the CSMS.
     */
    private String mapAuthorizationStatus(Enums.AuthorizationStatus status) {
        // A null status and any enum value not listed below both give Invalid; only exact enum
        // identity is checked.
        String mappedStatus = OcppConstants.INVALID;

        if (status == null) {
            mappedStatus = OcppConstants.INVALID;
        } else if (status == Enums.AuthorizationStatus.Accepted) {
            mappedStatus = OcppConstants.ACCEPTED;
        } else if (status == Enums.AuthorizationStatus.Blocked) {
            mappedStatus = OcppConstants.BLOCKED;
        } else if (status == Enums.AuthorizationStatus.Expired) {
            mappedStatus = OcppConstants.EXPIRED;
        } else if (status == Enums.AuthorizationStatus.Invalid) {
            mappedStatus = OcppConstants.INVALID;
        } else if (status == Enums.AuthorizationStatus.ConcurrentTx) {
            mappedStatus = OcppConstants.CONCURRENT_TX;
        }

        return mappedStatus;
    }

    /**
     * The possible return values (status) of data transfers with the CSMS.
     */
    private String mapDataTransferStatus(Enums.DataTransferStatus status) {
        // Rejected is both the default and the null result, so unknown values are reported as
        // Rejected rather than as an error.
        String mappedStatus = OcppConstants.REJECTED;

        if (status == null) {
            mappedStatus = OcppConstants.REJECTED;
        } else if (status == Enums.DataTransferStatus.Accepted) {
            mappedStatus = OcppConstants.ACCEPTED;
        } else if (status == Enums.DataTransferStatus.Rejected) {
            mappedStatus = OcppConstants.REJECTED;
        } else if (status == Enums.DataTransferStatus.UnknownMessageId) {
            mappedStatus = OcppConstants.UNKNOWN_MESSAGE_ID;
        } else if (status == Enums.DataTransferStatus.UnknownVendorId) {
            mappedStatus = OcppConstants.UNKNOWN_VENDOR_ID;
        }

        return mappedStatus;
    }

    // endregion Utilities
}
