package com.syrorex.ble.characteristic;

import com.syrorex.ble.BleUtility;
import com.syrorex.ble.OpConnectUuid;

/**
 *  This characteristic stores an IdTag or Transaction Id.
 *
 */
public class SessionIdentity
    extends Characteristic
{
    private static final int MAX_FIELD_LENGTH = 18;
    /**
     * These are the length-byte values: 17 for an IdTag starting with "::", 16 for other IdTags,
     * and 8 for an eight-byte transaction number. Adding the length byte, 17 + 1 = 18 equals
     * MAX_FIELD_LENGTH.
     */
    private static final int C_I = 17;
    private static final int I = 16;
    private static final int T = 8;

    public static final long NO_TRANS = 0;
    private static final String EMPTY_TAG = "";

    private String _idTag = "";
    private long _transactionId = 0;
    
    
    /**
     *  Template construtor
     *
     */
    public SessionIdentity ()
    {
        super(OpConnectUuid.SESSION_IDENTITY_CHARACTERISTIC_UUID,
              MAX_FIELD_LENGTH,
              true);
    }


    /**
     *  Constructor.
     *
     *  @param  idTag                   IdTag used to reference this session.
     */
    public SessionIdentity (String idTag)
    {
        super(OpConnectUuid.SESSION_IDENTITY_CHARACTERISTIC_UUID,
              MAX_FIELD_LENGTH,
              true);

        checkConditionalContent(idTag, NO_TRANS);
    }


    /**
     *  Constructor.
     *
     *  @param  transNum                Transaction number used to reference
     *                                  this offline session.
     */
    public SessionIdentity (long transNum)
    {
        super(OpConnectUuid.SESSION_IDENTITY_CHARACTERISTIC_UUID,
              MAX_FIELD_LENGTH,
              true);

        checkConditionalContent(EMPTY_TAG, transNum);
    }


    /**
     *  Constructor.
     *
     *  @param  idTag                   Idtag generated to reference this
     *                                  session.
     *  @param  transNum                Transaction number generated to
     *                                  reference this offline session.
     *
     */
    public SessionIdentity (String idTag,
                            long transNum)
    {
        super(OpConnectUuid.SESSION_IDENTITY_CHARACTERISTIC_UUID,
              MAX_FIELD_LENGTH,
              true);

        checkConditionalContent(idTag, transNum);
    }


    /**
     *  Constructor.
     *
     *  @param  fieldArray              Byte array used to construct the
     *                                  characteristic information.
     *
     */
    public SessionIdentity (byte[] fieldArray)
    {
        super(OpConnectUuid.SESSION_IDENTITY_CHARACTERISTIC_UUID,
              MAX_FIELD_LENGTH,
              true);

        // Set the underlying byte array.
        super.setFieldArray(fieldArray);

        _idTag = EMPTY_TAG;
        _transactionId = NO_TRANS;

        int n = 0;
        byte messageLength = BleUtility.unpackByte(fieldArray, n);
        n += BleUtility.UNSIGNED_BYTE_SIZE;

        // Any length of 16 or more is read as an IdTag, so 16 and 17 parse alike. Lengths 8 to 15
        // are read as a transaction number, and below 8 both fields stay empty.
        if (messageLength >= I)
        {
            _idTag = BleUtility.unpackIdTag(fieldArray, n);
        }
        else if (messageLength >= T)
        {
            _transactionId = BleUtility.unpackLong(fieldArray, n);
        }
    }


    /**
     *  Fill out the instance fields array.
     *
     *  @param  idTag                   Idtag generated to reference this
     *                                  session (client).
     *  @param  transNum                Transaction number generated to
     *                                  reference this offline session
     *                                  (client).
     *
     */
    private void checkConditionalContent (String idTag,
                                          long transNum)
    {
        // Set the length of the field array.
        int length = 0;

        // A nonzero transaction number wins over the IdTag, and 0 counts as none, so
        // SessionIdentity(0L) packs the empty tag as an IdTag. idTag must not be null when
        // transNum is 0.
        if (transNum == NO_TRANS)
        {
            if (idTag.startsWith("::"))
            {
                length = C_I;
            }
            else
            {
                length = I;
            }
        }
        else
        {
            length = T;
        }

        super.setInstanceSize(length + (BleUtility.UNSIGNED_BYTE_SIZE));
        _idTag = idTag;
        _transactionId = transNum;

        int index = 0;
        index = BleUtility.packByte(_packedFields, (byte) length, index);
        // The IdTag and the transaction number are alternatives, and only one follows the length
        // byte.
        if (length >= I)
        {
            BleUtility.packIdTag(_packedFields, idTag, index);
        }
        else
        {
            BleUtility.packLong(_packedFields, transNum, index);
        }
    }
    
    
    /**
     *  Override the valueOf() function to add any custom content.
     *
     *  @return                         Field array describing the UUID.
     *
     */
    @Override
    public byte[] valueOf ()
    {
        return super.valueOf();
    }
    

    /**
     *  Getter.
     *
     *  @return                         IdTag value.
     *
     */
    public String getIdTag ()
    {
        return _idTag;
    }
    
    
    /**
     *  Getter.
     *
     *  @return                         Transaction ID value.
     *
     */
    public long getTransactionId ()
    {
        return _transactionId;
    }
    
}
