/*
 * Serializes and deserializes BLE message fields in a byte array at a caller-supplied offset. Each
 * pack method writes big-endian bytes (ByteBuffer's default order) and returns the offset just
 * past what it wrote, or the same offset unchanged when the array is null or too short, so calls
 * chain by feeding each result into the next. Unpack methods read at a given offset and return
 * zero, an empty string or a zero UUID when the bytes are not there. Id tags of up to 20 letters
 * and digits are packed into two longs at six bits per character, with an optional marker byte
 * before them.
 */
package com.syrorex.ble;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Random;
import java.util.UUID;

public class BleUtility {

    public static final byte BYTE_SIZE = 1;
    public static final byte ID_TAG_SIZE = 16;
    public static final byte INTEGER_SIZE = 4;
    public static final byte UNSIGNED_BYTE_SIZE = 1;
    public static final byte UNSIGNED_INTEGER_SIZE = 4;
    public static final byte SHORT_SIZE = 2;
    public static final byte LONG_SIZE = 8;
    public static final byte FLOAT_SIZE = 4;
    public static final byte GENERIC_UUID_SIZE = 16;
    public static final String LOCAL_ID_TAG = "::";
    // one marker byte followed by the packed id tag
    public static final byte LOCAL_ID_TAG_SIZE = (byte)(BYTE_SIZE+ID_TAG_SIZE);
    /**
     * Marker byte written ahead of a packed id tag whose string begins with LOCAL_ID_TAG;
     * unpackIdTag restores that prefix when it reads this byte.
     */
    private static final byte LOCAL_ID = 0x3a;
    /**
     * Keeps the low six bits, the width of one encoded id tag character.
     */
    private static final int SIX_BIT_MASK = 0x3f;

    /**
     * Id tags hold 20 characters, split 10 per long; 10 characters of 6 bits use 60 of a long's 64
     * bits.
     */
    private static final int ID_TAG_STRING_SIZE = 10*2;

    /**
     * Every character produced encodes to 1..26, so the tag round-trips unchanged through
     * packIdTag and unpackIdTag.
     */
    public static String generateIdTag() {
        Random prng = new SecureRandom();
        StringBuilder value;

        value = new StringBuilder();

        for (int index = 0; index < ID_TAG_STRING_SIZE; ++index) {
            // nextDouble is in [0,1), so floor(x*26) is 0..25 and the character is 'A' through
            // 'Z'.
            value.append((char)('A'+((int)Math.floor(prng.nextDouble()*(('Z'-'A')+1)))));
        }

        return value.toString();
    }

    public static int packLong(byte[] stream, long value, int pos) {
        int results;

        results = pos;

        // Writes nothing and returns pos unchanged if the eight bytes would not fit; callers can
        // compare the result with pos to detect this.
        if ((stream != null) &&
                ((results + LONG_SIZE) <= stream.length))
        {
            // ByteBuffer.allocate is big-endian, so the most significant byte lands at
            // stream[pos]; e.g. value 1 writes seven zero bytes, then 0x01.
            final ByteBuffer byteBuffer = ByteBuffer.allocate(BleUtility.LONG_SIZE);

            byteBuffer.putLong(value);

            for (int index = 0; index < BleUtility.LONG_SIZE; ++index)
            {
                stream[results + index] = byteBuffer.get(index);
            }

            results += BleUtility.LONG_SIZE;
        }

        return results;
    }

    public static int packFloat(byte[] stream, float value, int pos) {
        int results;

        results = pos;

        if ((stream != null) &&
                ((results + FLOAT_SIZE) <= stream.length)) {
            final ByteBuffer byteBuffer = ByteBuffer.allocate(FLOAT_SIZE);

            // putFloat stores the IEEE 754 bit pattern, so unpackFloat restores the same value
            // exactly.
            byteBuffer.putFloat(value);

            for (int index = 0; index < FLOAT_SIZE; ++index) {
                stream[results + index] = byteBuffer.get(index);
            }

            results += FLOAT_SIZE;
        }

        return results;
    }

    public static int packInteger(byte[] stream, int value, int pos) {
        int results;

        results = pos;

        if ((stream != null) &&
                ((results + INTEGER_SIZE) <= stream.length)) {
            final ByteBuffer byteBuffer = ByteBuffer.allocate(INTEGER_SIZE);

            // Big-endian: 0x01020304 writes 01 02 03 04 starting at pos.
            byteBuffer.putInt(value);

            for (int index = 0; index < INTEGER_SIZE; ++index) {
                stream[results + index] = byteBuffer.get(index);
            }

            results += INTEGER_SIZE;
        }

        return results;
    }

    public static int packShort(byte[] stream, short value, int pos) {
        int results;

        results = pos;

        if ((stream != null) &&
                ((results + SHORT_SIZE) <= stream.length)) {
            final ByteBuffer byteBuffer = ByteBuffer.allocate(SHORT_SIZE);

            // Big-endian: 0x0102 writes 01, then 02.
            byteBuffer.putShort(value);

            for (int index = 0; index < SHORT_SIZE; ++index) {
                stream[results + index] = byteBuffer.get(index);
            }

            results += SHORT_SIZE;
        }

        return results;
    }

    /**
     * Writes a fixed-width field of exactly valueSize bytes: each char is cast to a byte, keeping
     * only its low 8 bits, longer strings are cut at valueSize and shorter ones are zero-filled,
     * e.g. "AB" with valueSize 4 gives 'A','B',0,0.
     */
    public static int packString(byte[] stream, String value, int valueSize, int pos) {
        int results;

        results = pos;

        if ((stream != null) && (value != null) &&
                ((results + valueSize) <= stream.length)) {
            for (int index = 0; index < value.length() && index < valueSize; ++index) {
                stream[pos + index] = (byte) value.charAt(index);
            }

            // Starts at value.length(), so this loop does nothing when the string already fills or
            // exceeds the field.
            for (int index = value.length(); index < valueSize; ++index) {
                stream[pos + index] = 0;
            }

            results += valueSize;
        }

        return results;
    }


    /**
     * Same contract as the other pack methods: one byte written and pos+1 returned, or pos
     * unchanged when it does not fit.
     */
    public static int packByte(byte[] stream, byte value, int pos) {
        int results;

        results = pos;

        if ((stream != null) &&
                ((results + BYTE_SIZE) <= stream.length))
        {
            stream[results] = value;

            results += BYTE_SIZE;
        }

        return results;
    }

    /**
     * Characters 0-9 go into fields[0] and 10-19 into fields[1], each shifted in at the low end so
     * the first character of each half ends up highest; characters past 20 are ignored and
     * unsupported ones encode as 0.
     */
    private static long[] packedIdTagFields(String str) {
        long[] fields;
        int index;

        fields = new long[2];
        fields[0] = 0L;
        fields[1] = 0L;
        index = 0;

        for (int pos = 0; (pos < str.length()) && (pos < ID_TAG_STRING_SIZE); ++pos) {
            int value;

            value = encryptChar(str.charAt(pos));

            if  (pos == ID_TAG_STRING_SIZE/2) {
                index = 1;
            }

            // E.g. "AB" gives (1<<6)|2 = 66 in fields[0]; a half with fewer than 10 characters
            // stays right-aligned, and unpackedIdTagFields reads the empty high slots back as zero
            // codes.
            fields[index] = fields[index]<<6;
            fields[index] = fields[index] | (value&SIX_BIT_MASK);
        }

        return fields;
    }

    /**
     * Writes 16 bytes (two big-endian longs), or 17 when the tag starts with LOCAL_ID_TAG, which
     * is stripped and replaced by the LOCAL_ID byte.
     */
    public static int packIdTag(byte[] stream, String str, int pos) {
        int results;

        results = pos;

        // Null or empty tags, and arrays with fewer than 16 free bytes, leave the stream untouched
        // and return pos.
        if ((stream != null) && (str != null) && (!str.isEmpty()) &&
                ((results + ID_TAG_SIZE) <= stream.length)) {
            final long fields[];
            String value;

            value =  str;

            if ((str.startsWith(LOCAL_ID_TAG)) &&
                    (results + LOCAL_ID_TAG_SIZE) <= stream.length )
            {
                value = str.substring(LOCAL_ID_TAG.length());

                stream[results] = LOCAL_ID;

                results ++;
            }
            else if (str.startsWith(LOCAL_ID_TAG))
            {
                // A local tag needs 17 bytes; with only 16 free, this returns before the marker is
                // written, so nothing is written at all.
                return results;
            }

            fields = packedIdTagFields(value);

            results = packLong(stream, fields[0], results);

            results = packLong(stream, fields[1], results);
        }

        return results;
    }

    /**
     * Big-endian writes the 16 bytes in UUID order, msb then lsb; little-endian reverses all 16,
     * writing lsb's lowest byte first and msb's highest byte last. value must not be null, since
     * its bit getters run before any check.
     */
    public static int packGenericUuid(byte[] stream, UUID value, int pos, boolean littleEndian) {
        int results;
        long msb;
        long lsb;

        results = pos;

        msb = value.getMostSignificantBits();
        lsb = value.getLeastSignificantBits();

        if (littleEndian) {
            for (int index = 0; index < LONG_SIZE; ++index) {
                // index 0 takes bits 0-7 of lsb, index 7 takes bits 56-63.
                results = packByte(stream, (byte) ((lsb >> (8 * index)) & 0xff), results);
            }

            for (int index = 0; index < LONG_SIZE; ++index) {
                results = packByte(stream, (byte) ((msb >> (8 * index)) & 0xff), results);
            }
        }
        else {
            results = packLong(stream, msb, results);

            results = packLong(stream, lsb, results);
        }

        return results;
    }

    /**
     * When the range is out of bounds the buffer stays all zeros and 0 is returned, so a zero
     * result does not prove the bytes were present.
     */
    public static long unpackLong(byte[] stream, int pos) {
        long results;
        final byte[] buffer = new byte[LONG_SIZE];

        if ((stream != null) && ((pos + LONG_SIZE) <= stream.length)) {
            for (int index = 0; index < LONG_SIZE; ++index) {
                buffer[index] = stream[pos + index];
            }
        }

        results = ByteBuffer.wrap(buffer).getLong();

        return results;
    }

    public static float unpackFloat(byte[] stream, int pos) {
        float results;
        final byte[] buffer = new byte[FLOAT_SIZE];

        if ((stream != null) && ((pos + FLOAT_SIZE) <= stream.length)) {
            for (int index = 0; index < FLOAT_SIZE; ++index) {
                buffer[index] = stream[pos + index];
            }
        }

        results = ByteBuffer.wrap(buffer).getFloat();

        return results;
    }

    public static int unpackInteger(byte[] stream, int pos) {
        int results;
        final byte[] buffer = new byte[INTEGER_SIZE];

        if ((stream != null) && ((pos + INTEGER_SIZE) <= stream.length)) {
            for (int index = 0; index < INTEGER_SIZE; ++index) {
                buffer[index] = stream[pos + index];
            }
        }

        // Reads 01 02 03 04 back as 0x01020304, the inverse of packInteger.
        results = ByteBuffer.wrap(buffer).getInt();

        return results;
    }


    public static short unpackShort(byte[] stream, int pos) {
        short results;
        final byte[] buffer = new byte[SHORT_SIZE];

        if ((stream != null) && ((pos + SHORT_SIZE) <= stream.length)) {
            for (int index = 0; index < SHORT_SIZE; ++index) {
                buffer[index] = stream[pos + index];
            }
        }

        results = ByteBuffer.wrap(buffer).getShort();

        return results;
    }


    /**
     * Decodes exactly valueSize bytes as US-ASCII without stripping the zero padding packString
     * adds, so a short value comes back with trailing NUL characters; out-of-range reads return an
     * empty string.
     */
    public static String unpackString(byte[] stream, int valueSize, int pos) {
        String results;
        final byte[] buffer = new byte[valueSize];
        results = "";

        if ((stream != null) && ((pos + valueSize) <= stream.length)) {
            for (int index = 0; index < valueSize; ++index) {
                buffer[index] = stream[pos + index];
            }


            try {
                results = new String(buffer, "US-ASCII");
            } catch (UnsupportedEncodingException e) {
                results = "";
            }
        }

        return results;
    }

    public static byte unpackByte(byte[] stream, int pos) {
        byte results;

        results = 0;

        if ((stream != null) && ((pos + BYTE_SIZE) <= stream.length)) {
            results = stream[pos];
        }

        return results;
    }

    /**
     * Inverse of packedIdTagFields: takes 10 six-bit codes from each long, lowest bits first,
     * prepending each decoded character. It always emits 20 characters, and zero codes decode to
     * '#', so 66 in l0 gives 'B', then 'A', then eight '#', i.e. "########AB".
     */
    private static String unpackedIdTagFields(long l0, long l1) {
        long[] fields = new long[2];
        String firstPart;
        String secondPart;
        int index;

        fields[0] = l0;
        fields[1] = l1;
        firstPart = "";
        secondPart = "";
        index = 0;

        for (int pos = 0; pos < ID_TAG_STRING_SIZE; ++pos) {

            // Before the second long is read, the first 10 characters move to firstPart, so the
            // second half is built separately and appended after them.
            if (pos == ID_TAG_STRING_SIZE/2) {
                firstPart  = firstPart+secondPart;
                index = 1;
                secondPart = "";
            }

            long value;

            value =  fields[index];


            // Shifts the consumed code out so the next iteration reads the next six bits up.
            fields[index] = value>>6;

            value &= (SIX_BIT_MASK);

            secondPart = decryptChar((int)value)+secondPart;
        }
        return (firstPart+secondPart);
    }


    /**
     * Needs 16 bytes at pos, or 17 when the first byte is LOCAL_ID; otherwise returns an empty
     * string.
     */
    public static String unpackIdTag(byte[] stream, int pos) {
        String results;

        results = "";
        if ((stream != null) &&
                ((pos + ID_TAG_SIZE) <= stream.length)) {
            String localIdTag;
            long l0;
            long l1;

            localIdTag = "";

            // A tag without the marker can't be mistaken for it: each packed long uses only its
            // low 60 bits, so its first byte is at most 0x0f.
            if (stream[pos] == LOCAL_ID) {
                pos++;
                localIdTag = LOCAL_ID_TAG;
            }

            if ((pos + ID_TAG_SIZE) <= stream.length) {

                l0 = unpackLong(stream, pos);
                pos += LONG_SIZE;
                l1 = unpackLong(stream, pos);

                results = localIdTag + unpackedIdTagFields(l0, l1);

            }
        }

        return results;
    }


    /**
     * Mirror of packGenericUuid with the same two byte orders; missing bytes read as 0 in the
     * little-endian path and as a zero long in the big-endian path.
     */
    public static UUID unpackGenericUuid(byte[] stream, int pos, boolean littleEndian) {
        UUID results;
        long msb;
        long lsb;

        msb = 0;
        lsb = 0;

        if (littleEndian) {
            for (int index = 0; index < LONG_SIZE; ++index) {
                // Masking with 0xff stops sign extension, so byte 0x80 contributes 0x80, not
                // 0xffffffffffffff80.
                lsb |= ((long)(unpackByte(stream, pos) & 0xff))<<(index*8);
                pos ++;
            }

            for (int index = 0; index < LONG_SIZE; ++index) {
                msb |= ((long)(unpackByte(stream, pos) & 0xff))<<(index*8);
                pos ++;
            }
        }
        else {
            msb = unpackLong(stream, pos);

            pos += LONG_SIZE;

            lsb = unpackLong(stream, pos);
        }

        results = new UUID(msb, lsb);

        return results;
    }

    /**
     * Splits a non-null name into its first 9 characters and the remainder, using " " in place of
     * an empty remainder.
     */
    public static String[] splitConfigurationValue(String name) {
        String [] results;

        results = new String[2];

        // Names over 32 characters are cut to their first 31.
        if (name.length() > 32) {
            name = name.substring(0, 31);
        }

        if (name.length() <= 9) {
            results[0] = name;
            results[1] = " ";
        } else {
            results[0] = name.substring(0, 9);
            results[1] = name.substring(9);
        }

        boolean repeat;

        repeat = false;

        // Appends spaces while the remainder's length is 8, 16, 17, 20 or 21, so it ends at 9, 18
        // or 22; e.g. a 25-character name gives a 16-character remainder, padded to 18.
        do {
            switch (results[1].length()) {
                case 8:
                case 16:
                case 17:
                case 20:
                case 21:
                    results[1] += " ";
                    repeat = true;
                    break;
                default:
                    repeat = false;
                    break;
            }
        }while (repeat);


        return results;
    }

    /**
     * Trimming removes the padding and placeholder added by splitConfigurationValue, but also any
     * spaces the original name had at its ends or on either side of the split point.
     */
    public static String mergeConfigurationValue(String part0, String part1) {
        String results;

        results = (part0.trim())+(part1.trim());

        return results;
    }

    /**
     * Maps codes 1-26 to 'A'-'Z', 27-52 to 'a'-'z' and 53-63 upward from '0'; 0 and every other
     * value give '#'.
     */
    static private char decryptChar(int enc) {
        char value;

        if ((enc >=1) && (enc <= 26)) {
            value = (char)((enc-1)+'A');
        }
         else if ((enc >=27) && (enc <= 52)) {
            value = (char)((enc-27)+'a');
        }
        else if ((enc >=53) && (enc <= 63)) {
            value = (char)((enc-53)+'0');
        }
        else {
            value = '#';
        }

        return value;
    }

    /**
     * Inverse of decryptChar for letters and digits, e.g. 'C' is 3, 'c' is 29 and '5' is 58; every
     * result fits in six bits, so ten fit in one long.
     */
    static private int encryptChar(char value) {
        int enc;

        if ((value >= 'A') && (value <= 'Z')) {
            // A has a value of 1
            enc = (char)((value-'A')+1);
        }
        else if ((value >= 'a') && (value <= 'z')) {
            // a has a value of 27
            enc = (char)((value-'a')+27);
        }
        else if ((value >= '0') && (value <= '9')) {
            // 0 has a value of 53
            enc = (char)((value-'0')+53);
        }
        else {
            //0 is for invalid, may also be used for padding
            enc = 0;
        }

        return enc;
    }

}
