/*
 * Encodes one of three payloads, an ID tag, a transaction id or a legacy string, after a leading
 * type byte. That byte also gives the payload length: T (8) means a long transaction id, I (16) or
 * C_I (17) means an ID tag, and for legacy text it is the string's own length. Value constructors
 * go through checkConditionalContent, which sizes the buffer to type+1 and writes the type byte,
 * then the payload. The byte-array constructor adopts the array and decodes it by its first byte.
 * After decoding, only the getter that matches the type byte returns data; the other two return ""
 * or 0.
 */
package com.syrorex.ble.characteristic;

import com.syrorex.ble.BleUtility;
import com.syrorex.ble.OpConnectUuid;

public class BackOfficeId extends Characteristic
{
    private static final int MAX_FIELD_LENGTH = 23;
    /**
     * 23 - 2 = 21, the longest legacy string kept without truncation.
     */
    private static final int VP2 = MAX_FIELD_LENGTH - 2;
    public static final int T = 8;  // Packed type constants
    public static final int I = 16;  // Packed type constants
    public static final int C_I = 17;  // Packed type constants
    private String EMPTY_TAG = "";  // Avoid a null string
    private long NO_TRANS = 0;  // Use this value when there is no transaction Id
    private String _idTag = EMPTY_TAG;
    private long _transactionId = NO_TRANS;
    private String _valuePart2 = "";  // Support data from legacy apps
    
    public BackOfficeId()
    {
        super(OpConnectUuid.BACK_OFFICE_ID_CHARACTERISTIC_UUID, MAX_FIELD_LENGTH, !BLE_SERVER);
    }

    public BackOfficeId(long transaction)
    {
        super(OpConnectUuid.BACK_OFFICE_ID_CHARACTERISTIC_UUID, MAX_FIELD_LENGTH, !BLE_SERVER);
        // A nonzero transaction packs as T. A transaction of 0 instead packs an empty tag of type
        // I.
        checkConditionalContent(EMPTY_TAG, transaction, false);
    }

    public BackOfficeId(String interim, long transaction)
    {
        super(OpConnectUuid.BACK_OFFICE_ID_CHARACTERISTIC_UUID, MAX_FIELD_LENGTH, !BLE_SERVER);
        // A nonzero transaction wins: the tag is stored for getIdTag but only the long is packed.
        checkConditionalContent(interim, transaction, false);
    }

    public BackOfficeId(String valuePart2, boolean legacy)
    {
        super(OpConnectUuid.BACK_OFFICE_ID_CHARACTERISTIC_UUID, MAX_FIELD_LENGTH, !BLE_SERVER);
        if (legacy)  // Make sure the legacy string does not exceed field maximum
        {
            // Strings longer than 21 chars are cut to their first 20 (substring end VP2 - 1); a
            // 21-char string passes unchanged.
            if (valuePart2.length() > VP2)  { valuePart2 = valuePart2.substring(0, VP2 - 1); }
        }
        checkConditionalContent(valuePart2, NO_TRANS, legacy);
    }

    public BackOfficeId(byte[] fields)
    {
        super(OpConnectUuid.BACK_OFFICE_ID_CHARACTERISTIC_UUID, MAX_FIELD_LENGTH, !BLE_SERVER);
        super.setFieldArray(fields);
        _idTag = EMPTY_TAG;
        _transactionId = NO_TRANS;
        _valuePart2 = "";
        
        int count = 0;
        byte packedType = BleUtility.unpackByte(fields, count);
        if (packedType == T || packedType == I || packedType == C_I)  // Interim Tag or Transaction Id fields must exist
        {
            if (packedType == T)  { _transactionId = BleUtility.unpackLong(fields, 1); }
            else if (packedType >= I)  { _idTag = BleUtility.unpackIdTag(fields, 1); }
        }
        else
        {
            // Any other first byte is treated as the legacy string length, and the text follows
            // from offset 1.
            _valuePart2 = BleUtility.unpackString(fields, packedType, 1);
        }
    }

    public String getIdTag()
    {
        return _idTag;
    }

    public long getTransactionId()
    {
        return _transactionId;
    }

    public String getValuePart2()
    {
        return _valuePart2;
    }

    private void checkConditionalContent(String itag, long transaction, boolean legacy)
    {
        int type = 0;
        // Examples: legacy "ABC" gives type 3 and a 4-byte buffer. Tag "::X" with transaction 0
        // gives C_I, 17, and 18 bytes. Transaction 42 gives T, 8, and 9 bytes.
        if (legacy)  { type = itag.length(); }
        else if (transaction == 0)  { type = (itag.startsWith("::") ? C_I: I); }
        else  { type = T; }
        // setInstanceSize caps the buffer at 23 bytes.
        super.setInstanceSize(type + 1);  // Type field needs to be packed as well
        if (legacy)
        {
            _idTag = EMPTY_TAG;
            _transactionId = NO_TRANS;
            _valuePart2 = itag;
        }
        else
        {
            _idTag = itag;
            _transactionId = transaction;
            _valuePart2 = EMPTY_TAG;
        }

        // Start real work.
        int count = 0;
        count = BleUtility.packByte(_packedFields, (byte)type, count);
        // The string length, already packed as the type byte, also bounds how many characters are
        // written.
        if (legacy)  { count = BleUtility.packString(_packedFields, itag, itag.length(), count); }
        else
        {
            if (type >= I)  { count = BleUtility.packIdTag(_packedFields, itag, count); }
            else  { count = BleUtility.packLong(_packedFields, transaction, count); }
        }
    }

    @Override
    public byte[] valueOf()
    {
        return super.valueOf();
    }
}
