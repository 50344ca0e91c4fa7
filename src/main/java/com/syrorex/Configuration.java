package com.syrorex;

import java.math.BigDecimal;
import java.util.Properties;
import java.util.Set;

/**
 * Access to key = value settings by Settings constant or raw key string. The update and merge
 * methods also rewrite the backing file.
 */
public interface Configuration {
  public boolean hasKey(String key);
  public String getString(Settings key);
  public String getString(String key);
  public int getInt(Settings key);
  public boolean getBoolean(Settings key);
  public BigDecimal getDecimal(Settings key);
  public String getSoftwareVersion();
  public String getBuildVersion();
  public boolean isWindows();
  public String getConfigFilename();
  public void updateValue(Settings setting, String newValue);
  public void updateValue(String key, String newValue);
  
  /**
   * Applies the key/value settings of a json string to the configuration file.
   * Setting updateWifi will update the wifi parameters.
   * @throws Exception
   */
  public void updateValues(String json, boolean updateWifi) throws Exception;
  
  public Properties getProperties();
  
  /**
   * Returns a Set with all the keys in the configuration file.
   * @return Set of keys or empty set if empty or bad parse.
   */
  public Set<String> getAllKeys();
  
  /**
   * Merges in a file with tag = value settings into the config file.
   **/
  public void mergeFile(String fullPathToFilename);
}
