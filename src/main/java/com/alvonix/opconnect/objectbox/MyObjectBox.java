/*
 * Builds the store configuration for thirteen entities. getModel serializes a schema listing every
 * entity with its property names, type codes and numeric ids plus paired uids. builder wraps those
 * bytes in a BoxStoreBuilder and registers each entity's info object. The two lists name the same
 * thirteen entities in the same alphabetical order, and each entity's id in the schema matches the
 * id its info class declares, as MeterValueItems does with 11. The caller gets the builder back
 * and creates the store from it.
 */
package com.alvonix.opconnect.objectbox;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class MyObjectBox {
    /**
     * Each call creates a fresh BoxStoreBuilder and rebuilds the model bytes; nothing is cached
     * between calls.
     */
    public static BoxStoreBuilder builder() {
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        // Each __INSTANCE is an EntityInfo that supplies the entity class, id getter, property
        // list and cursor factory for its entity.
        builder.entity(ActiveSessions_.__INSTANCE);
        builder.entity(DataStrings_.__INSTANCE);
        builder.entity(DecommissionStation_.__INSTANCE);
        builder.entity(FavoriteLocations_.__INSTANCE);
        builder.entity(InitialStartUp_.__INSTANCE);
        builder.entity(LocationData_.__INSTANCE);
        builder.entity(MeterValueItems_.__INSTANCE);
        builder.entity(QuickStartStations_.__INSTANCE);
        builder.entity(StationChargingSessions_.__INSTANCE);
        builder.entity(StationConfigItems_.__INSTANCE);
        builder.entity(StationConfigUpdates_.__INSTANCE);
        builder.entity(UserLogin_.__INSTANCE);
        builder.entity(UserStations_.__INSTANCE);
        return builder;
    }

    /**
     * Model-wide values come first. lastEntityId (13) carries the same id and uid as
     * ActiveSessions, the highest of entity ids 1 to 13, and each of those ids is used exactly
     * once below. lastIndexId and lastRelationId are recorded even though none of the entity
     * builders here declares an index or relation.
     */
    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        modelBuilder.lastEntityId(13, 1913821286238849556L);
        modelBuilder.lastIndexId(3, 1265338723048106524L);
        modelBuilder.lastRelationId(4, 2996085566590592946L);
        buildEntityActiveSessions(modelBuilder);
        buildEntityDataStrings(modelBuilder);
        buildEntityDecommissionStation(modelBuilder);
        buildEntityFavoriteLocations(modelBuilder);
        buildEntityInitialStartUp(modelBuilder);
        buildEntityLocationData(modelBuilder);
        buildEntityMeterValueItems(modelBuilder);
        buildEntityQuickStartStations(modelBuilder);
        buildEntityStationChargingSessions(modelBuilder);
        buildEntityStationConfigItems(modelBuilder);
        buildEntityStationConfigUpdates(modelBuilder);
        buildEntityUserLogin(modelBuilder);
        buildEntityUserStations(modelBuilder);
        return modelBuilder.build();
    }

    /**
     * Every entity builder follows the same order: entity name, then id and uid with
     * lastPropertyId, then flags, then one property per field with its type code and id, closed by
     * entityDone. Type codes are shared across the file: MeterValueItems_ shows that 5 pairs with
     * int, 6 with long and 7 with float, and the QuickStartStations fields show that 9 pairs with
     * String.
     */
    private static void buildEntityActiveSessions(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("ActiveSessions");
        // lastPropertyId is 9 while the declared ids stop at 8, and its uid matches none of the
        // properties below.
        entityBuilder.id(13, 1913821286238849556L).lastPropertyId(9, 2855972903493400752L);
        entityBuilder.flags(1);
        // Each entity's id property uses code 6 (long, as in MeterValueItems_) with id 1 and the
        // same flags call.
        entityBuilder.property("id", 6).id(1, 2427423666466310319L).flags(1);
        entityBuilder.property("stationName", 9).id(2, 5903190159702436404L);
        entityBuilder.property("radioId", 5).id(3, 669723774353967861L);
        entityBuilder.property("isBleSession", 1).id(4, 4684978757323109760L);
        entityBuilder.property("isQRSession", 1).id(5, 5218331367342139215L);
        entityBuilder.property("connectorId", 5).id(6, 8419592660949756061L);
        entityBuilder.property("recordCreated", 10).id(7, 3046260170573463656L);
        entityBuilder.property("stationCommModel", 5).id(8, 6440098762311245480L);
        entityBuilder.entityDone();
    }

    private static void buildEntityDataStrings(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("DataStrings");
        // Entity id 1. Here lastPropertyId matches the last property (initialVector, id 6, same
        // uid), and all five data columns use code 9, the String code.
        entityBuilder.id(1, 5936854484366449946L).lastPropertyId(6, 2401258969277313485L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 5346909975412027093L).flags(1);
        entityBuilder.property("sessionDataString", 9).id(2, 8644412838065231903L);
        entityBuilder.property("userDataString", 9).id(3, 2095077125655798019L);
        entityBuilder.property("autoTerminateDataString", 9).id(4, 1859993779541124033L);
        entityBuilder.property("salt", 9).id(5, 7286904515447044124L);
        entityBuilder.property("initialVector", 9).id(6, 2401258969277313485L);
        entityBuilder.entityDone();
    }

    private static void buildEntityDecommissionStation(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("DecommissionStation");
        // The smallest entity: just the id and one String column, with lastPropertyId naming
        // stationName.
        entityBuilder.id(12, 3097368465564268096L).lastPropertyId(2, 4025658686702394791L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 8143316515850308075L).flags(1);
        entityBuilder.property("stationName", 9).id(2, 4025658686702394791L);
        entityBuilder.entityDone();
    }

    private static void buildEntityFavoriteLocations(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("FavoriteLocations");
        // favoriteSize and favoriteIndex use the int code 5, while favoriteURI and favoriteDesc
        // use the String code 9.
        entityBuilder.id(2, 1879750869599518709L).lastPropertyId(5, 518093447344633735L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 3088798709506959626L).flags(1);
        entityBuilder.property("favoriteSize", 5).id(2, 7242036113056759853L);
        entityBuilder.property("favoriteURI", 9).id(3, 2631250726493282517L);
        entityBuilder.property("favoriteDesc", 9).id(4, 6165604419569054582L);
        entityBuilder.property("favoriteIndex", 5).id(5, 518093447344633735L);
        entityBuilder.entityDone();
    }

    private static void buildEntityInitialStartUp(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("InitialStartUp");
        // lastPropertyId 22 matches forgotPasswordStorage, but ids 9, 10, 12 and 13 do not appear.
        // Ids are therefore not contiguous, and a property's id cannot be inferred from its
        // position in this list.
        entityBuilder.id(3, 6237053272184907924L).lastPropertyId(22, 258789069502097897L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 4439176726911981060L).flags(1);
        entityBuilder.property("termsOfUse", 1).id(2, 193873271302667900L);
        entityBuilder.property("payPreference", 1).id(3, 4498205635545609724L);
        entityBuilder.property("appRated", 1).id(4, 1500935042881889997L);
        entityBuilder.property("appVersion", 9).id(5, 3230842201888692840L);
        entityBuilder.property("ratingTimer", 6).id(6, 8096319039680498686L);
        entityBuilder.property("isBackOfficeReachable", 1).id(7, 8606465228474024589L);
        entityBuilder.property("bleSupport", 1).id(8, 1929854072814043017L);
        entityBuilder.property("accountCreationInProgress", 1).id(11, 3223612209453578896L);
        entityBuilder.property("ratingTrigger", 9).id(14, 8265898448677712070L);
        entityBuilder.property("accountCreationStage", 5).id(15, 6184738833762598643L);
        entityBuilder.property("accountCreationModel", 9).id(16, 3893386646700837056L);
        entityBuilder.property("accountResponseModel", 9).id(17, 4010029558619684329L);
        entityBuilder.property("fundingProfileModel", 9).id(18, 2244255538787506728L);
        entityBuilder.property("lastBillingAddress", 9).id(19, 622750909686496514L);
        entityBuilder.property("applicationRatingModel", 9).id(20, 8877159163996104413L);
        entityBuilder.property("sessionRatingModel", 9).id(21, 3144051792585450809L);
        entityBuilder.property("forgotPasswordStorage", 9).id(22, 258789069502097897L);
        entityBuilder.entityDone();
    }

    private static void buildEntityLocationData(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("LocationData");
        // lastLongitude and lastLatitude use code 9 (String), while the camera coordinates and
        // zoom use code 7 (float), so the two coordinate pairs are stored with different types.
        entityBuilder.id(4, 8952229071031674282L).lastPropertyId(7, 8194741011387164971L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 6704291083158160035L).flags(1);
        entityBuilder.property("lastLongitude", 9).id(2, 5167733184035917423L);
        entityBuilder.property("lastLatitude", 9).id(3, 5336133099062584923L);
        entityBuilder.property("cameraLongitude", 7).id(4, 4372745083096196609L);
        entityBuilder.property("cameraLatitude", 7).id(5, 9023904208895490108L);
        entityBuilder.property("cameraZoom", 7).id(6, 8592361180277433209L);
        entityBuilder.property("cameraDataSet", 1).id(7, 8194741011387164971L);
        entityBuilder.entityDone();
    }

    private static void buildEntityMeterValueItems(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("MeterValueItems");
        // Entity id 11 and property ids 1 to 8 match MeterValueItems_.__ENTITY_ID and the second
        // argument of each Property there. The codes match its Java types too: 5 for int, 6 for
        // long, 7 for float.
        entityBuilder.id(11, 560183057196555213L).lastPropertyId(8, 3926024869648729825L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 521905497345260200L).flags(1);
        entityBuilder.property("stationId", 5).id(2, 3458760521839264454L);
        entityBuilder.property("connectorId", 5).id(3, 4639381645012187273L);
        entityBuilder.property("transactionId", 6).id(4, 9005407523287358411L);
        entityBuilder.property("timestamp", 6).id(5, 2663383659479835178L);
        entityBuilder.property("current", 7).id(6, 4147980440628881217L);
        entityBuilder.property("energy", 7).id(7, 2572878572541487401L);
        entityBuilder.property("voltage", 7).id(8, 3926024869648729825L);
        entityBuilder.entityDone();
    }

    private static void buildEntityQuickStartStations(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("QuickStartStations");
        // These match the QuickStartStations fields: stationRadioId as int (5), stationName and
        // macAddress as String (9). QuickStartStationsCursor reads the same property ids through
        // QuickStartStations_.
        entityBuilder.id(6, 1095593604514273627L).lastPropertyId(4, 1316981614263495818L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 3302723249788809214L).flags(1);
        entityBuilder.property("stationRadioId", 5).id(2, 3197865753897021998L);
        entityBuilder.property("stationName", 9).id(3, 7956161312068585181L);
        entityBuilder.property("macAddress", 9).id(4, 1316981614263495818L);
        entityBuilder.entityDone();
    }

    private static void buildEntityStationChargingSessions(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("StationChargingSessions");
        // zeroCurrentTime has id 19 yet sits between startTime (9) and endTime (10), so
        // declaration order and id are independent. lastPropertyId 19 points at it.
        entityBuilder.id(9, 8409350385593552915L).lastPropertyId(19, 3207071818270201953L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 8570800896822706830L).flags(1);
        entityBuilder.property("stationId", 5).id(2, 1524009547996677854L);
        entityBuilder.property("connectorId", 5).id(3, 6424370103828401694L);
        entityBuilder.property("sessionState", 5).id(4, 2042586674196773446L);
        entityBuilder.property("transactionId", 6).id(5, 5854516394013364611L);
        entityBuilder.property("idTag", 9).id(6, 5687164699976502322L);
        entityBuilder.property("userId", 5).id(7, 3885159648169985106L);
        entityBuilder.property("sessionId", 5).id(8, 5797773610153886998L);
        entityBuilder.property("startTime", 6).id(9, 4757072688985313583L);
        entityBuilder.property("zeroCurrentTime", 6).id(19, 3207071818270201953L);
        entityBuilder.property("endTime", 6).id(10, 7494359583513834637L);
        entityBuilder.property("meterStart", 6).id(11, 6802693038680368686L);
        entityBuilder.property("meterEnd", 6).id(12, 8672031514689431133L);
        entityBuilder.property("energyUsed", 6).id(13, 4951392136924272611L);
        entityBuilder.property("acknowledged", 1).id(14, 4055335275015778862L);
        entityBuilder.property("userEmail", 9).id(15, 3054557790034780340L);
        entityBuilder.property("userPassword", 9).id(16, 9019092180091998617L);
        entityBuilder.property("stationName", 9).id(17, 2955611433111638270L);
        entityBuilder.property("sessionDataType", 5).id(18, 1041789115004533417L);
        entityBuilder.entityDone();
    }

    private static void buildEntityStationConfigItems(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("StationConfigItems");
        // lastPropertyId is 7, but the declared ids stop at status (6).
        entityBuilder.id(7, 5961076612725882484L).lastPropertyId(7, 2410675286077233416L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 8930550054407146136L).flags(1);
        entityBuilder.property("stationId", 5).id(2, 165186400207861670L);
        entityBuilder.property("configId", 5).id(3, 4659825453798334517L);
        entityBuilder.property("key", 9).id(4, 1534574536252472746L);
        entityBuilder.property("value", 9).id(5, 7767505917792753945L);
        entityBuilder.property("status", 5).id(6, 4362726247009597431L);
        entityBuilder.entityDone();
    }

    private static void buildEntityStationConfigUpdates(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("StationConfigUpdates");
        // stationId here uses code 6, which MeterValueItems_ pairs with long, while the other
        // entities' stationId columns use 5. lastPropertyId is 5 while the declared ids stop at 4.
        entityBuilder.id(8, 1360229907502744123L).lastPropertyId(5, 6434266515923989150L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 5110588090584825555L).flags(1);
        entityBuilder.property("stationId", 6).id(2, 5381675856850978847L);
        entityBuilder.property("configId", 5).id(3, 1687559464778121369L);
        entityBuilder.property("reset", 1).id(4, 1827072401936754468L);
        entityBuilder.entityDone();
    }

    private static void buildEntityUserLogin(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("UserLogin");
        // Fifteen properties with ids 1 to 15 in declaration order, and lastPropertyId names the
        // last of them, companyName.
        entityBuilder.id(5, 3935149357050548289L).lastPropertyId(15, 2431049861741816345L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 8732775313944435240L).flags(1);
        entityBuilder.property("loginEmail", 9).id(2, 4862047798788069966L);
        entityBuilder.property("loginPassword", 9).id(3, 4887942121834259491L);
        entityBuilder.property("rememberMe", 1).id(4, 5133290974244520085L);
        entityBuilder.property("loginSuccess", 1).id(5, 7183713984122449431L);
        entityBuilder.property("userId", 5).id(6, 4992849577655515131L);
        entityBuilder.property("accessList", 9).id(7, 7255765096538049642L);
        entityBuilder.property("ownerWiFiStationsList", 9).id(8, 7772259442928650498L);
        entityBuilder.property("ownerWiFiStationsListIsSet", 1).id(9, 7206945115920258766L);
        entityBuilder.property("languageDisplay", 5).id(10, 327407018447638834L);
        entityBuilder.property("userRole", 5).id(11, 5395144139614903742L);
        entityBuilder.property("companyId", 5).id(12, 7989666018660998546L);
        entityBuilder.property("companyType", 5).id(13, 3282074822522696007L);
        entityBuilder.property("firstName", 9).id(14, 5841773997781562176L);
        entityBuilder.property("companyName", 9).id(15, 2431049861741816345L);
        entityBuilder.entityDone();
    }

    private static void buildEntityUserStations(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("UserStations");
        // lastReceived uses code 6 (long), and the other non-id fields use 5 or 9. lastPropertyId
        // 8 matches macAddress.
        entityBuilder.id(10, 989484726497830022L).lastPropertyId(8, 5017650490814966184L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 5338274537152111489L).flags(1);
        entityBuilder.property("stationId", 5).id(2, 1128266533114429919L);
        entityBuilder.property("name", 9).id(3, 7502290585847703272L);
        entityBuilder.property("location", 9).id(4, 5526433701296749215L);
        entityBuilder.property("state", 5).id(5, 1553554204694567285L);
        entityBuilder.property("unackSize", 5).id(6, 5685336468967479901L);
        entityBuilder.property("lastReceived", 6).id(7, 2670199153477223063L);
        entityBuilder.property("macAddress", 9).id(8, 5017650490814966184L);
        entityBuilder.entityDone();
    }
}
