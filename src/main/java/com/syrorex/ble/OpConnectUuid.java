/*
 * Holds the BLE service and characteristic UUIDs for a charging station, parsed once in a static
 * initializer, plus two helpers that turn text into UUID objects.
 */
package com.syrorex.ble;

import java.util.UUID;

public class OpConnectUuid {
    /**
     * Public and not final, so any code can reassign these shared values.
     */
    public static UUID CHARGING_STATION_SERVICE_UUID;
    public static UUID STATION_IDENTITY_CHARACTERISTIC_UUID;
    public static UUID METER_READING_CHARACTERISTIC_UUID;
    public static UUID SESSION_IDENTITY_CHARACTERISTIC_UUID;
    public static UUID REQUESTED_STATION_IDENTITY_CHARACTERISTIC_UUID;
    public static UUID BACK_OFFICE_ID_CHARACTERISTIC_UUID;
    public static UUID OPCONNECT_AD_DATA_CHARACTERISTIC_UUID;
    static {
        // Any failure here is swallowed, leaving the failing field and all later ones null instead
        // of failing class loading.
        try {
            CHARGING_STATION_SERVICE_UUID = fromString("7168D040-E70E-4616-9E6D-016F823C9FE4");
            STATION_IDENTITY_CHARACTERISTIC_UUID = fromString("7168C94B-E70E-4616-9E6D-016F823C9FE4");
            METER_READING_CHARACTERISTIC_UUID = fromString("71681374-E70E-4616-9E6D-016F823C9FE4");
            SESSION_IDENTITY_CHARACTERISTIC_UUID = fromString("7168C974-E70E-4616-9E6D-016F823C9FE4");
            REQUESTED_STATION_IDENTITY_CHARACTERISTIC_UUID = fromString("7168F0D0-E70E-4616-9E6D-016F823C9FE4");
            BACK_OFFICE_ID_CHARACTERISTIC_UUID = fromString("7168B166-E70E-4616-9E6D-016F823C9FE4");
            OPCONNECT_AD_DATA_CHARACTERISTIC_UUID = fromString("7168BF3C-E70E-4616-9E6D-016F823C9FE4");
        } catch (Throwable ex) {
        }
    }
    
    public static UUID fromString(String uuidString) {
        return UUID.fromString(uuidString);
    }
    
    /**
     * Returns null unless there are exactly five dash-separated parts, and throws
     * NumberFormatException if a part is not valid hex.
     */
    public static UUID valueOf(String uuidString) {
        String[] parts = uuidString.split("-");
        if (parts.length != 5) {
            return null;
        }
        
        long p0 = Long.valueOf(parts[0], 16).longValue();
        long p1 = Long.valueOf(parts[1], 16).longValue();
        long p2 = Long.valueOf(parts[2], 16).longValue();
        long p3 = Long.valueOf(parts[3], 16).longValue();
        long p4 = Long.valueOf(parts[4], 16).longValue();
        
        // msb holds part 0 in its top 32 bits, then parts 1 and 2 at 16 bits each; lsb holds part
        // 3 in its top 16 bits and part 4 in its low 48. Masks drop any excess digits, so an
        // over-long part cannot spill into its neighbour.
        long msb = (0xffffffffL & p0)<<32 | (0x0000ffffL & p1)<<16 | (0x0000ffffL & p2);
        long lsb = (0x0000ffff & p3)<<48 | (0x0000ffffffffffffL & p4);
        
        return(new UUID(msb, lsb));
    }
}
