package com.syrorex;

import java.io.UnsupportedEncodingException;

/** Utilities for byte type, including object type conversion methods. */
public class ByteUtils {
  /**
   * Converts 2 bytes (in a specific order) to a short
   * @throws Exception
   */
  public static short bytesToShort(byte[] bytes) throws Exception {
    short val = 0;
    if (bytes.length != 2) {
      throw new Exception("Byte array parameter does not have a length of 2.");
    }
    // convert 2 bytes to short as big-endian
    val |= (bytes[0] << 8) & 0xFF00;
    // The mask blocks sign extension, which would set the upper bits for bytes 0x80 and above.
    // {0x12, 0x34} gives 0x1234, and {0xFF, 0xFE} gives -2 after narrowing to short.
    val |= bytes[1] & 0xFF;
    return val;
  }

  /**
   * Converts 2 bytes (in a specific order) to a short
   * @throws Exception
   */
  public static short bytesToShort(byte[] bytes, int startByteIndex) throws Exception{
    short val = 0;
    // Bytes beyond the two read are allowed here, unlike the one-argument form, which needs
    // exactly 2.
    if (bytes.length < (startByteIndex + 2)) {
      throw new Exception("Cannot get 2 bytes from byte array.");
    }

    // convert 2 bytes to short as big-endian
    val |= (bytes[startByteIndex] << 8) & 0xFF00;
    val |= bytes[startByteIndex + 1] & 0xFF;
    return val;
  }

  /**
   * Converts 4 bytes (in a specific order) to a int
   * @throws Exception
   */
  public static int bytesToInt(byte[] bytes) throws Exception {
    int val = 0;
    if (bytes.length != 4) {
      throw new Exception("Byte array parameter not length of 4.");
    }
    // convert 4 bytes to int as big-endian
    val |= (bytes[0] & 0xFF) << 24;
    val |= (bytes[1] & 0xFF) << 16;
    val |= (bytes[2] & 0xFF) << 8 ;
    val |= bytes[3] & 0xFF;
    return val;
  }

  /**
   * Converts 4 bytes (in a specific order) to a int
   * @throws Exception
   */
  public static int bytesToInt(byte[] bytes, int startByteIndex) throws Exception {
    int val = 0;
    if (bytes.length < (startByteIndex + 4) ) {
      throw new Exception("Cannot get 4 bytes from byte array.");
    }
    // convert 4 bytes to int as big-endian
    val |= (bytes[startByteIndex    ] & 0xFF) << 24;
    val |= (bytes[startByteIndex + 1] & 0xFF) << 16;
    val |= (bytes[startByteIndex + 2] & 0xFF) << 8 ;
    val |= (bytes[startByteIndex + 3] & 0xFF);
    return val;
  }

  /**
   * Converts 8 bytes (in a specific order) to a long
   * @throws Exception
   */
  public static long bytesToLong(byte[] bytes) throws Exception {
    if (bytes.length != 8) {
      throw new Exception("Byte array parameter does not have a length of 8.");
    }
    long val = 0;
    // convert 8 bytes to long as big-endian
    val |= ((long)(bytes[0] & 0xFF)) << 56;
    val |= ((long)(bytes[1] & 0xFF)) << 48;
    val |= ((long)(bytes[2] & 0xFF)) << 40;
    val |= ((long)(bytes[3] & 0xFF)) << 32;
    val |= ((long)(bytes[4] & 0xFF)) << 24 ;
    val |= ((long)(bytes[5] & 0xFF)) << 16;
    val |= ((long)(bytes[6] & 0xFF)) << 8;
    // The value is non-negative after the mask, so widening needs no cast.
    val |= (bytes[7] & 0xFF);
    return val;
  }

  public static long bytesToLong(byte[] bytes, int startByteIndex) throws Exception {
    if (bytes.length < (startByteIndex + 8) ) {
      throw new Exception("Cannot get 8 bytes from byte array.");
    }
    long val = 0;
    // convert 8 bytes to long as big-endian
    val |= ((long)(bytes[startByteIndex    ] & 0xFF)) << 56;
    val |= ((long)(bytes[startByteIndex + 1] & 0xFF)) << 48;
    val |= ((long)(bytes[startByteIndex + 2] & 0xFF)) << 40;
    val |= ((long)(bytes[startByteIndex + 3] & 0xFF)) << 32;
    val |= ((long)(bytes[startByteIndex + 4] & 0xFF)) << 24 ;
    val |= ((long)(bytes[startByteIndex + 5] & 0xFF)) << 16;
    val |= ((long)(bytes[startByteIndex + 6] & 0xFF)) << 8;
    val |= (bytes[startByteIndex + 7] & 0xFF);
    return val;
  }

  /**
   * Converts a byte array to a hex string for easy human reading.
   *
   * @param bytes   A byte array.
   * @return String containing hex characters
   */
  public static String bytesToHex(byte[] bytes) {
    final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    char[] hexChars = new char[bytes.length * 2];
    for ( int j = 0; j < bytes.length; j++ ) {
      // Masking to 0..255 keeps both nibble indexes in 0..15, so 0xAB gives "AB".
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = hexArray[v >>> 4];
      hexChars[j * 2 + 1] = hexArray[v & 0x0F];
    }
    return new String(hexChars);
  }

  public static String bytesToHexArray(byte[] bytes) {
    final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    // One bracket, then two digits and a comma per byte, and the last comma becomes ']'. {0x01,
    // 0xFF} gives "[01,FF]", and an empty array gives "]".
    char[] hexChars = new char[1 + bytes.length * 3];
    hexChars[0] = '[';
    for ( int j = 0; j < bytes.length; j++ ) {
      int v = bytes[j] & 0xFF;
      hexChars[j * 3 + 1] = hexArray[v >>> 4];
      hexChars[j * 3 + 2] = hexArray[v & 0x0F];
      hexChars[j * 3 + 3] = ',';
    }
    hexChars[hexChars.length -1 ] = ']';
    return new String(hexChars);
  }

  /**
   * Like the previous bytesToHex() except that the returned value is truncated to maxLength characters.
   *
   * @param bytes   A byte array.
   * @param maxLength Maximum charcters to return.
   * @return String containing hex characters
   */
  public static String bytesToHex(byte[] bytes, int maxLength) {
    final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    char[] hexChars = new char[bytes.length * 2];
    for ( int j = 0; j < bytes.length; j++ ) {
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = hexArray[v >>> 4];
      hexChars[j * 2 + 1] = hexArray[v & 0x0F];
    }
    String bigHexString = new String(hexChars);
    int maxIndex = Math.max(bigHexString.length(), 0);
    maxIndex = Math.min(maxIndex, maxLength);
    // The cut counts characters, so an odd maxLength splits a byte: {0x12, 0x34} with 3 gives
    // "123". A negative maxLength throws.
    return bigHexString.substring(0, maxIndex);
  }

  public static byte[] swapEndianOrder(byte[] bytes)
  {
    // A new array is returned and the input is not changed.
    byte[] swappedEndianBytes = new byte[bytes.length];
    int reverseIndex = bytes.length - 1;
    for (int forwardIndex = 0; forwardIndex < bytes.length; forwardIndex++) {
      swappedEndianBytes[reverseIndex] = bytes[forwardIndex];
      reverseIndex--;
    }
    return swappedEndianBytes;
  }

  public static String convertByteArrayToAsciiChars(byte[] bytes)
  {
    // The spare slot lets the terminating 0 always fit. It is not part of the returned string.
    byte[] asciiBytes = new byte[bytes.length + 1];
    int j = 0;
    // the first byte is skipped; only printable, non-space bytes are kept
    for (int i = 1; i < bytes.length; i++) {
      // Bytes are signed, so 0x80 to 0xFF compare below ' ' and are dropped, while 0x7F is kept.
      if (bytes[i] > ' ') {
        asciiBytes[j] = bytes[i];
        j++;
      }
    }
    asciiBytes[j] = 0;
    String str = "";
    try {
      str = new String(asciiBytes, 0, j, "US-ASCII");
    }
    catch (UnsupportedEncodingException localUnsupportedEncodingException) {}
    return str;
  }

  public static byte[] intToBytes(int value) {
    byte[] val = new byte[4];
    // Big-endian, the inverse of bytesToInt: 0x01020304 gives {1, 2, 3, 4}.
    val[0] = (byte)((value >> 24) & 0xFF);
    val[1] = (byte)((value >> 16) & 0xFF);
    val[2] = (byte)((value >> 8) & 0xFF);
    val[3] = (byte)((value) & 0xFF);
    return val;
  }

  public static byte[] longToBytes(long value) {
    byte[] val = new byte[8];
    val[0] = (byte)((value >> 56) & 0xFF);
    val[1] = (byte)((value >> 48) & 0xFF);
    val[2] = (byte)((value >> 40) & 0xFF);
    val[3] = (byte)((value >> 32) & 0xFF);
    val[4] = (byte)((value >> 24) & 0xFF);
    val[5] = (byte)((value >> 16) & 0xFF);
    val[6] = (byte)((value >> 8) & 0xFF);
    val[7] = (byte)((value) & 0xFF);
    return val;
  }

  public static byte[] shortToBytes(short value) {
    byte[] val = new byte[2];
    // value is sign-extended before the shift. The mask and cast keep the high byte, so -2 gives
    // {0xFF, 0xFE}.
    val[0] = (byte)((value >> 8) & 0xFF);
    val[1] = (byte)((value) & 0xFF);
    return val;
  }
}
