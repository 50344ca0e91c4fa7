/*
 * Lists managed station models, each with a display name and a numeric value, and maps a value or
 * a name back to a constant, falling back to Undefined.
 */
package com.syrorex.payloads;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ManagedStationEnum {
    Undefined("Undefined", 0),

    CLIPPER_CREEK_HCS_L2("ClipperCreek_HCS_L2", 1),
    CLIPPER_CREEK_CS_L2("ClipperCreek_CS_L2", 2),
    EFACEC_DCFC("EFACEC_DCFC", 3),
    BTC_POWER_L2("BTC_Power_L2", 4),
    OPCONNECT_ONE_L2("OpConnect_One_L2", 5),
    OPCONNECT_TWO_L2("OpConnect_Two_L2", 6),
    OPEN_EVSE_L2("OPEN_EVSE_L2", 7),
    OPCONNECT_TWO_L1_TWO_L2("OpConnect_Two_L1_Two_L2", 8),

    EndOfValues("EndOf", 100);

    private final String _name;
    /**
     * This value is separate from Java's ordinal(); EndOfValues holds 100 here, while its
     * ordinal() is 9.
     */
    private final int _ordinal;

    private ManagedStationEnum(String name, int ordinal) {
        _name = name;
        _ordinal = ordinal;
    }

    private static final Map<Integer, ManagedStationEnum> _map = new HashMap<Integer, ManagedStationEnum>();

    static {
        // The map is filled in a static block because enum constants are built before other static
        // fields, so the constructor could not reach _map.
        for (ManagedStationEnum pe : EnumSet.allOf(ManagedStationEnum.class))
            _map.put(pe.getValue(), pe);
    }

    public int getValue() {
        return _ordinal;
    }

    public String getName() {
        return _name;
    }

    /**
     * For example, 5 gives OPCONNECT_ONE_L2, and 42 gives Undefined.
     */
    public static ManagedStationEnum getEnumValue(int value) {
        if (_map.containsKey(value))
            return _map.get(value);
        else
            return Undefined;
    }

    public static ManagedStationEnum getEnumValue(String value) {
        // Case-insensitive scan over all constants, so "open_evse_l2" matches OPEN_EVSE_L2 and
        // "EndOf" returns EndOfValues.
        for (ManagedStationEnum pe : EnumSet.allOf(ManagedStationEnum.class))
            if (pe.getName().equalsIgnoreCase(value))
                return pe;
        return Undefined;
    }

}
