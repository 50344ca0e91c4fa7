package com.syrorex;

/** A configuration setting: the key it is stored under and the value used when it is absent. */
public interface Settings {
  public String label();
  public String defaultValue();
}
