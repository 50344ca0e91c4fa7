/*
 * Encodes several meter record shapes into a characteristic value that starts with a type byte,
 * and decodes them back from bytes. The codes R_T, R_T_D, R_T_Z, R_T_D_Z and M_N_B_I equal their
 * payload byte counts. R_ARRAY and F_ARRAY carry a count byte, then a fixed-size array of scaled
 * shorts or floats, and any other first byte is the length of a legacy string. Packing
 * constructors size the buffer with setInstanceSize, call initialize, then set fields and pack
 * them in the order the byte-array constructor reads them back. initialize resets every field, so
 * it must run before fields are assigned.
 */
package com.syrorex.ble.characteristic;

import com.syrorex.ble.BleUtility;
import com.syrorex.ble.OpConnectUuid;

import java.util.Date;

public class MeterReading extends Characteristic
{
    private static final int MAX_FIELD_LENGTH = 23;  // Data packet size limit
    private static final int VP2 = 21;  // For a 1 byte type and 1 byte length (Legacy String)
    /**
     * Stored value = reading * 100 as a short, so 12.34 is held as 1234.
     */
    private static final float READING_PRECISION = 100.0f; //Reading values multiplied by 100 means 2 decimal places of precision
    public static final int M_N_B = 12;
    public static final int M_N_B_I = 14;
    public static final int R_T = 16;
    public static final int R_T_D = 20;
    public static final int R_T_Z = 18;
    public static final int R_T_D_Z = 22;
    /**
     * The packing constructor uses R_ARRAY + 1 = 22 bytes: type, count and 10 shorts of 2 bytes.
     */
    public static final int R_ARRAY = 21;
    public static final int F_ARRAY = 53;

    private static final long MS_IN_SEC = 1000;
    private static final long MS_IN_MIN = 60000;
    private static final long EMPTY_LONG = 0;
    private static final float EMPTY_FLOAT = 0.0f;
    private static final short EMPTY_SHORT = (short)0;
    private static final int EMPTY_INT = 0;
    /**
     * Marks that no zero-current time was set; getZeroCurrentTimestamp then returns 0.
     */
    private static final int EMPTY_TIME = -1;
    private static final String EMPTY_STR = "";

    private long _reading;
    private long _timestamp;
    private int _duration;
    private short[] _readingValues;
    public static final int READING_ARRAY_SIZE = 10;
    private float[] _energyValues;
    public static final int FLOAT_READING_ARRAY_SIZE = 5;
    private String _valuePart2;
    private int _major;
    private int _minor;
    private int _build;
    private int _zeroCurrent;
    private int _readingSize;
    private short _image;



    public MeterReading()  // Empty instance
    {
        super(OpConnectUuid.METER_READING_CHARACTERISTIC_UUID, MAX_FIELD_LENGTH, Characteristic.BLE_SERVER);

        initialize();
    }

    //for firmware version
    public MeterReading(int major, int minor, int build, String image)
    {
        super(OpConnectUuid.METER_READING_CHARACTERISTIC_UUID, MAX_FIELD_LENGTH, Characteristic.BLE_SERVER);
        int length = M_N_B_I;
        // 15 bytes: type, three 4-byte ints and a 2-byte image.
        super.setInstanceSize(length + 1);  // Type field needs to be packed as well

        initialize();

        _major = major;
        _minor = minor;
        _build = build;
        if (image != null && !image.isEmpty())
        {
            // Every digit overwrites _image, so the last digit wins: "A7B3" gives 3. With no
            // digit, the value 1 from initialize remains.
            for (int i = 0; i< image.length(); i++)
            {
                int num = image.charAt(i);
                if ( (num) >=48 && (num) <=57)
                {
                    num = num - 48;
                    _image = (short) num;
                }
            }
        }

        // Start real work.
        int count = 0;
        count = BleUtility.packByte(_packedFields, (byte)length, count);
        count = BleUtility.packInteger(_packedFields, _major, count);
        count = BleUtility.packInteger(_packedFields, _minor, count);
        count = BleUtility.packInteger(_packedFields, _build, count);
        count = BleUtility.packShort(_packedFields, _image, count);
    }
    public MeterReading(int readingSize, float[] readings)
    {
        super(OpConnectUuid.METER_READING_CHARACTERISTIC_UUID, MAX_FIELD_LENGTH, Characteristic.BLE_SERVER);
        int length = R_ARRAY + 1;
        // 22 bytes: type, count and ten 2-byte values.
        super.setInstanceSize(length);  // Type field needs to be packed as well

        boolean overflow = true; //if we have value exceeds the range that s short can hold then we put 0 on whole stream

        // A readingSize outside 1..10, or any scaled value outside the short range, keeps overflow
        // true. For example, 400.0 becomes 40000, which is above 32767, so the whole array is
        // zeroed and the count becomes 0.
        if (readingSize>0 && readingSize<=READING_ARRAY_SIZE)
        {
            overflow = false;
            for (int i = 0; i < readingSize; i++)
            {
                // The int cast truncates toward zero, so 1.239 becomes 123.
                int value = (int) (readings[i] * READING_PRECISION);
                if (value < Short.MIN_VALUE || value > Short.MAX_VALUE)
                {
                    overflow = true;
                    break;
                }
            }
        }

        initialize();

        if (overflow)
        {
            _readingSize = 0;
            for (int i = 0; i < READING_ARRAY_SIZE; i++)
            {
                _readingValues[i] = 0;
            }
        }
        else if(readingSize < READING_ARRAY_SIZE)
        {
            _readingSize = readingSize;
            int i;
            for (i = 0; i < readingSize; i++)
            {
                _readingValues[i] = (short) (readings[i] * READING_PRECISION);
            }
            for (; i < READING_ARRAY_SIZE; i++)
            {
                _readingValues[i] = 0;
            }
        }
        else {
            _readingSize = readingSize;
            for (int i = 0; i < readingSize; i++)
            {
                _readingValues[i] = (short) (readings[i] * READING_PRECISION);
            }
        }

        // Start real work.
        int count = 0;
        count = BleUtility.packByte(_packedFields, (byte)R_ARRAY, count);
        count = BleUtility.packByte(_packedFields, (byte) _readingSize, count);
        // All 10 slots are always packed, padding included, filling the 22-byte buffer.
        for (int i = 0; i < _readingValues.length; i++)
        {
            count = BleUtility.packShort(_packedFields, _readingValues[i], count);
        }
    }

    public MeterReading(long reading, long timestamp)  // There is no endTime
    {
        super(OpConnectUuid.METER_READING_CHARACTERISTIC_UUID, MAX_FIELD_LENGTH, Characteristic.BLE_SERVER);
        int length = R_T;
        // 17 bytes: type and two 8-byte longs.
        super.setInstanceSize(length + 1);  // Type field needs to be packed as well

        initialize();

        _reading = reading;
        _timestamp = timestamp;

        // Start real work.
        int count = 0;
        count = BleUtility.packByte(_packedFields, (byte)length, count);
        count = BleUtility.packLong(_packedFields, _reading, count);
        count = BleUtility.packLong(_packedFields, _timestamp, count);
    }

    public MeterReading(long reading, long timestamp, long endTime)
    {
        super(OpConnectUuid.METER_READING_CHARACTERISTIC_UUID, MAX_FIELD_LENGTH, Characteristic.BLE_SERVER);
        int length = R_T_D;
        super.setInstanceSize(length + 1);  // Type field needs to be packed as well

        initialize();

        _reading = reading;
        _timestamp = timestamp;
        // Stores whole seconds, truncated: an end 90,500 ms after the start gives 90, and
        // getEndTimestamp restores only 90,000 ms.
        _duration = (int)((endTime - timestamp)/MS_IN_SEC);

        // Start real work.
        int count = 0;
        count = BleUtility.packByte(_packedFields, (byte)length, count);
        count = BleUtility.packLong(_packedFields, _reading, count);
        count = BleUtility.packLong(_packedFields, _timestamp, count);
        count = BleUtility.packInteger(_packedFields, _duration, count);
    }

    public MeterReading(long reading, long timestamp, long endTime, long zeroCurrentTime)
    {
        super(OpConnectUuid.METER_READING_CHARACTERISTIC_UUID, MAX_FIELD_LENGTH, Characteristic.BLE_SERVER);
        int length = R_T_D_Z;
        super.setInstanceSize(length + 1);  // Type field needs to be packed as well

        initialize();

        _reading = reading;
        _timestamp = timestamp;
        _duration = (int)((endTime - timestamp)/MS_IN_SEC);
        // Stores whole minutes from the start; it is packed below as a short.
        _zeroCurrent = (int)((zeroCurrentTime - timestamp)/MS_IN_MIN);

        // Start real work.
        int count = 0;
        count = BleUtility.packByte(_packedFields, (byte)length, count);
        count = BleUtility.packLong(_packedFields, _reading, count);
        count = BleUtility.packLong(_packedFields, _timestamp, count);
        count = BleUtility.packInteger(_packedFields, _duration, count);
        // 1 + 8 + 8 + 4 + 2 = 23 bytes, exactly MAX_DATA_SIZE.
        count = BleUtility.packShort(_packedFields, (short)_zeroCurrent, count);
    }


    public MeterReading(long reading, long timestamp, Date poweredDdownDate)  // There is no endTime
    {
        super(OpConnectUuid.METER_READING_CHARACTERISTIC_UUID, MAX_FIELD_LENGTH, Characteristic.BLE_SERVER);
        int length = R_T_Z;
        // 19 bytes: type, two longs and a short.
        super.setInstanceSize(length + 1);  // Type field needs to be packed as well

        initialize();

        _reading = reading;
        _timestamp = timestamp;
        // The offset is stored positive. The decoder negates it for R_T_Z, so a power-down 30
        // minutes before the timestamp gives -30, then 30 here, then -30 again when decoded.
        _zeroCurrent = (int)Math.abs((poweredDdownDate.getTime() - timestamp) / MS_IN_MIN);

        // Start real work.
        int count = 0;
        count = BleUtility.packByte(_packedFields, (byte)length, count);
        count = BleUtility.packLong(_packedFields, _reading, count);
        count = BleUtility.packLong(_packedFields, _timestamp, count);
        count = BleUtility.packShort(_packedFields, (short)_zeroCurrent, count);
    }

    public MeterReading(String valuePart2) // Support data from legacy apps
    {
        super(OpConnectUuid.METER_READING_CHARACTERISTIC_UUID, MAX_FIELD_LENGTH, Characteristic.BLE_SERVER);

        // Strings over 21 chars are cut to 20; a 21-char string is kept and gives a 22-byte
        // buffer.
        if (valuePart2.length() > VP2)  { valuePart2 = valuePart2.substring(0, VP2 -1); }
        super.setInstanceSize(valuePart2.length() + 1);  // Type field needs to be packed as well
        initialize();

        _valuePart2 = valuePart2;

        // Start real work.
        int count = 0;
        count = BleUtility.packByte(_packedFields, (byte)_valuePart2.length(), count);
        count = BleUtility.packString(_packedFields, _valuePart2, _valuePart2.length(), count);
    }

    public MeterReading(byte[] fields)
    {
        super(OpConnectUuid.METER_READING_CHARACTERISTIC_UUID, MAX_FIELD_LENGTH, Characteristic.BLE_SERVER);
        // initialize below does not touch _packedFields, so the adopted array survives as the
        // value.
        super.setFieldArray(fields);

        initialize();

        int count = 0;
        byte packedType = BleUtility.unpackByte(fields, count);
        if (packedType == R_T || packedType == R_T_D || packedType == R_T_Z || packedType == R_T_D_Z || packedType == R_ARRAY || packedType == F_ARRAY)
        {
            if (packedType == R_ARRAY)
            {
                count = 1;
                // The count sits at byte 1 and the values start at byte 2. The array is sized to
                // the count, not to 10.
                _readingSize = (int) BleUtility.unpackByte(fields, count++);
                _readingValues = new short[_readingSize];
                for (int i = 0; i < _readingSize; i++)
                {
                    _readingValues[i] = BleUtility.unpackShort(fields, count);
                    count += 2;
                }
            }
            else if (packedType == F_ARRAY)
            {
                count = 1;
                _readingSize = (int) BleUtility.unpackByte(fields, count++);
                _energyValues = new float[_readingSize];
                for (int i = 0; i < _readingSize; i++)
                {
                    _energyValues[i] = BleUtility.unpackFloat(fields, count);
                    count += 4;
                }
            }
            else
            {
                count = 1;
                // Every type that reaches here starts with reading and timestamp. R_T_Z (18) is
                // below R_T_D (20), so it has no duration, while R_T_D_Z (22) has a duration, then
                // a zero-current offset.
                if (packedType >= R_T)
                {
                    _reading = BleUtility.unpackLong(fields, count);
                    count += 8;
                    _timestamp = BleUtility.unpackLong(fields, count);
                    count += 8;
                }
                if (packedType >= R_T_D)
                {
                    _duration = BleUtility.unpackInteger(fields, count);
                    count += 4;
                }
                if (packedType == R_T_Z || packedType == R_T_D_Z)
                {
                    _zeroCurrent = (int) BleUtility.unpackShort(fields, count);
                    // The sign flip applies only to R_T_Z, so getZeroCurrentTimestamp places the
                    // power-down before the timestamp.
                    if(packedType == R_T_Z && _zeroCurrent>0) //for powered down
                        _zeroCurrent = _zeroCurrent * -1;
                }
            }
        }
        else
        {
            if (packedType == M_N_B || packedType == M_N_B_I)
            {
                count = 1;
                _major = BleUtility.unpackInteger(fields, count);
                // The += inside each argument moves the offset first, so the reads fall at offsets
                // 1, 5, 9 and, for the image, 13. M_N_B carries no image and gets 1.
                _minor = BleUtility.unpackInteger(fields, count += 4);
                _build = BleUtility.unpackInteger(fields, count += 4);
                if (packedType == M_N_B)
                {
                    _image = 1;
                }
                else
                {
                    _image = BleUtility.unpackShort(fields, count += 4);
                }
            }
            else
            {
                // Legacy version
                _valuePart2 = BleUtility.unpackString(fields, packedType, 1);
            }
        }
    }

    public MeterReading(float[] readings, int readingSize)
    {
        super(OpConnectUuid.METER_READING_CHARACTERISTIC_UUID, MAX_FIELD_LENGTH, Characteristic.BLE_SERVER);
        // 2 + 5 * 4 = 22 bytes: type, count and five 4-byte floats.
        int length = 2 + FLOAT_READING_ARRAY_SIZE * 4;
        super.setInstanceSize(length);  // Type and size fields need to be packed as well


        initialize();


        // Fewer than five values are zero-padded up to FLOAT_READING_ARRAY_SIZE.
        if(readingSize < FLOAT_READING_ARRAY_SIZE)
        {
            _readingSize = readingSize;
            int i;
            for (i = 0; i < readingSize; i++)
            {
                _energyValues[i] = readings[i];
            }
            for (; i < FLOAT_READING_ARRAY_SIZE; i++)
            {
                _energyValues[i] = 0.0f;
            }
        }
        else {
            _readingSize = readingSize;
            for (int i = 0; i < readingSize; i++)
            {
                _energyValues[i] = readings[i];
            }
        }

        // Start real work.
        int count = 0;
        count = BleUtility.packByte(_packedFields, (byte)F_ARRAY, count);
        count = BleUtility.packByte(_packedFields, (byte) _readingSize, count);
        // All five floats are packed regardless of _readingSize.
        for (int i = 0; i < _energyValues.length; i++)
        {
            count = BleUtility.packFloat(_packedFields, _energyValues[i], count);
        }
    }

    private void initialize()
    {
        _reading = EMPTY_LONG;
        _timestamp = 0;
        _duration = EMPTY_INT;
        _zeroCurrent = EMPTY_TIME;
        _readingSize = EMPTY_INT;
        _readingValues = new short[READING_ARRAY_SIZE];
        _valuePart2 = EMPTY_STR;
        _major = EMPTY_INT;
        _minor = EMPTY_INT;
        _build = EMPTY_INT;
        _energyValues = new float[FLOAT_READING_ARRAY_SIZE];
        _image = 1;
    }

    @Override
    public byte[] valueOf()
    {
        return super.valueOf();
    }

    public long getReading()  { return _reading; }

    public long getTimestamp()  { return _timestamp; }

    /**
     * Seconds back to ms; a duration of 0 returns the start timestamp.
     */
    public long getEndTimestamp()  { return _timestamp + (long)_duration*MS_IN_SEC; }

    public long  getZeroCurrentTimestamp()
    {
        if(_zeroCurrent == EMPTY_TIME){ return 0;}
        else {
            // Minutes back to ms; a negative offset, from a decoded R_T_Z, gives a time before the
            // timestamp.
            return _timestamp + (long)_zeroCurrent * MS_IN_MIN;
        }
    }

    public int getReadingSize() { return _readingSize;}

    public String getValuePart2()  { return _valuePart2; }

    public float[] getValues(){
        float[] readings = new float[_readingSize];
        for (int i = 0; i < _readingSize; i++)
        {
            // Undoes the x100 scaling: 1234 becomes 12.34. Only the first _readingSize entries are
            // returned.
            readings[i] = _readingValues[i]/READING_PRECISION;
        }
        return readings;
    }

    public float[] getEnergyValues(){
        float[] readings = new float[_readingSize];
        for (int i = 0; i < _readingSize; i++)
        {
            readings[i] = _energyValues[i];
        }
        return readings;
    }

    public String getSoftwarePartNumber()
    {
        String firmwareVersion = "";
        // A major of 0 counts as no version and yields "". Major 2, minor 1, build 7 yields
        // "2.1.7".
        if(_major != 0)
            firmwareVersion = _major+"."+_minor+"."+_build;
        return firmwareVersion;
    }

    public String getPlatformImage()
    {
        // Prefixes "I", so the default image gives "I1".
        return "I"+_image;
    }
}
