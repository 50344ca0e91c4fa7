package com.syrorex;

import com.idealista.fpe.config.Alphabet;

/** The printable ASCII characters of a keyboard (space through '~'), the alphabet of LengthPreservingEncryption. */
public class KeyboardAlphabet implements Alphabet {
  private static final char[] KEYBOARD_CHARS = createCharacters();

  private static char[] createCharacters() {
    char[] chars = new char['~' - ' ' + 1];
    for (int i = 0; i < chars.length; i++) {
      chars[i] = (char) (' ' + i);
    }
    return chars;
  }

  @Override
  public char[] availableCharacters() {
    return KEYBOARD_CHARS;
  }

  @Override
  public Integer radix() {
    return KEYBOARD_CHARS.length;
  }
}
