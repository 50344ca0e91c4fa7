/*
 * Base holder for a characteristic's UUID, a size, a server-write flag and the packed byte array
 * that subclasses fill. valueOf, toString and valueToString all read that array, so a subclass
 * must first call setInstanceSize or setFieldArray. The constructor leaves the array null.
 */
package com.syrorex.ble.characteristic;

import java.util.UUID;

public class Characteristic
{
    public static final boolean BLE_SERVER = true;
    public static final boolean BLE_CLIENT = false;
    public static final int MAX_DATA_SIZE = 23;

    private UUID _uuid;
    private int _size;
    private boolean _writeAccess;
    protected byte[] _packedFields;

    public Characteristic(UUID uuid, int minLength, boolean serverWrite)
    {
        _uuid = uuid;
        // Only records the size; no buffer is allocated here.
        _size = minLength;  // Default field length
        _writeAccess = serverWrite;
    }

    public UUID getUuid()  { return _uuid; }

    public boolean getServerAccess()  { return _writeAccess; }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        String className = getClass().getSimpleName();

        // Each byte becomes two hex digits and a space, so bytes 0x0A, 0xFF give "0A FF ".
        for (byte data: _packedFields)
        {
            sb.append(String.format("%02X ", data));
        }

        return className + " : " + sb.toString();
    }

    public String valueToString()
    {
        StringBuilder sb = new StringBuilder();
        for (byte data: _packedFields)
        {
            sb.append(String.format("%02X", data));
        }

        return sb.toString();
    }

    protected void setFieldArray(byte[] data)
    {
        // The reference is stored as is, and the size follows data.length without the
        // MAX_DATA_SIZE cap.
        _packedFields = data;
        _size = data.length;
    }

    protected void setInstanceSize(int size)
    {
        _size = size;
        // Any request above 23 is cut to 23; setInstanceSize(25) yields a 23-byte buffer.
        if (size > MAX_DATA_SIZE)  { _size = MAX_DATA_SIZE; }  // Limit field array size
        _packedFields = new byte[_size];  // Optimal size Array
        for (int ix = 0; ix < _size; ix++)  { _packedFields[ix] = 0; }
    }

    public byte[] valueOf()
    {
        // Returns the internal array itself, so a caller who changes it also changes this
        // instance's value.
        return _packedFields;
    }
}
