/*
 * Holds a beacon-style advertisement made of a company code, data type, data length, a 16-byte
 * UUID, major, minor and a power level. The two value constructors keep all fields but pack only
 * major then minor, four bytes, into the base class's buffer. They must call setInstanceSize
 * before packing, because the base constructor allocates no buffer. The byte-array constructor
 * instead adopts the given array as the packed value and parses each field only while enough bytes
 * remain, so fields it cannot reach keep Java defaults (0 or null). isValidIBeaconData compares
 * the parsed header fields with the class constants.
 */
package com.syrorex.ble.characteristic;

import com.syrorex.ble.BleUtility;
import com.syrorex.ble.OpConnectUuid;

import java.util.UUID;

public class AppleBeaconAd extends Characteristic
{
    public static final int DATA_LENGTH = 21;
    public static final int MAJOR_MINOR_LENGTH = 4;
    /**
     * 21 + 4 = 25 bytes; it is passed to the base constructor only as the initial size, and
     * setInstanceSize(MAJOR_MINOR_LENGTH) later replaces it with 4.
     */
    public static final int IBEACON_AD_SIZE = DATA_LENGTH + MAJOR_MINOR_LENGTH;
    private final short COMPANY = (short)0x4C00;
    private final byte  IBEACON_TYPE = 0x02;
    private final byte  DEFAULT_POWER_LEVEL = -59;
    private static final boolean OUTPUT_MAJOR_MINOR_ONLY = true;
    private short _company;
    private byte _dataType;
    private byte _dataLength;
    private UUID _uuid;
    private short _major;
    private short _minor;
    private byte _powerAtOneMeter;

    public AppleBeaconAd(UUID serviceRecord, short serviceInstance, short requestId)
    {
        super(OpConnectUuid.OPCONNECT_AD_DATA_CHARACTERISTIC_UUID, MAJOR_MINOR_LENGTH, BLE_SERVER);
        _company = COMPANY;
        _dataType = IBEACON_TYPE;
        _dataLength = DATA_LENGTH;
        _uuid = serviceRecord;
        _major = serviceInstance;
        _minor = requestId;
        _powerAtOneMeter = DEFAULT_POWER_LEVEL;
        // Allocates a fresh zeroed 4-byte buffer; without this call the packShort calls below
        // would write into a null array.
        super.setInstanceSize(MAJOR_MINOR_LENGTH);
        int count = 0;
        // Each pack call returns the offset after what it wrote, so major fills bytes 0-1 and
        // minor fills bytes 2-3.
        count = BleUtility.packShort(_packedFields, _major, count);
        count = BleUtility.packShort(_packedFields, _minor, count);
    }

    public AppleBeaconAd(byte[] fields)
    {
        super(OpConnectUuid.OPCONNECT_AD_DATA_CHARACTERISTIC_UUID, DATA_LENGTH + MAJOR_MINOR_LENGTH, BLE_SERVER);
        
        // The caller's array itself becomes the packed value, so valueOf returns exactly these
        // bytes and the size becomes fields.length.
        super.setFieldArray(fields);
        
        int count = 0;
        // Offsets are company 0-1, type 2, length 3, UUID 4-19, major 20-21, minor 22-23 and power
        // 24. A 22-byte array sets major, but minor needs 24 bytes and power needs 23, so both
        // stay 0.
        if (fields.length >= 2)  { _company = BleUtility.unpackShort(fields, count); count += 2; }
        if (fields.length >= count + 1)  { _dataType = BleUtility.unpackByte(fields, count); count++; }
        if (fields.length >= count + 1)  { _dataLength = BleUtility.unpackByte(fields, count); count++; }
        if (fields.length >= count + 16)  { _uuid = BleUtility.unpackGenericUuid(fields, count, true); count += 16; }
        if (fields.length >= count + 2)  { _major = BleUtility.unpackShort(fields, count); count += 2; }
        if (fields.length >= count + 2)  { _minor = BleUtility.unpackShort(fields, count); count += 2; }
        if (fields.length >= count + 1)  { _powerAtOneMeter = BleUtility.unpackByte(fields, count); }
    }

    public AppleBeaconAd(byte[] uuid, byte[] majMin, boolean bigEndian)
    {
        super(OpConnectUuid.OPCONNECT_AD_DATA_CHARACTERISTIC_UUID, IBEACON_AD_SIZE, BLE_SERVER);
        _company = COMPANY;
        _dataType = IBEACON_TYPE;
        _dataLength = DATA_LENGTH;
        _powerAtOneMeter = DEFAULT_POWER_LEVEL;
        // With fewer than 16 bytes the UUID is not read, and getServiceUuid returns null.
        if (uuid.length >= 16)
        {
            _uuid = BleUtility.unpackGenericUuid(uuid, 0, bigEndian);
        }
        // Major is read from offset 2 of the major/minor array
        int count = 2;
        // A 4-byte array gives major from bytes 2-3, but minor then needs at least 6 bytes, so
        // minor stays 0. A 6-byte array gives minor from bytes 4-5.
        if (majMin.length >= 4) { _major = BleUtility.unpackShort(majMin, count); count += 2; }
        if (majMin.length >= count + 2)  { _minor = BleUtility.unpackShort(majMin, count); }
        super.setInstanceSize(MAJOR_MINOR_LENGTH);
        count = 0;
        count = BleUtility.packShort(_packedFields, _major, count);
        count = BleUtility.packShort(_packedFields, _minor, count);
    }

    @Override
    public byte[] valueOf()
    {
        return super.valueOf();
    }

    public boolean isValidIBeaconData()
    {
        // Value-built instances set these three fields to the constants, so this test only tells
        // something for instances parsed from bytes.
        if (_company == COMPANY && _dataType == IBEACON_TYPE && _dataLength == DATA_LENGTH)  return true;
        return false;
    }

    public UUID getServiceUuid()
    {
        return _uuid;
    }

    public short getMajor()
    {
        return _major;
    }

    public short getMinor()
    {
        return _minor;
    }

    public byte getPowerLevel()
    {
        return _powerAtOneMeter;
    }
}
