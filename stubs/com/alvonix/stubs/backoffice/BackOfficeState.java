/*
 * Stand-in for the back office's data (the charge portal behind OpconnectApi): accounts, tokens,
 * cards and balances, billing events, vehicles, stations and locations with their ports and rates,
 * charging sessions, reservation queues, home chargers with their access lists, fleet companies and
 * sites. Loaded from seed.json (see load()); BackOfficeServer changes it as the app's calls come in.
 */
package com.alvonix.stubs.backoffice;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BackOfficeState {

    static final String SEED_RESOURCE = "seed.json";
    static final String SEED_FILE = "stubs/com/alvonix/stubs/backoffice/seed.json";

    public static class Account {
        public int id;
        public String email, password, firstName, middleName, lastName, countryCode, contactPhone, contactPhoneExt;
        public String smsPhone, address1, address2, city, st, province, zip, timeZone;
        public int cellProviderId;
        public int role, companyId, companyType;
        public boolean closed;
        public int emailPinStatus, smsPinStatus;          // 0 pending, 1 sent, 2 answered
        public String emailCode, smsCode;                 // codes of the validation links sent
        public boolean chargingCompleteEmail, chargingCompleteSMS;
        public boolean mobileNotifications = true, transactionReceipts = true;
        public float balance, minimumAccountBalance, autoAddAmount;
        public int autoAddCardId;
        public String idTag;

        public boolean isValidated() {
            return emailPinStatus == 2 && smsPinStatus == 2;
        }
    }

    public static class Card {
        public int id, accountId;
        public String number, cvc, expiration, name;
        public boolean primary;
        public JsonObject billingAddress;
    }

    public static class Payment {
        public int accountId, cardId;
        public int daysAgo;
        public float amount;
    }

    public static class BillingEvent {
        public int accountId;
        public long time;
        public float amount;
        public int type;                                   // 1 session, 2 funds added, 3 fee, 4 refund
        public String stationName = "";
    }

    public static class Model {
        public int id;
        public String title;
        public int type;
        public float battery;
        public int range, rangeUnit;
    }

    public static class Make {
        public int id;
        public String name;
        public List<Model> models = new ArrayList<>();
    }

    public static class Vehicle {
        public int id, accountId, makeId, modelId;
        public String year, name, licenseName = "", vin = "";
    }

    public static class CellProvider {
        public int id;
        public String title, emailDomain;
    }

    public static class Company {
        public int id, type;
        public String name;
    }

    public static class Site {
        public int siteId, companyId, siteType, tagTypeId, energyAlgorithm;
        public String name, address;
        public float maxAvailEnergy;
    }

    public static class Location {
        public int id, companyId;
        public String title, address, city, state, zip, description;
        public double latitude, longitude;
        public boolean privateAccess, reservable;
        public Float minimumBalance;
        public JsonObject rate;                            // a RateSummary, as the app reads it
        public List<String> access = new ArrayList<>();    // emails allowed at a private location
        public List<String> blocked = new ArrayList<>();
        public List<String> queue = new ArrayList<>();     // reservation queue, first in line first
    }

    public static class Port {
        public int id, level, status;                      // level 1, 2 or 3 (DC fast); status 0 = free
        public Integer pluggedMinutesAgo;                  // seed only: when the vehicle in use of the port was plugged in
        public long pluggedIn;
    }

    public static class ConfigChange {
        public int id;
        public boolean reset;
        public List<JsonObject> changes = new ArrayList<>();
    }

    public static class Station {
        public int id, radioId, locationId, siteId;
        public String title, type = "OCPP", make = "", modelName = "";
        public boolean online = true, hidden, throttable;
        public float throttableLikelihood;
        public List<Port> ports = new ArrayList<>();
        public List<ConfigChange> configChanges = new ArrayList<>();

        /** The charge box id, named as the app names stations: "OC-CK012" for a client station (radio id below 5600), else "OC5611". */
        public String chargeBoxId() {
            return radioId < 5600 ? String.format("OC-CK%03d", radioId - 5500) : "OC" + radioId;
        }
    }

    public static class Session {
        public int transactionId, tokenAuthId, accountId, stationId, connector;
        public Integer startedMinutesAgo, minutes;         // seed only: when it began, how long it ran (none: still active)
        public long start, stop;                           // stop 0 while active
        public boolean throttled;
        public float energy, cost;

        public boolean isActive() {
            return stop == 0;
        }
    }

    public static class Rating {
        public int transactionId, tokenAuthId, rating, ratingIssueId;
        public String reason;
    }

    public static class HomeCharger {
        public String name, serial;                        // serial: as on the charger's QR code
        public int ownerAccountId;
        public List<String> allowed = new ArrayList<>(), requesting = new ArrayList<>(), blocked = new ArrayList<>();
        public int status;                                 // StationStatusResponse codes
        public boolean online = true, initialized, received;
        public JsonObject weekdays, weekends;              // ScheduledTimeEvent
        public float energyUsed;
        public long chargingSince;
    }

    public static class PasswordReset {
        public String accessCode, linkCode;
        public int userId, status;                         // 1 mail sent, 2 link opened
        public boolean used;
    }

    public static class Message {
        public final String to, text;

        Message(String to, String text) {
            this.to = to;
            this.text = text;
        }
    }

    // seeded
    public float minimumBalanceToCharge = 5f;
    public List<String> declinedCardNumbers = new ArrayList<>();
    public List<CellProvider> cellProviders = new ArrayList<>();
    public List<Company> companies = new ArrayList<>();
    public List<Account> accounts = new ArrayList<>();
    public List<Card> cards = new ArrayList<>();
    public List<Payment> payments = new ArrayList<>();
    public List<Make> makes = new ArrayList<>();
    public List<Vehicle> vehicles = new ArrayList<>();
    public List<Site> sites = new ArrayList<>();
    public List<Location> locations = new ArrayList<>();
    public List<Station> stations = new ArrayList<>();
    public List<Session> sessions = new ArrayList<>();
    public List<HomeCharger> homeChargers = new ArrayList<>();

    // built while running
    public final transient List<BillingEvent> billingEvents = new ArrayList<>();
    public final transient List<Rating> ratings = new ArrayList<>();
    public final transient List<PasswordReset> resets = new ArrayList<>();
    public final transient List<Message> outbox = new ArrayList<>();
    public final transient Map<String, Integer> tokens = new HashMap<>();         // token -> account id, 0 = generic
    public final transient Map<Integer, Integer> authorizations = new HashMap<>(); // TokenAuthId -> account id
    public final transient Map<String, Integer> idTags = new HashMap<>();         // a session's idTag -> account id
    private transient int _nextId = 10000;

    public BackOfficeState() {
    }

    /**
     * Reads seed.json from the class path (next to this class), or else from stubs/ under the
     * working directory, and brings the seeded history up to now.
     */
    public static BackOfficeState load() {
        try (InputStream in = openSeed(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            BackOfficeState state = new Gson().fromJson(reader, BackOfficeState.class);
            state.replaySeed(System.currentTimeMillis());
            return state;
        } catch (Exception e) {
            throw new IllegalStateException("back-office seed not readable", e);
        }
    }

    private static InputStream openSeed() throws Exception {
        InputStream in = BackOfficeState.class.getResourceAsStream(SEED_RESOURCE);
        if (in != null) {
            return in;
        }
        Path file = Paths.get(System.getProperty("user.dir"), SEED_FILE);
        return Files.newInputStream(file);
    }

    /** Seeded times are relative: sessions and payments are placed before now and billed in order. */
    private void replaySeed(long now) {
        for (Account a : accounts) {
            _nextId = Math.max(_nextId, a.id + 1);
            if (a.idTag == null) {
                a.idTag = String.format("AMB%08X", a.id);
            }
        }
        for (Card c : cards) {
            _nextId = Math.max(_nextId, c.id + 1);
        }
        for (Vehicle v : vehicles) {
            _nextId = Math.max(_nextId, v.id + 1);
        }
        for (Station s : stations) {
            for (Port p : s.ports) {
                if (p.status != 0) {
                    p.pluggedIn = now - (p.pluggedMinutesAgo == null ? 0 : p.pluggedMinutesAgo) * 60000L;
                }
            }
        }
        List<Object[]> timeline = new ArrayList<>();
        for (Payment p : payments) {
            timeline.add(new Object[]{now - p.daysAgo * 86400000L, p});
        }
        int transactionId = 1001;
        for (Session s : sessions) {
            s.transactionId = transactionId++;
            s.tokenAuthId = newId();
            authorizations.put(s.tokenAuthId, s.accountId);
            s.start = now - (s.startedMinutesAgo == null ? 0 : s.startedMinutesAgo) * 60000L;
            if (s.minutes != null) {
                timeline.add(new Object[]{s.start + s.minutes * 60000L, s});
            }
        }
        timeline.sort((x, y) -> Long.compare((Long) x[0], (Long) y[0]));
        for (Object[] item : timeline) {
            long time = (Long) item[0];
            if (item[1] instanceof Payment) {
                Payment p = (Payment) item[1];
                addFunds(account(p.accountId), p.amount, time);
            } else {
                endSession((Session) item[1], time);
            }
        }
    }

    int newId() {
        return _nextId++;
    }

    int nextTransactionId() {
        int max = 1000;
        for (Session s : sessions) {
            max = Math.max(max, s.transactionId);
        }
        return max + 1;
    }

    String newToken(int accountId) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, accountId);
        return token;
    }

    String newCode() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /* Lookups */

    Account account(int id) {
        for (Account a : accounts) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    Account accountByEmail(String email) {
        for (Account a : accounts) {
            if (email != null && email.trim().equalsIgnoreCase(a.email)) {
                return a;
            }
        }
        return null;
    }

    Company company(int id) {
        for (Company c : companies) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    Site site(int siteId) {
        for (Site s : sites) {
            if (s.siteId == siteId) {
                return s;
            }
        }
        return null;
    }

    Location location(int id) {
        for (Location l : locations) {
            if (l.id == id) {
                return l;
            }
        }
        return null;
    }

    Station station(int id) {
        for (Station s : stations) {
            if (s.id == id) {
                return s;
            }
        }
        return null;
    }

    Station stationByRadioId(int radioId) {
        for (Station s : stations) {
            if (s.radioId == radioId) {
                return s;
            }
        }
        return null;
    }

    Station stationByChargeBoxId(String chargeBoxId) {
        for (Station s : stations) {
            if (s.chargeBoxId().equalsIgnoreCase(chargeBoxId)) {
                return s;
            }
        }
        return null;
    }

    List<Station> stationsAt(Location location) {
        List<Station> list = new ArrayList<>();
        for (Station s : stations) {
            if (s.locationId == location.id) {
                list.add(s);
            }
        }
        return list;
    }

    Card card(Account owner, int id) {
        for (Card c : cards) {
            if (c.id == id && c.accountId == owner.id) {
                return c;
            }
        }
        return null;
    }

    List<Card> cardsOf(Account owner) {
        List<Card> list = new ArrayList<>();
        for (Card c : cards) {
            if (c.accountId == owner.id) {
                list.add(c);
            }
        }
        return list;
    }

    Make make(int id) {
        for (Make m : makes) {
            if (m.id == id) {
                return m;
            }
        }
        return null;
    }

    Model model(Make make, int id) {
        for (Model m : make.models) {
            if (m.id == id) {
                return m;
            }
        }
        return null;
    }

    HomeCharger homeChargerBySerial(String serial) {
        for (HomeCharger h : homeChargers) {
            if (h.serial != null && h.serial.equalsIgnoreCase(serial)) {
                return h;
            }
        }
        return null;
    }

    HomeCharger homeCharger(String name) {
        for (HomeCharger h : homeChargers) {
            if (h.name.equalsIgnoreCase(name)) {
                return h;
            }
        }
        return null;
    }

    Session activeSession(Station station, int connector) {
        for (Session s : sessions) {
            if (s.isActive() && s.stationId == station.id && s.connector == connector) {
                return s;
            }
        }
        return null;
    }

    boolean hasActiveSession(Account account) {
        for (Session s : sessions) {
            if (s.isActive() && s.accountId == account.id) {
                return true;
            }
        }
        return false;
    }

    static boolean contains(List<String> emails, String email) {
        for (String e : emails) {
            if (e.equalsIgnoreCase(email)) {
                return true;
            }
        }
        return false;
    }

    static void remove(List<String> emails, String email) {
        emails.removeIf(e -> e.equalsIgnoreCase(email));
    }

    /* Ports, power and money */

    Port port(Station station, int connector) {
        for (Port p : station.ports) {
            if (p.id == connector) {
                return p;
            }
        }
        return station.ports.isEmpty() ? null : station.ports.get(0);
    }

    /** Port status as the app reads it: 0 free, otherwise in use (8 while the station is off line). */
    int portStatus(Station station, Port port) {
        if (!station.online) {
            return 8;
        }
        if (activeSession(station, port.id) != null) {
            return 1;
        }
        return port.status;
    }

    static float kilowatts(Port port, boolean throttled) {
        float kw = port == null ? 7.2f : (port.level == 1 ? 1.9f : (port.level == 3 ? 50f : 7.2f));
        return throttled ? kw / 2 : kw;
    }

    static float volts(Port port) {
        return port == null ? 240f : (port.level == 1 ? 120f : (port.level == 3 ? 400f : 240f));
    }

    float energy(Session s, long until) {
        float hours = ((s.stop == 0 ? until : s.stop) - s.start) / 3600000f;
        return kilowatts(port(station(s.stationId), s.connector), s.throttled) * hours;
    }

    float cost(Session s, long until) {
        Station station = station(s.stationId);
        Location location = location(station.locationId);
        float hours = ((s.stop == 0 ? until : s.stop) - s.start) / 3600000f;
        return rateCost(location == null ? null : location.rate, energy(s, until), hours);
    }

    /** Cost of energy (kWh) over a time (hours) under a RateSummary. */
    static float rateCost(JsonObject rate, float kwh, float hours) {
        if (rate == null) {
            return 0f;
        }
        float cost = 0f;
        String unit1 = str(rate, "rateUnitType1");
        String unit2 = str(rate, "rateUnitType2");
        if (bool(rate, "rateByTimeOfDay")) {
            cost += unitCost(unit1, num(rate, "timeOfDayCost1"), kwh, hours, hours);
            if (unit2 != null) {
                cost += unitCost(unit2, num(rate, "timeOfDayCost2"), kwh, hours, hours);
            }
        } else if (bool(rate, "rateByTimeSpan")) {
            cost += tierCost(rate, "timeSpanTiers1", unit1, kwh, hours);
            if (unit2 != null) {
                cost += tierCost(rate, "timeSpanTiers2", unit2, kwh, hours);
            }
        }
        cost *= 1f + num(rate, "taxPercentageRate") / 100f;
        return Math.round(cost * 100f) / 100f;
    }

    private static float tierCost(JsonObject rate, String tiersName, String unit, float kwh, float hours) {
        if (!rate.has(tiersName)) {
            return 0f;
        }
        float cost = 0f;
        float begin = 0f;
        int count = rate.getAsJsonArray(tiersName).size();
        for (int i = 0; i < count && begin < hours; i++) {
            JsonObject tier = rate.getAsJsonArray(tiersName).get(i).getAsJsonObject();
            float length = i == count - 1 ? hours - begin : Math.min(num(tier, "hourLength"), hours - begin);
            cost += unitCost(unit, num(tier, "cost"), kwh, hours, length);
            begin += length;
            if ("Session".equalsIgnoreCase(unit)) {
                break;
            }
        }
        return cost;
    }

    private static float unitCost(String unit, float price, float kwh, float hours, float part) {
        if ("Session".equalsIgnoreCase(unit)) {
            return price;
        } else if ("Hour".equalsIgnoreCase(unit)) {
            return price * part;
        } else if ("Minute".equalsIgnoreCase(unit)) {
            return price * part * 60f;
        }
        return hours <= 0 ? 0f : price * kwh * part / hours;
    }

    static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    static float num(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsFloat() : 0f;
    }

    static boolean bool(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() && o.get(name).getAsBoolean();
    }

    float minimumBalance(Location location) {
        return location != null && location.minimumBalance != null ? location.minimumBalance : minimumBalanceToCharge;
    }

    void addFunds(Account account, float amount, long time) {
        account.balance += amount;
        BillingEvent event = new BillingEvent();
        event.accountId = account.id;
        event.time = time;
        event.amount = amount;
        event.type = 2;
        billingEvents.add(event);
    }

    boolean isDeclined(Card card) {
        return declinedCardNumbers.contains(card.number);
    }

    /** Ends a session: fixes its energy and cost, bills the driver and reloads the account if it is set to. */
    void endSession(Session s, long time) {
        s.stop = time;
        s.energy = energy(s, time);
        s.cost = cost(s, time);
        Account account = account(s.accountId);
        if (account == null) {
            return;
        }
        account.balance -= s.cost;
        BillingEvent event = new BillingEvent();
        event.accountId = account.id;
        event.time = time;
        event.amount = s.cost;
        event.type = 1;
        event.stationName = station(s.stationId).title;
        billingEvents.add(event);
        if (account.minimumAccountBalance > 0 && account.autoAddAmount > 0 && account.balance < account.minimumAccountBalance) {
            Card card = card(account, account.autoAddCardId);
            if (card != null && !isDeclined(card)) {
                addFunds(account, account.autoAddAmount, time);
            }
        }
    }
}
