// Stand-in for the OCPP central system (the server that commands the chargers and to which OpConnectOcppClient reports
// sessions over SOAP 1.2, namespace urn://Ocpp/Cs/2015/10/). A small HTTP server on 127.0.0.1 that answers
// StartTransaction, StopTransaction, MeterValues and DataTransfer from the request and its in-memory state:
// - an id tag is Blocked when it was blocked with blockIdTag(), otherwise Accepted;
// - every StartTransaction gets the next transaction id (from 1001) and is kept with its meter start;
// - StopTransaction closes the transaction (meter stop, reason) and answers the status of its id tag (the one sent,
//   else the one it started with; Invalid for an unknown transaction without one);
// - meter values (MeterValues and StopTransaction transactionData) are kept per transaction id;
// - DataTransfer vendors: "OpConnect SavedTransaction" (Accepted once per station/connector/start time, Rejected when
//   already saved or unreadable), "OpConnect SessionCost" (cost of a stopped transaction from the rate plan tiers),
//   "OpConnect EnergyProfile" (Accepted for a known transaction), "OpConnect RatePlanTierRequest" (the tiers as JSON);
//   any other vendor gets UnknownVendorId.
// A request without the chargeBoxIdentity header, without an idTag in StartTransaction, or for another operation is
// answered with a SOAP Sender fault (HTTP 400).
// Start it with start() (a free port unless one is given); url() is what "opconnect.centralsystem.url" should be set to.
package com.alvonix.stubs.centralsystem;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CentralSystemStandIn {

    public static final String PATH = "/CentralSystemService";
    public static final String NS = "urn://Ocpp/Cs/2015/10/";
    private static final String ENV = "http://www.w3.org/2003/05/soap-envelope";
    private static final String WSA = "http://www.w3.org/2005/08/addressing";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String XML = "http://www.w3.org/XML/1998/namespace";

    public static class Transaction {
        public final int transactionId;
        public final String chargeBoxIdentity;
        public final int connectorId;
        public final String idTag;
        public final int meterStart;
        public final String startTimestamp;
        public Integer meterStop;
        public String stopTimestamp;
        public String stopReason;
        public int energyProfileReadings = -1;

        Transaction(int transactionId, String chargeBoxIdentity, int connectorId, String idTag, int meterStart, String startTimestamp) {
            this.transactionId = transactionId;
            this.chargeBoxIdentity = chargeBoxIdentity;
            this.connectorId = connectorId;
            this.idTag = idTag;
            this.meterStart = meterStart;
            this.startTimestamp = startTimestamp;
        }
    }

    public static class MeterReading {
        public final String timestamp;
        public final String measurand;
        public final String value;
        public final String unit;

        MeterReading(String timestamp, String measurand, String value, String unit) {
            this.timestamp = timestamp;
            this.measurand = measurand;
            this.value = value;
            this.unit = unit;
        }
    }

    private static class Fault extends Exception {
        Fault(String reason) {
            super(reason);
        }
    }

    private HttpServer server;
    private int nextTransactionId = 1001;
    private final Set<String> blockedIdTags = new HashSet<String>();
    private final Map<Integer, Transaction> transactions = new LinkedHashMap<Integer, Transaction>();
    private final Map<Integer, List<MeterReading>> meterValues = new LinkedHashMap<Integer, List<MeterReading>>();
    private final Set<String> savedTransactionKeys = new HashSet<String>();
    private final List<String> savedTransactions = new ArrayList<String>();
    private final List<String> operations = new ArrayList<String>();
    private double[] tierFromKWh = {0};
    private double[] tierPricePerKWh = {0.30};

    public String start() throws IOException {
        return start(0);
    }

    public synchronized String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
        return url();
    }

    public synchronized String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized void blockIdTag(String idTag) {
        blockedIdTags.add(idTag);
    }

    // Tier i applies from fromKWh[i] (ascending, the first is 0) to the next tier's start.
    public synchronized void setRatePlanTiers(double[] fromKWh, double[] pricePerKWh) {
        tierFromKWh = fromKWh.clone();
        tierPricePerKWh = pricePerKWh.clone();
    }

    public synchronized Transaction getTransaction(int transactionId) {
        return transactions.get(transactionId);
    }

    public synchronized List<Transaction> getTransactions() {
        return new ArrayList<Transaction>(transactions.values());
    }

    public synchronized List<MeterReading> getMeterValues(int transactionId) {
        List<MeterReading> readings = meterValues.get(transactionId);
        return readings == null ? new ArrayList<MeterReading>() : new ArrayList<MeterReading>(readings);
    }

    // The data of every accepted "OpConnect SavedTransaction", in arrival order.
    public synchronized List<String> getSavedTransactions() {
        return new ArrayList<String>(savedTransactions);
    }

    // "Operation chargeBoxIdentity" of every request answered without a fault, in arrival order.
    public synchronized List<String> getOperations() {
        return new ArrayList<String>(operations);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        int status;
        try {
            Element envelope = parse(exchange.getRequestBody());
            Element header = child(envelope, ENV, "Header");
            Element body = child(envelope, ENV, "Body");
            String chargeBox = header == null ? null : text(child(header, NS, "chargeBoxIdentity"));
            String messageId = header == null ? null : text(child(header, WSA, "MessageID"));
            if (chargeBox == null || chargeBox.isEmpty()) {
                throw new Fault("The chargeBoxIdentity header is required");
            }
            Element request = body == null ? null : firstElement(body);
            if (request == null || !NS.equals(request.getNamespace())) {
                throw new Fault("No OCPP request in the Body");
            }
            Element response;
            synchronized (this) {
                response = dispatch(chargeBox, request);
            }
            String operation = response.getName().substring(0, 1).toUpperCase(Locale.US)
                    + response.getName().substring(1, response.getName().length() - "Response".length());
            answer = write(envelope("/" + operation + "Response", messageId, response));
            status = 200;
        } catch (Fault fault) {
            answer = write(envelope(null, null, fault(fault.getMessage())));
            status = 400;
        } catch (Exception e) {
            answer = write(envelope(null, null, fault("Malformed request: " + e.getMessage())));
            status = 400;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
        // the client asks to close each connection, and the server does after the answer: it says so, or the client
        // keeps the connection for its next call and that call meets a connection reset
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    /**
     * Only these four operations are answered, and any other request name gets the Sender fault. A
     * central system that follows OCPP 1.6 also answers the other charge-point-initiated calls:
     * Authorize, BootNotification, Heartbeat, StatusNotification, DiagnosticsStatusNotification
     * and FirmwareStatusNotification.
     */
    private Element dispatch(String chargeBox, Element request) throws Fault {
        String name = request.getName();
        Element response;
        if (name.equals("startTransactionRequest")) {
            response = startTransaction(chargeBox, request);
        } else if (name.equals("stopTransactionRequest")) {
            response = stopTransaction(request);
        } else if (name.equals("meterValuesRequest")) {
            response = meterValues(request);
        } else if (name.equals("dataTransferRequest")) {
            response = dataTransfer(chargeBox, request);
        } else {
            throw new Fault("Operation not supported: " + name);
        }
        operations.add(name.substring(0, 1).toUpperCase(Locale.US) + name.substring(1, name.length() - "Request".length()) + " " + chargeBox);
        return response;
    }

    private Element startTransaction(String chargeBox, Element request) throws Fault {
        int connectorId = requiredInt(request, "connectorId");
        String idTag = text(child(request, NS, "idTag"));
        if (idTag == null || idTag.isEmpty()) {
            throw new Fault("idTag is required");
        }
        int meterStart = requiredInt(request, "meterStart");
        int transactionId = nextTransactionId++;
        transactions.put(transactionId, new Transaction(transactionId, chargeBox, connectorId, idTag, meterStart,
                text(child(request, NS, "timestamp"))));

        Element response = element("startTransactionResponse", null);
        response.addChild(Node.ELEMENT, element("transactionId", String.valueOf(transactionId)));
        response.addChild(Node.ELEMENT, idTagInfo(authorize(idTag)));
        return response;
    }

    private Element stopTransaction(Element request) throws Fault {
        int transactionId = requiredInt(request, "transactionId");
        int meterStop = requiredInt(request, "meterStop");
        String idTag = text(child(request, NS, "idTag"));
        Transaction transaction = transactions.get(transactionId);
        if (transaction != null) {
            transaction.meterStop = meterStop;
            transaction.stopTimestamp = text(child(request, NS, "timestamp"));
            transaction.stopReason = text(child(request, NS, "reason"));
        }
        for (Element meterValue : children(request, "transactionData")) {
            keepMeterValue(transactionId, meterValue);
        }
        if ((idTag == null || idTag.isEmpty()) && transaction != null) {
            idTag = transaction.idTag;
        }
        Element response = element("stopTransactionResponse", null);
        response.addChild(Node.ELEMENT, idTagInfo(idTag == null || idTag.isEmpty() ? "Invalid" : authorize(idTag)));
        return response;
    }

    private Element meterValues(Element request) throws Fault {
        requiredInt(request, "connectorId");
        String transactionId = text(child(request, NS, "transactionId"));
        for (Element meterValue : children(request, "meterValue")) {
            keepMeterValue(transactionId == null ? -1 : Integer.parseInt(transactionId), meterValue);
        }
        return element("meterValuesResponse", null);
    }

    private Element dataTransfer(String chargeBox, Element request) throws Fault {
        String vendorId = text(child(request, NS, "vendorId"));
        if (vendorId == null) {
            throw new Fault("vendorId is required");
        }
        String data = text(child(request, NS, "data"));
        String status;
        String answerData = null;
        try {
            if (vendorId.equals("OpConnect SavedTransaction")) {
                JSONObject saved = new JSONObject(data);
                String key = saved.getInt("StationId") + "/" + saved.getInt("ConnectorNum") + "/" + saved.getString("StartTime");
                if (savedTransactionKeys.add(key)) {
                    savedTransactions.add(data);
                    status = "Accepted";
                } else {
                    status = "Rejected";
                }
            } else if (vendorId.equals("OpConnect SessionCost")) {
                int transactionId = new JSONObject(data).getInt("TransactionId");
                Transaction transaction = transactions.get(transactionId);
                if (transaction == null || transaction.meterStop == null) {
                    status = "Rejected";
                } else {
                    double kWh = (transaction.meterStop - transaction.meterStart) / 1000.0;
                    answerData = "{\"TransactionId\":" + transactionId + ",\"Cost\":" + String.format(Locale.US, "%.2f", cost(kWh)) + "}";
                    status = "Accepted";
                }
            } else if (vendorId.equals("OpConnect EnergyProfile")) {
                JSONObject profile = new JSONObject(data);
                Transaction transaction = transactions.get(profile.getInt("TransactionId"));
                if (transaction == null) {
                    status = "Rejected";
                } else {
                    transaction.energyProfileReadings = profile.getInt("NumReadings");
                    status = "Accepted";
                }
            } else if (vendorId.equals("OpConnect RatePlanTierRequest")) {
                JSONArray tiers = new JSONArray();
                for (int i = 0; i < tierFromKWh.length; i++) {
                    tiers.put(new JSONObject().put("Tier", i + 1).put("FromKWh", tierFromKWh[i]).put("PricePerKWh", tierPricePerKWh[i]));
                }
                answerData = new JSONObject().put("ChargeBoxIdentity", chargeBox).put("Tiers", tiers).toString();
                status = "Accepted";
            } else {
                status = "UnknownVendorId";
            }
        } catch (JSONException | NullPointerException e) {
            status = "Rejected";
        }
        Element response = element("dataTransferResponse", null);
        response.addChild(Node.ELEMENT, element("status", status));
        if (answerData != null) {
            response.addChild(Node.ELEMENT, element("data", answerData));
        }
        return response;
    }

    /**
     * Only Accepted or Blocked come out, so an id tag never seen before is Accepted here. OCPP's
     * AuthorizationStatus also has Expired, Invalid and ConcurrentTx, which this stub gives only
     * as Invalid, and only from StopTransaction. The optional expiryDate and parentIdTag of
     * idTagInfo are never sent.
     */
    private String authorize(String idTag) {
        return blockedIdTags.contains(idTag) ? "Blocked" : "Accepted";
    }

    private double cost(double kWh) {
        double cost = 0;
        for (int i = 0; i < tierFromKWh.length; i++) {
            double upTo = i + 1 < tierFromKWh.length ? tierFromKWh[i + 1] : Double.MAX_VALUE;
            if (kWh > tierFromKWh[i]) {
                cost += (Math.min(kWh, upTo) - tierFromKWh[i]) * tierPricePerKWh[i];
            }
        }
        return cost;
    }

    private void keepMeterValue(int transactionId, Element meterValue) {
        List<MeterReading> readings = meterValues.get(transactionId);
        if (readings == null) {
            readings = new ArrayList<MeterReading>();
            meterValues.put(transactionId, readings);
        }
        String timestamp = text(child(meterValue, NS, "timestamp"));
        for (Element sample : children(meterValue, "sampledValue")) {
            readings.add(new MeterReading(timestamp, text(child(sample, NS, "measurand")),
                    text(child(sample, NS, "value")), text(child(sample, NS, "unit"))));
        }
    }

    private Element idTagInfo(String status) {
        Element info = element("idTagInfo", null);
        info.addChild(Node.ELEMENT, element("status", status));
        return info;
    }

    private static int requiredInt(Element request, String name) throws Fault {
        String value = text(child(request, NS, name));
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new Fault(name + " must be an integer");
        }
    }

    // region XML

    private static Element parse(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
        }
        KXmlParser parser = new KXmlParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new ByteArrayInputStream(bytes.toByteArray()), null);
        Document document = new Document();
        document.parse(parser);
        Element root = document.getRootElement();
        if (!ENV.equals(root.getNamespace()) || !"Envelope".equals(root.getName())) {
            throw new IOException("not a SOAP 1.2 envelope");
        }
        return root;
    }

    private static Element child(Element parent, String namespace, String name) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getType(i) == Node.ELEMENT) {
                Element element = parent.getElement(i);
                if (namespace.equals(element.getNamespace()) && name.equals(element.getName())) {
                    return element;
                }
            }
        }
        return null;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> found = new ArrayList<Element>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getType(i) == Node.ELEMENT && NS.equals(parent.getElement(i).getNamespace())
                    && name.equals(parent.getElement(i).getName())) {
                found.add(parent.getElement(i));
            }
        }
        return found;
    }

    private static Element firstElement(Element parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getType(i) == Node.ELEMENT) {
                return parent.getElement(i);
            }
        }
        return null;
    }

    // The text of a leaf element; null when it is absent or xsi:nil.
    private static String text(Element element) {
        if (element == null || "true".equals(element.getAttributeValue(XSI, "nil"))) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < element.getChildCount(); i++) {
            if (element.isText(i)) {
                text.append(element.getText(i));
            }
        }
        return text.toString().trim();
    }

    private static Element element(String name, String text) {
        Element element = new Element().createElement(NS, name);
        if (text != null) {
            element.addChild(Node.TEXT, text);
        }
        return element;
    }

    private static Element fault(String reason) {
        Element fault = new Element().createElement(ENV, "Fault");
        Element code = new Element().createElement(ENV, "Code");
        Element value = new Element().createElement(ENV, "Value");
        value.addChild(Node.TEXT, "s:Sender");
        code.addChild(Node.ELEMENT, value);
        Element reasonElement = new Element().createElement(ENV, "Reason");
        Element text = new Element().createElement(ENV, "Text");
        text.setAttribute(XML, "lang", "en");
        text.addChild(Node.TEXT, reason);
        reasonElement.addChild(Node.ELEMENT, text);
        fault.addChild(Node.ELEMENT, code);
        fault.addChild(Node.ELEMENT, reasonElement);
        return fault;
    }

    private static Element envelope(String action, String relatesTo, Element bodyContent) {
        Element envelope = new Element().createElement(ENV, "Envelope");
        envelope.setPrefix("s", ENV);
        envelope.setPrefix("a", WSA);
        Element header = new Element().createElement(ENV, "Header");
        if (action != null) {
            Element actionElement = new Element().createElement(WSA, "Action");
            actionElement.addChild(Node.TEXT, action);
            header.addChild(Node.ELEMENT, actionElement);
        }
        if (relatesTo != null) {
            Element relatesToElement = new Element().createElement(WSA, "RelatesTo");
            relatesToElement.addChild(Node.TEXT, relatesTo);
            header.addChild(Node.ELEMENT, relatesToElement);
        }
        Element body = new Element().createElement(ENV, "Body");
        body.addChild(Node.ELEMENT, bodyContent);
        envelope.addChild(Node.ELEMENT, header);
        envelope.addChild(Node.ELEMENT, body);
        return envelope;
    }

    private static byte[] write(Element envelope) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        KXmlSerializer serializer = new KXmlSerializer();
        serializer.setOutput(bytes, "UTF-8");
        serializer.startDocument("UTF-8", null);
        envelope.write(serializer);
        serializer.endDocument();
        return bytes.toByteArray();
    }

    // endregion XML
}
