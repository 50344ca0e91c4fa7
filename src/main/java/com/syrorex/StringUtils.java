package com.syrorex;

/** Utilities for String values. */
public class StringUtils {
  /**
   * Converts a decimal string to an int.
   * @return the value, or 0 when the string is not a number
   */
  public static int toInteger(String value) {
    try {
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }
}
