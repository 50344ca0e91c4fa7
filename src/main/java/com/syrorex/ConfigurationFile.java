/*
 * Keeps a key = value configuration file both as an in-memory Properties table, loaded once by the
 * constructor, and as text on disk that several methods rewrite. The getters read only the
 * in-memory table and fall back to each Settings default when a key is missing or unparsable.
 * updateValue changes one key in memory and on disk, while updateValues (from a JSON string) and
 * mergeFile (from another file) rewrite only the disk file, so their changes reach the getters
 * only through a new instance. Every rewrite builds a temp file beside the config and then copies
 * it over the original; the three mutators are synchronized on the instance.
 */
package com.syrorex;

import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public final class ConfigurationFile implements Configuration {
  /**
   * Path of the config file; temp files are named by appending ".tmp" or ".2.tmp" to it.
   */
  private String _configFile;
  /**
   * In-memory copy loaded at construction; updateValue is the only method here that changes it
   * afterwards.
   */
  private Properties _properties;
  /**
   * Written once above keys that the update methods append; they detect an existing header by its
   * leading text "# Appended values ", so that prefix must stay.
   */
  private final String APPEND_HEADER = "# Appended values from Services Configuration.java updateValue() method:";
  public static final String OP_CS_TIMEZONE = "op.cs.timeZone";
  public static final String OP_ENERGY_BREAKER = "op.energy.breaker";
  
  /**
   * updateValues can replace the values of these wifi keys in the file with one of the marker
   * strings below instead of the received values.
   */
  public static final String OP_COMM_WIFI_CLIENT_PASSCODE = "op.comm.wifi.client.passcode";
  public static final String OP_COMM_WIFI_CLIENT_SSID  = "op.comm.wifi.client.ssid";
  public static final String OP_COMM_WIFI_PASSCODE = "op.comm.wifi.passcode";
  public static final String OP_COMM_WIFI_SSID = "op.comm.wifi.ssid";
  public static final String OP_COMM_INTERNETACCESS = "op.comm.internetAccess";
  public static final String OP_CS_RECEIVECONFIGFROMBACKEND = "op.cs.receiveConfigFromBackEnd";
  public static final String OP_CS_RECEIVEDCONFIGFROMBACKEND = "op.cs.receivedConfigFromBackEnd";
  /**
   * Markers written by updateWifiParameter: this one when the JSON gave no value, the two below
   * when it did.
   */
  public static final String NOT_PRESENT_IMG3 = "not_present_in_this_image3+_configuration";
  public static final String SEE_BBWL18XX_IMG3 = "see_/etc/default/bb-wl18xx";
  public static final String SEE_WIFICLIENTCONFIG_IMG3 = "see_/var/lib/connman/wificlient.config";
  
  /**
   * A missing or unreadable file is ignored and leaves the table empty or partly loaded, so the
   * getters then return defaults; the stream is closed in finally whether or not load succeeded.
   */
  public ConfigurationFile(String configFile) {
    _configFile = configFile;
    _properties = new Properties();
    FileInputStream file = null;
    try {
      file = new FileInputStream(_configFile);
      _properties.load(file);
    } catch (FileNotFoundException e1) {
     
    } catch (IOException e1) {
    
    } finally {
      try {
        if (file != null) file.close();
      } catch (IOException e) {
      
      }
    }
  }
  
  @Override
  public boolean hasKey(String key) {
    // Checks only the in-memory table, so keys written to disk by updateValues or mergeFile are
    // not seen here.
    return _properties.containsKey(key);
  }
  
  @Override
  public String getString(Settings key) {
    // A present value is trimmed; an absent one yields the Settings default as it stands.
    String value = _properties.getProperty(key.label());
    return value==null ? key.defaultValue() : value.trim();
  }
  
  @Override
  public String getString(String key) {
    // Unlike the Settings overload there is no default, so a missing key returns null.
    String value = _properties.getProperty(key);
    return value==null ? null : value.trim();
  }
  
  @Override
  public int getInt(Settings key) {
    try {
      // Example: a stored "  42 " is trimmed to "42" and parsed, while "4x" falls back to parsing
      // the default.
      return Integer.parseInt(getString(key));
    } catch(NumberFormatException nfe) {
      return Integer.parseInt(key.defaultValue());
    }
  }
  
  @Override
  public boolean getBoolean(Settings key) {
    try {
      // parseBoolean does not throw: any value other than "true" in any case, including null,
      // gives false.
      return Boolean.parseBoolean(getString(key));
    } catch (Exception e) {
      return Boolean.parseBoolean(key.defaultValue());
    }
  }

  @Override
  public BigDecimal getDecimal(Settings key) {
    // DecimalFormat uses the default locale's separators, and with setParseBigDecimal(true) parse
    // returns a BigDecimal; it reads the longest leading number, so "1.5kW" gives 1.5 where '.' is
    // the decimal separator, while text with no leading number throws and falls back to the
    // default, then to zero.
    DecimalFormat format = new DecimalFormat();
    format.setParseBigDecimal(true);
    try {
      return (BigDecimal) format.parse(getString(key));
    } catch (Exception e) {
      try {
        return (BigDecimal) format.parse(key.defaultValue());
      } catch (ParseException e1) {
        return BigDecimal.ZERO;
      }
    }
  }

  @Override
  public String getBuildVersion() {
    // Reads the Implementation-Version manifest entry of this class's package and returns
    // "Unversioned" when there is none.
    return ( ConfigurationFile.class.getPackage() != null && ConfigurationFile.class.getPackage().getImplementationVersion() != null ) ? 
        ConfigurationFile.class.getPackage().getImplementationVersion() : "Unversioned";
  }

  @Override
  public String getSoftwareVersion() {
    // Same lookup as getBuildVersion, but for the Implementation-Title entry.
    return ( ConfigurationFile.class.getPackage() != null && ConfigurationFile.class.getPackage().getImplementationTitle() != null ) ?
        ConfigurationFile.class.getPackage().getImplementationTitle() : "Unversioned";
  }
  
  @Override
  public boolean isWindows() {
    // Case-insensitive substring match on the JVM's os.name property.
    return (System.getProperty("os.name")).toLowerCase().contains("windows");
  }
  
  @Override
  public String getConfigFilename() { return _configFile; }

  @Override
  public Properties getProperties() { return _properties; }
  
  @Override
  public void updateValue(Settings setting, String newValue) {
    updateValue(setting.label(), newValue);
  }
  
  @Override
  public synchronized void updateValue(String key, String newValue) {
    try {
      
      // Key and value are trimmed before storing so that file lines and the in-memory table agree.
      key = key.trim();
      newValue =  newValue.trim();

      String oldValue = _properties.getProperty(key);
      if (oldValue != null) {
        oldValue = oldValue.trim();
      }
      // The in-memory table changes first; if the file rewrite below throws, the catch swallows it
      // and memory and disk then differ.
      _properties.setProperty(key, newValue);

      
      // New content goes to a sibling temp file and is copied over the config only after every
      // line has been written.
      File tempFile = new File(_configFile + ".tmp");
      PrintWriter printWriter = new PrintWriter(new FileWriter(tempFile));

      boolean keyFound = false;
      boolean appendHeaderExists = false;

      File currentConfigFile = new File(_configFile);
      if (currentConfigFile.exists() == true) {

        BufferedReader buffReader = new BufferedReader(new FileReader(_configFile));
        String line = null;

        while ((line = buffReader.readLine()) != null) 
        {
          // Lines are written back trimmed, so indentation in the file is lost on every update.
          line = line.trim();
          
          boolean lineIsComment = line.startsWith("#") ? true : false;

          // The time zone key keeps old settings as comments: a line with the key and the old
          // value is commented out, and a line with the key and the new value, commented or not,
          // becomes the active "key = value" line.
          if (key.equalsIgnoreCase(OP_CS_TIMEZONE)) {
            if (line.contains(key) && line.contains("=") && line.contains(oldValue)) {
              line = "#" + key + " = " + oldValue;
            } else if (line.contains(key) && line.contains("=") && line.contains(newValue)) {
              line = key + " = " + newValue;
              keyFound = true;
            }
            
          } else if (lineIsComment == false && lineContainsExactKey(line, key) && line.contains("=") && line.contains(oldValue)) 
          {
            // if comment, don't do these actions...
            line = key + " = " + newValue;
            // Other keys match only an uncommented line whose key equals the given one exactly and
            // whose text contains the old value; that line is rewritten in normalized "key =
            // value" form.
            keyFound = true;
          }
          else if (line.startsWith("# Appended values ")) {
            // Recorded so that a missing key is appended without writing a second header.
            appendHeaderExists = true;
          } else {
            // pass through
          }

          printWriter.println(line);
        }
        buffReader.close();
      }

      // Example: the first key absent from the file gets a blank line, the header and "key =
      // value" at the end; once the header exists, later absent keys are added at the end with
      // nothing before them.
      if (keyFound == false) {
        // Since the key is not found, add it.
        if (appendHeaderExists == false) {
          printWriter.println();
          printWriter.println(APPEND_HEADER);
        }
        printWriter.println(key + " = " + newValue);
      }

      // Closing flushes the writer, which must happen before the copy or buffered lines could be
      // missing from the config.
      printWriter.close();

      // Copy the temp file over the regular file.
      org.apache.commons.io.FileUtils.copyFile(tempFile, currentConfigFile);
      // Delete the temp file.
      org.apache.commons.io.FileUtils.deleteQuietly(tempFile);

    } catch (Exception e) {
      // can't do anything
    }
  }
  
  
  
  @Override
  public synchronized void updateValues(String json, boolean updateWifi) throws Exception {
    // Works on the whole file as a list of lines: each JSON pair edits that list in place and the
    // file is written once at the end, so a failure while reading the file or parsing the JSON
    // propagates and leaves the file unchanged.
    List<String> allInputFileLines = new ArrayList<String>();

    BufferedReader buffReader = new BufferedReader(new FileReader(_configFile));
    String line = null;

    while ((line = buffReader.readLine()) != null) 
    {
      allInputFileLines.add(line);
    }
    buffReader.close();

    JsonParser parser = new JsonParser(json);
    // Tokens are read while peekAtNextToken reports a nonzero value, and each token supplies one
    // name and value pair.
    int identifier = parser.peekAtNextToken();
    
    // Stays 0 if the JSON has no breaker count, and an unparsable count keeps the previous number;
    // it decides which numbered breaker lines survive at the end.
    int largestBreakerNum = 0;
    // These hold the last value seen for each key, used for the flags and wifi markers written
    // after the loop.
    String wifiSsidB = "";
    String wifiPasscodeB = "";
    String wifiClientSsid = "";
    String wifiClientPassword = "";
    String useInternetAccess = "";
    while (identifier != 0) 
    {
      JsonToken nextToken = parser.read();
      String key = nextToken.getTokenName();
      String value = nextToken.getTokenValue();
      
      if (key.equalsIgnoreCase(OP_ENERGY_BREAKER)) {
        try {
          largestBreakerNum = Integer.parseInt(value);
        } catch (Exception e) {
          // do nothing               
        }
      }
      
      if(key.equals(OP_COMM_WIFI_SSID) == true){
        wifiSsidB = value;
      }
      if(key.equals(OP_COMM_WIFI_PASSCODE) == true){
        wifiPasscodeB = value;
      } 
      if(key.equals(OP_COMM_WIFI_CLIENT_SSID) == true){
        wifiClientSsid = value;
      } 
      if(key.equals(OP_COMM_WIFI_CLIENT_PASSCODE) == true ){
        wifiClientPassword = value;
      } 
      if(key.equals(OP_COMM_INTERNETACCESS) == true){
        useInternetAccess = value;
      }
      
      // Every nonblank key, the wifi keys included, is written into the line list here; markers
      // written after the loop may overwrite the wifi ones.
      if (key.trim().isEmpty() == false) {
        if (key.equalsIgnoreCase(OP_CS_TIMEZONE)) {
          updateListTimeZone(allInputFileLines, key, value);
        } else {
          updateList(allInputFileLines, key, value);
        }
      }
      identifier = parser.peekAtNextToken();
    }


    // Example: internetAccess "ble" in any case also sets receiveConfigFromBackEnd to false, while
    // receivedConfigFromBackEnd is set to true on every call.
    if ( useInternetAccess.equalsIgnoreCase("BLE")){
      updateList(allInputFileLines, OP_CS_RECEIVECONFIGFROMBACKEND , "false");
    }
    updateList(allInputFileLines, OP_CS_RECEIVEDCONFIGFROMBACKEND , "true");
    
    // With updateWifi set, the stored wifi values become markers; without it they keep whatever
    // the JSON gave.
    if (updateWifi) {    
      updateWifiParameter(allInputFileLines, OP_COMM_WIFI_SSID, wifiSsidB, SEE_BBWL18XX_IMG3);
      updateWifiParameter(allInputFileLines, OP_COMM_WIFI_PASSCODE, wifiPasscodeB, SEE_BBWL18XX_IMG3);
      updateWifiParameter(allInputFileLines, OP_COMM_WIFI_CLIENT_SSID, wifiClientSsid, SEE_WIFICLIENTCONFIG_IMG3);
      updateWifiParameter(allInputFileLines, OP_COMM_WIFI_CLIENT_PASSCODE, wifiClientPassword, SEE_WIFICLIENTCONFIG_IMG3);
    }
    
    // Pruning runs after all edits, so breaker lines that the loop just wrote are pruned as well.
    List<String> outputLines = deleteUnneededBreakers(allInputFileLines, largestBreakerNum);
    
    // Uses a different temp name from the ".tmp" one that updateValue and mergeFile use.
    File tempFile = new File(_configFile + ".2.tmp");
    PrintWriter printWriter = new PrintWriter(new FileWriter(tempFile));
    
    for (String outLine : outputLines) {
      printWriter.println(outLine);
    }
    printWriter.close();

    // Copy the temp file over the regular file.
    org.apache.commons.io.FileUtils.copyFile(tempFile, new File(_configFile));
    // Delete the temp file.
    org.apache.commons.io.FileUtils.deleteQuietly(tempFile);
  }

  /**
   * Writes a marker for a wifi parameter into the config lines:
   * NOT_PRESENT_IMG3 if the json value was empty, otherwise tagForNoData.
   * @param allInputFileLines - array of lines of config file
   * @param setWithWifiValue - which configuration field are we checking
   * @param newValue         - value received in the json
   * @param tagForNoData     - marker written when a value was received
   */
  private void updateWifiParameter(List<String> allInputFileLines, String setWithWifiValue, String newValue, String tagForNoData) throws Exception {
    // Example: an empty client SSID writes NOT_PRESENT_IMG3 as its value, while a received one
    // writes SEE_WIFICLIENTCONFIG_IMG3.
    if (newValue.isEmpty()){
      updateList(allInputFileLines, setWithWifiValue , NOT_PRESENT_IMG3);  
    }else {
      updateList(allInputFileLines, setWithWifiValue , tagForNoData);      
    }
  }

  /**
   * Any breaker parameters that exceed the largest breaker number posted on the input json file shall be deleted.
   * 
   * @param allInputFileLines - array of lines of config file
   * @param largestBreakerNum - largest breaker number from the json
   * @return all the lines of the configuration file that should appear on the new file
   */
  private List<String> deleteUnneededBreakers(List<String> allInputFileLines, int largestBreakerNum) {
    List<String> outputLines = new ArrayList<String>() ;

    for (String line : allInputFileLines) 
    {
      if (goodLine(line, largestBreakerNum))
      {
        outputLines.add(line);
      }
    }

    
    return outputLines;

  }


  /**
   * Indicates whether a line in the input file should appear on the output file
   * @param line
   * @param largesttBreakerNum
   * @return true if keep the line
   */
  private boolean goodLine(String line, int largesttBreakerNum) {
    boolean good = true;
    // Lines that do not mention the breaker prefix are kept.
    if (line.contains(OP_ENERGY_BREAKER) == false){
      good = true;
    }else {// this line makes reference to OP_ENERGY_BREAKER
      for (int breakerNum = largesttBreakerNum+1; breakerNum <= 100; breakerNum++) 
      {
        if (line.contains(OP_ENERGY_BREAKER + breakerNum) == true){ 
          return false;
        }
      }
    }
    
    return good;
  }

  /**
   * Checks if a line begins with a 'key'. Leading comment tags are ignored.
   * if there are multiple instances of a key in the line, only the first one is used.
   * @param line - any line of the file
   * @param searchTag - any search tag string
   * @return true if line starts with searchTag
   */
  private boolean lineContainsExactKey(String line, String searchTag)
  {
    // Matching is case-insensitive and counts commented-out keys, so "# op.cs.timeZone = UTC"
    // matches op.cs.timeZone.
    line = line.trim();
    searchTag = searchTag.trim();
    
    if (line.isEmpty())      { return false;  } // no key, no line, no value
    if (searchTag.isEmpty()) { return false;  }
    if (line.equalsIgnoreCase("=") == true) { return false; }
    
    String leadingSegment = line;
    int equalIndex = line.indexOf('=');
    
    // If there is no '=' or it sits at index 0, the whole line is taken as the key part, so a line
    // without '=' matches only when the entire line equals the tag.
    if (equalIndex > 0){// clip off trailing segment
      leadingSegment = line.substring(0, equalIndex);
      leadingSegment = leadingSegment.trim();
    }
    // ignore any leading comment marks
    while(leadingSegment.startsWith("#")){
      // Strips any number of '#' marks, so "## key" becomes "key".
      leadingSegment = leadingSegment.substring(1);
      leadingSegment = leadingSegment.trim();
    }


    leadingSegment = leadingSegment.trim();
    if (leadingSegment.equalsIgnoreCase(searchTag)){
      return true;
    }
    return false;
  }

  /**
   * Checks if a line ends with a 'value'. 
   * if there are multiple instances of a key in the line, only the last one is used.
   * @param line - any line of the file
   * @param searchTag - any search tag string
   * @return true if lines trailing characters matches value 
   */
  private boolean lineContainsExactValue(String line, String searchTag)
  {
    line = line.trim();
    searchTag = searchTag.trim();
    if (line.isEmpty())      { return false;  } // no key, no line, no value
    
    
    if (line.equalsIgnoreCase("=") == true) { return false; }
    
    String trailingSegment = line;
    int equalIndex = line.indexOf('=');
    if (equalIndex > 0){// clip off leading segment
      // Example: "tz = a = b" splits at the first '=', leaving "a = b" to compare; with no '=' the
      // whole line is compared.
      trailingSegment = line.substring(equalIndex + 1);
    }
    


    trailingSegment = trailingSegment.trim();
    if (trailingSegment.equalsIgnoreCase(searchTag))
    {
      return true;
    }
    return false;
  }
  
  /**
   * The first line, commented or not, holding the key and exactly the new value becomes the active
   * "key = value" line, and every uncommented line holding the key with another value is commented
   * out. Example: "op.cs.timeZone = UTC" and "#op.cs.timeZone = EST" with new value EST become
   * "#op.cs.timeZone = UTC" and "op.cs.timeZone = EST".
   */
  private void updateListTimeZone(List<String> allInputFileLines, String key, String newValue) throws Exception
  {
    boolean appendHeaderExists = false;
    boolean keyFound = false;

    for (int i =0; i < allInputFileLines.size(); i++)
    {
      String line = allInputFileLines.get(i);

      if (  lineContainsExactKey(line, key) == true &&
            line.contains("="  ) == true &&
            lineContainsExactValue(line, newValue) == true &&
            keyFound == false)
      {   
        line = key + " = " + newValue;
        keyFound = true;
        allInputFileLines.set(i, line);
      }
      else if (  lineContainsExactKey(line, key) == true &&
                 line.contains("="  ) == true &&
                 lineContainsExactValue(line, newValue) == false &&
                 line.startsWith("#") == false){
        
          allInputFileLines.set(i, "#" + line); 

      }else if (line.startsWith("# Appended values ")){
        appendHeaderExists = true;
      }
      else
      {
        // pass through
      }

      
    }
    // With no line matching the new value it is appended at the end, after any earlier values were
    // commented out above.
    if (keyFound == false)
    {
        // Since the key is not found, add it.
        if (appendHeaderExists == false)
      {
        allInputFileLines.add("");
        allInputFileLines.add(APPEND_HEADER);
      }
         
       allInputFileLines.add(key + " = " + newValue);

    }
  }

  /**
   * The first line holding the key, even a commented one, becomes the active "key = value", and
   * later uncommented lines with that key are commented out, leaving one active line. Example: "#a
   * = 1", "a = 2" with value 3 become "a = 3", "#a = 2".
   */
  private void updateList(List<String> allInputFileLines, String key, String newValue) throws Exception
  {
    boolean appendHeaderExists = false;
    boolean keyFound = false;

    for (int i =0; i < allInputFileLines.size(); i++)
    {
      String line = allInputFileLines.get(i);
      
      if (  lineContainsExactKey(line, key) == true && keyFound == false)
      {   
        line = key + " = " + newValue;
        keyFound = true;
        allInputFileLines.set(i, line);
      }
      else if (  lineContainsExactKey(line, key) == true &&
                 line.startsWith("#") == false &&
                 keyFound == true){
        
          allInputFileLines.set(i, "#" + line); 

      }else if (line.startsWith("# Appended values ")){
        // Lets the append step below skip writing a second header.
        appendHeaderExists = true;
      }
      else
      {
        // pass through
      }

      
    }
    if (keyFound == false)
    {
        // Since the key is not found, add it.
        if (appendHeaderExists == false)
      {
        allInputFileLines.add("");
        allInputFileLines.add(APPEND_HEADER);
      }
         
       allInputFileLines.add(key + " = " + newValue);

    }
  }
  
  public Set<String> getAllKeys() {
    // Reflects only the in-memory table, so keys written to disk by updateValues or mergeFile show
    // up only in a new instance.
    return _properties.stringPropertyNames();
  }
  
  public synchronized void mergeFile(String additionalConfigFile) {
    // Both files are parsed into entries, each holding a key, its value and the comment or blank
    // lines just above it.
    ArrayList<ConfigEntry> entries = readFile(_configFile);
    ArrayList<ConfigEntry> additionalEntries = readFile(additionalConfigFile);
    
    // Time to merge
    for (ConfigEntry newEntry : additionalEntries) {
      boolean found = false;
      for (int i = 0; !found && i<entries.size(); i++) {
        // Keys match case-insensitively; the first match takes the new value and, if the new entry
        // has any, its text lines, while unmatched entries are appended in the order read.
        if (entries.get(i).getKey().equalsIgnoreCase(newEntry.getKey())) {
          entries.get(i).merge(newEntry);
          found = true;
        }
      } // Loop looking for existing entry
      if (!found) {
        entries.add(newEntry);
      }
    } // Loop to add entries in
    
    // Write out new file
    try {
      // Each entry writes its text lines and then "key = value", so the file is rebuilt in
      // normalized form rather than copied line by line.
      File tempFile = new File(_configFile + ".tmp");
      PrintWriter printWriter = new PrintWriter(new FileWriter(tempFile));
  
      for (ConfigEntry entry : entries) {
        entry.writeToFile(printWriter);
      }
    
      printWriter.close();
  
      // Copy the temp file over the regular file.
      org.apache.commons.io.FileUtils.copyFile(tempFile, new File(_configFile));
      // Delete the temp file.
      org.apache.commons.io.FileUtils.deleteQuietly(tempFile);
    } catch (Exception e) { // Don't care, can't save
    }
  }
  
  private ArrayList<ConfigEntry> readFile(String filename) {
    ArrayList<ConfigEntry> entries = new ArrayList<ConfigEntry>();
    ConfigEntry currentEntry = null;
    entries.clear();
    try {
      String content = org.apache.commons.io.FileUtils.readFileToString(new File(filename), StandardCharsets.UTF_8);
      if (content == null) return entries;

      // Splits on both LF and CRLF line endings.
      String lines[] = content.split("\\r?\\n");
      // clean is true when the previous line closed an entry; otherwise an entry holding text
      // lines is waiting for its key line. Example: "# note", "", "a=1" give one entry with text
      // lines "# note" and "", key a and value 1.
      boolean clean = true;
      for (int i= 0; i< lines.length; i++) {
        if (clean) {
          if (lines[i].isEmpty() || lines[i].startsWith("#")) {
            currentEntry = new ConfigEntry(lines[i]);
            clean = false;
          } else {
            if (lines[i].contains("=")) {
              // The split limit of 2 keeps any further '=' inside the value.
              String key[] = lines[i].split("=", 2);
              currentEntry = new ConfigEntry(key[0], key[1]);
              entries.add(currentEntry);
              clean = true;
            } else {
              // A non-comment line without '=' starts a pending entry whose first text line is
              // empty.
              currentEntry = new ConfigEntry("");
              clean = false;
            }
          }
        } else {
          if (lines[i].contains("=")) {
            String key[] = lines[i].split("=", 2);
            currentEntry.addKeyValue(key[0], key[1]);
            entries.add(currentEntry);
            clean = true;
          } else {
            currentEntry.addTextLine(lines[i]);
            clean = false;
          }
        }
      }
    } catch (Exception e) { // can't do anything
    }
    
    return entries;
  }
  
  private class ConfigEntry {
    /**
     * Comment and blank lines that precede the key line; only the first _numLines slots are used,
     * and the array doubles when full.
     */
    private String _textLines[];
    private int _numLines=0;
    private String _key;
    private String _value;
    
    ConfigEntry(String initialText) {
      this._textLines = new String[10];
      setKey("");
      setValue("");
      addTextLine(initialText);
    }
    
    ConfigEntry(String key, String value) {
      // A key line with no text before it starts with no text lines and a one-slot array that
      // grows on demand.
      this._textLines = new String[1];
      setKey(key);
      setValue(value);
    }
    
    protected void addTextLine(String text) {
      text = text.trim();
      if (_numLines >= _textLines.length) {
        _textLines = Arrays.copyOf(_textLines, _textLines.length * 2);
      }
      _textLines[_numLines]=text;
      ++_numLines;
    }
    
    protected void addKeyValue(String key, String value) {
      setKey(key);
      setValue(value);
    }
    
    protected String getKey() {
      return this._key;
    }
    
    protected String getValue() {
      return this._value;
    }
    
    protected void setKey(String key) {
      _key = key.trim();
    }
    
    protected void setValue(String value) {
      _value = value.trim();
    }
    
    protected void merge(ConfigEntry newVersion) {
      // Only an entry with the same key, compared case-insensitively, is merged; the key keeps its
      // existing spelling and only the value is replaced.
      if ( (newVersion != null) && (getKey().equalsIgnoreCase(newVersion.getKey()) )) {
        // New text lines replace the old ones, with a blank line inserted first when the first is
        // a comment; an entry with no text lines leaves the old ones in place.
        if (newVersion._numLines > 0) {
          _numLines = 0;
          for (int i=0; i<newVersion._numLines; i++) {
            if ((i==0) && newVersion._textLines[i].startsWith("#")) {
              addTextLine("");
            }
            addTextLine(newVersion._textLines[i]);
          }
        }
        setValue(newVersion.getValue());
      }
    }
    
    protected void writeToFile(PrintWriter printWriter) {
      for (int i=0; i<_numLines; i++) {
        printWriter.println(_textLines[i]);
      }
      // Written with spaces around '=', which readFile trims off on the next read.
      printWriter.println(_key + " = " + _value);
    }
  }
}
