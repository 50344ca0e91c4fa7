/*
 * Describes a software update as a download folder plus either a zip file name or a list of parts,
 * where each part is a file to install into a folder with a file mode or a file to delete. The
 * record converts to and from JSON: the string constructor reads DownloadFolder, ZipName and a
 * SoftwarePart array, and serialize writes them back. Each part parses and writes its own record.
 * When a part is built from a local file, SoftwarePart.addPart calls getDestinationDatum on the
 * enclosing record to choose its install folder and mode.
 */
package com.syrorex.payloads;

import com.syrorex.FileUtils;
import com.syrorex.Pair;
import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Parts are kept in insertion order and are fetched by index. A zip name and a part list can both
 * be held, but only one of them is ever written out by serialize.
 */
public class UpdateSoftwareRecord {

    public static final String VENDOR_ID = "OpConnect UpdateSoftware";

    public static final String DEFAULT_DOWNLOAD_FOLDER = "/opt/opconnect/download";
    public static final String DEFAULT_ZIP_FILENAME = "opconnect.zip";

    public static final String ZIP_ETC_FOLDER = "etc";
    public static final String ZIP_VAR_FOLDER = "var";
    public static final String ZIP_OPT_FOLDER = "opt";
    public static final String ZIP_LIB_FOLDER = "lib";

    public static final String BASE_PATH = ".";
    /**
     * These three container paths are computed once, when the class initializes, from what
     * FileUtils.getTomcatVersion returns for the given base. The jar and webapps paths add a fixed
     * suffix to that result.
     */
    public static final String DEFAULT_TOMCAT_JAR_FOLDER = FileUtils.getTomcatVersion("/var/lib") + "/lib";
    public static final String DEFAULT_TOMCAT_XML_FOLDER = FileUtils.getTomcatVersion("/etc");
    public static final String DEFAULT_WAR_FOLDER = FileUtils.getTomcatVersion("/var/lib") + "/webapps";
    public static final String DEFAULT_JAR_FOLDER = "/opt/opconnect";
    public static final String DEFAULT_LIB_FOLDER = "/opt/opconnect/lib";
    public static final String DEFAULT_SO_FOLDER = "/opt/opconnect/lib";
    public static final String DEFAULT_MAR_FOLDER = "/opt/opconnect/lib";

    public static final String DEFAULT_PROPERTIES_FOLDER = "/opt/opconnect/cfg";
    public static final String DEFAULT_SH_FOLDER = "/opt/opconnect/cfg";
    public static final String DEFAULT_PY_FOLDER = "/opt/opconnect/ble_link2";

    public static final String DEFAULT_CFG_FOLDER = "/opt/opconnect/cfg";

    public static final String DEFAULT_JKS_FOLDER = "/opt/opconnect/resources";
    public static final String DEFAULT_SQL_FOLDER = "/opt/opconnect/resources";

    public static final String DEFAULT_CONF_FOLDER = "/etc/modules-load.d";
    public static final String DEFAULT_RC_LOCAL_FOLDER = "/etc";
    public static final String DEFAULT_MODULES_FOLDER = "/etc";
    public static final String DEFAULT_PEERS_FOLDER = "/etc/ppp/peers";
    public static final String DEFAULT_RULES_FOLDER = "/etc/udev/rules.d";
    public static final String DEFAULT_START_PPP_FOLDER = "/etc/init.d";
    public static final String DEFAULT_LOGROTATE_FOLDER = "/etc/logrotate.d";
    public static final String DEFAULT_SERVICE_FOLDER = "/lib/systemd/system";
    public static final String DEFAULT_SHUTDOWN_FOLDER = "/lib/systemd/system-shutdown";

    /**
     * File modes are given in decimal: 511, 493, 420, 416 and 288 are octal 0777, 0755, 0644, 0640
     * and 0440, which matches each constant's name.
     */
    public static final int rwxrwxrwx = 511;
    public static final int rwxr_xr_x = 493;
    public static final int rw_r_____ = 416;
    public static final int rw_r__r__ = 420;
    public static final int r__r_____ = 288;

    private String _downloadFolder;
    private String _zipFilename;
    private ArrayList<SoftwarePart> _partsList;

    /**
     * Every constructor calls this first, so all fields are non-null before any parsing or setter
     * runs. An empty zip name means no zip name.
     */
    private void initialize() {

        _downloadFolder = DEFAULT_DOWNLOAD_FOLDER;
        _zipFilename = "";
        _partsList = new ArrayList<SoftwarePart>();
    }

    public UpdateSoftwareRecord( ) {

        initialize();
    }

    public UpdateSoftwareRecord( String downloadFolder, Date now ) {

        initialize();
        setDownloadFolder(downloadFolder);
    }

    public UpdateSoftwareRecord( String downloadFolder, String zipFilename ) {

        initialize();
        setDownloadFolder(downloadFolder);
        setZipFilename(zipFilename);
    }

    /**
     * Rebuilds a record from JSON of the form that serialize produces. Tokens are read until
     * peekAtNextToken returns 0. Unknown names, and known names with the wrong type, are skipped.
     * A repeated scalar name overwrites the earlier value, and a second SoftwarePart array appends
     * more parts.
     */
    public UpdateSoftwareRecord( String serializedObject ) {

        initialize();
        JsonParser parser = new JsonParser(serializedObject);
        int nextTokenId = parser.peekAtNextToken();
        while( nextTokenId != 0 ) {

            JsonToken token = parser.read();
            if( token.isName("DownloadFolder") && token.isStringType() ) {

                setDownloadFolder(token.getStringValue());
            }
            else if( token.isName("ZipName") && token.isStringType() ) {

                setZipFilename(token.getStringValue());

            }else if( token.isName("SoftwarePart") && token.isArrayType() ) {

                // Each record element of the array is passed as raw text to SoftwarePart's string
                // constructor. Elements that are not records are dropped.
                JsonParser.JsonArrayToken arrayToken = (JsonParser.JsonArrayToken) token;
                int nextPartId = arrayToken.peekAtNextToken();
                while( nextPartId != 0 ) {

                    JsonToken partToken = arrayToken.read();
                    if( partToken.isRecordType() ) {

                        addSoftwarePart(new SoftwarePart(partToken.getStringValue()));
                    }

                    nextPartId = arrayToken.peekAtNextToken();
                }
            }

            nextTokenId = parser.peekAtNextToken();
        }
    }

    public String getDownloadFolder() {

        return _downloadFolder;
    }

    /**
     * The name starts empty and setZipFilename trims it, so a name made only of spaces also counts
     * as absent.
     */
    public boolean hasZipFilename() {

        return _zipFilename.isEmpty() == false;
    }

    public String getZipFilename() {

        return _zipFilename;
    }

    public int getNumberOfParts() {

        return _partsList.size();
    }

    /**
     * An index outside 0..size-1 returns null instead of throwing, so callers must check the
     * result.
     */
    public SoftwarePart getSoftwarePart( int index ) {

        SoftwarePart retObject = null;
        if( (index >= 0) && (index < getNumberOfParts() ) ) {

            retObject = _partsList.get(index);
        }

        return retObject;
    }

    // Picks the install folder and file mode from the file name or its extension
    public Pair<String,Integer> getDestinationDatum(String folder, String filename ) {

        // The starting pair of empty folder and mode 0777 is never returned, because every branch
        // below overwrites both values. Exact names are tested first, ignoring case, so a name in
        // this list wins over any extension rule.
        Pair<String,Integer> retObject = new Pair<String,Integer>("",UpdateSoftwareRecord.rwxrwxrwx);
        if( filename.equalsIgnoreCase("onyx") )  {

            // The exact-name files have no extension. The dial-peer and chat files go to the peers
            // folder as 0644, except zqchat, which gets 0755.
            retObject.setFirst("/etc/ppp/peers"); retObject.setSecond(rw_r__r__);

        }else if( filename.equalsIgnoreCase("onyx-chat") ) {

            retObject.setFirst("/etc/ppp/peers"); retObject.setSecond(rw_r__r__);

        }else if( filename.equalsIgnoreCase("soracom") )  {

            retObject.setFirst("/etc/ppp/peers"); retObject.setSecond(rw_r__r__);

        }else if( filename.equalsIgnoreCase("soracom-chat") )  {

            retObject.setFirst("/etc/ppp/peers"); retObject.setSecond(rw_r__r__);

        }else if( filename.equalsIgnoreCase("verizon") )  {

            retObject.setFirst("/etc/ppp/peers"); retObject.setSecond(rw_r__r__);

        }else if( filename.equalsIgnoreCase("verizon-chat") )  {

            retObject.setFirst("/etc/ppp/peers"); retObject.setSecond(rw_r__r__);

        }else if( filename.equalsIgnoreCase("zqdial") )  {

            retObject.setFirst("/etc/ppp/peers"); retObject.setSecond(rw_r__r__);
        }
        else if( filename.equalsIgnoreCase("zqchat") ) {

            retObject.setFirst("/etc/ppp/peers"); retObject.setSecond(rwxr_xr_x);

        }else if( filename.equalsIgnoreCase("modules") ) {

            retObject.setFirst("/etc");  retObject.setSecond(rw_r__r__);

        }else if( filename.equalsIgnoreCase("rsyslog") ) {

            // The rsyslog, tomcat8 and tomcat9 entries all go to the logrotate folder as 0644.
            retObject.setFirst("/etc/logrotate.d"); retObject.setSecond(rw_r__r__);

        }else if( filename.equalsIgnoreCase("start_ppp") ) {

            retObject.setFirst("/etc/init.d"); retObject.setSecond(rwxr_xr_x);

        }else if( filename.equalsIgnoreCase("tomcat8") ) {

            retObject.setFirst("/etc/logrotate.d"); retObject.setSecond(rw_r__r__);

        }else if( filename.equalsIgnoreCase("tomcat9") ) {

            retObject.setFirst("/etc/logrotate.d");  retObject.setSecond(rw_r__r__);
        }
        else {

            String extension;

            // The extension is the text after the last dot, so archive.tar.gz gives gz. A name
            // ending in a dot gives an empty extension, which matches nothing and falls to the
            // final else with 0777.
            int lastIndex = filename.lastIndexOf('.');
            if( lastIndex != -1 ) {

                extension = filename.substring(lastIndex + 1);
                if( extension.equalsIgnoreCase("cfg") ) {

                    retObject.setFirst("/opt/opconnect/cfg"); retObject.setSecond(rw_r__r__);

                }else if (extension.equalsIgnoreCase("class")) {

                    retObject.setFirst("/opt/opconnect/cfg"); retObject.setSecond(UpdateSoftwareRecord.rwxr_xr_x);

                } else if( extension.equalsIgnoreCase("conf") ) {

                    retObject.setFirst("/etc/modules-load.d"); retObject.setSecond(rw_r__r__);

                }else if( extension.equalsIgnoreCase("jar") ) {

                    // A jar is placed according to the folder it was found in. BASE_PATH uses name
                    // prefixes. A folder ending in var maps to the container lib folder, and one
                    // ending in opt splits by prefix. Any other folder goes to the lib folder. For
                    // example, folder "unzip/var" with "x.jar" gives DEFAULT_TOMCAT_JAR_FOLDER.
                    // The endsWith test also matches names like "myvar".
                    if( folder.equalsIgnoreCase(BASE_PATH) ) {

                        // These prefix checks are case-sensitive, unlike the name and extension
                        // tests above, so "4tomcat-a.jar" falls through to the lib folder.
                        if( filename.startsWith("4Tomcat") ) {

                            retObject.setFirst(DEFAULT_TOMCAT_JAR_FOLDER);

                        } else if( filename.startsWith("opconnect") || filename.startsWith("services")) {

                            retObject.setFirst(DEFAULT_JAR_FOLDER);

                        }else {

                            retObject.setFirst(DEFAULT_LIB_FOLDER);
                        }
                    }else if ( folder.endsWith(ZIP_VAR_FOLDER) ) {

                        retObject.setFirst(DEFAULT_TOMCAT_JAR_FOLDER);

                    }else if ( folder.endsWith(ZIP_OPT_FOLDER)) {

                        if( filename.startsWith("opconnect") || filename.startsWith("services")) {

                            retObject.setFirst(DEFAULT_JAR_FOLDER);

                        }else {

                            retObject.setFirst(DEFAULT_LIB_FOLDER);
                        }

                    }else { retObject.setFirst(DEFAULT_LIB_FOLDER); }

                    // Every jar gets mode 0644, whichever folder was chosen above.
                    retObject.setSecond(rw_r__r__);

                }else if( extension.equalsIgnoreCase("jks") ) {

                    retObject.setFirst("/opt/opconnect/resources"); retObject.setSecond(UpdateSoftwareRecord.rwxr_xr_x);

                }else if( extension.equalsIgnoreCase("local") ) {

                    retObject.setFirst("/etc"); retObject.setSecond(UpdateSoftwareRecord.rwxr_xr_x);

                }else if( extension.equalsIgnoreCase("mar")  ) {

                    retObject.setFirst("/opt/opconnect/lib"); retObject.setSecond(rw_r__r__);

                }else if( extension.equalsIgnoreCase("properties") ) {

                    // catalina*.properties files go beside the container XML files as 0640, and
                    // all other properties files go to cfg as 0644.
                    if( filename.startsWith("catalina") ) {

                        retObject.setFirst(DEFAULT_TOMCAT_XML_FOLDER); retObject.setSecond(rw_r_____);

                    }else {

                        retObject.setFirst("/opt/opconnect/cfg"); retObject.setSecond(rw_r__r__);
                    }

                }else if( extension.equalsIgnoreCase("py")) {

                    retObject.setFirst("/opt/opconnect/ble_link2"); retObject.setSecond(UpdateSoftwareRecord.rwxr_xr_x);

                } else if( extension.equalsIgnoreCase("rules") ) {

                    retObject.setFirst("/etc/udev/rules.d"); retObject.setSecond(rw_r__r__);

                }else if( extension.equalsIgnoreCase("service") ) {

                    retObject.setFirst("/lib/systemd/system"); retObject.setSecond(rw_r__r__);

                }else if( extension.equalsIgnoreCase("sh") ) {

                    // Only scripts with this exact, case-sensitive prefix go to the Python folder.
                    // All other scripts go to cfg, and both kinds get 0755.
                    if( filename.startsWith("restartOpConnComm") ) {

                        retObject.setFirst("/opt/opconnect/ble_link2");

                    }else {

                        retObject.setFirst("/opt/opconnect/cfg");
                    }
                    retObject.setSecond(UpdateSoftwareRecord.rwxr_xr_x);

                }else if( extension.equalsIgnoreCase("so") ) {

                    retObject.setFirst("/opt/opconnect/lib"); retObject.setSecond(rw_r__r__);

                }else if( extension.equalsIgnoreCase("sql") ) {

                    retObject.setFirst("/opt/opconnect/resources"); retObject.setSecond(UpdateSoftwareRecord.rwxr_xr_x);

                }else if( extension.equalsIgnoreCase("txt") ) {

                    retObject.setFirst("/opt/opconnect/cfg"); retObject.setSecond(rw_r__r__);

                }else if( extension.equalsIgnoreCase("war") ) {

                    retObject.setFirst(DEFAULT_WAR_FOLDER); retObject.setSecond(rw_r__r__);

                }else if( extension.equalsIgnoreCase("xml") ) {

                    retObject.setFirst(DEFAULT_TOMCAT_XML_FOLDER); retObject.setSecond(rw_r_____);

                }else {

                    // An unknown extension, like a name with no dot at all, lands in the base
                    // install folder with mode 0777.
                    retObject.setFirst("/opt/opconnect"); retObject.setSecond(UpdateSoftwareRecord.rwxrwxrwx);
                }
            }
            else {

                retObject.setFirst("/opt/opconnect"); retObject.setSecond(UpdateSoftwareRecord.rwxrwxrwx);
            }
        }

        return retObject;
    }

    /**
     * The value is trimmed, and a null argument would throw NullPointerException. The JSON path
     * calls this only for string-typed tokens.
     */
    private void setDownloadFolder( String downloadFolder ) {

        _downloadFolder = downloadFolder.trim();
    }

    private void setZipFilename(String zipName) {

        _zipFilename = zipName.trim();
    }

    public void addSoftwarePart(SoftwarePart part) {

        _partsList.add(part);
    }

    /**
     * The part is built from a local file through addPart. If path/filename does not exist, the
     * part keeps its defaults (download folder, empty name, 0777) and is still appended.
     */
    public void addSoftwarePart(String path, String filename, String destinationDir, int permission) {

        SoftwarePart tempPart = new SoftwarePart();
        tempPart.addPart(path, filename, destinationDir, permission);
        addSoftwarePart(tempPart);
    }

    /**
     * A deletion is stored as an ordinary entry in the same list, with DeleteFile set. No check is
     * made that the file exists.
     */
    public void removeSoftwarePart(String destinationDir, String filename) {

        SoftwarePart tempPart = new SoftwarePart();
        tempPart.removePart(destinationDir, filename);
        addSoftwarePart(tempPart);
    }


    /**
     * DownloadFolder is always written, followed by either ZipName or the SoftwarePart array,
     * never both. Parts on a record that has a zip name are left out of the output. With no zip
     * name and no parts, an empty array is written.
     */
    public String serialize() {

        JsonBuilder builder = new JsonBuilder();
        builder.addStringField("DownloadFolder", getDownloadFolder());
        if( hasZipFilename() ) {

            builder.addStringField("ZipName", getZipFilename());

        }else {

            builder.startArray("SoftwarePart");
            Iterator<SoftwarePart> iterator = _partsList.iterator();
            while ( iterator.hasNext() ) {

                SoftwarePart part = iterator.next();
                builder.addRecordField(part.serialize());
            }
            builder.closeArray();
        }

        return builder.serialize();
    }

    /**
     * This is a non-static inner class, so every part is tied to one record and can call that
     * record's getDestinationDatum. A part either installs a file with a mode or, when _deleteFile
     * is true, names a file to delete.
     */
    public class SoftwarePart {

        private String _destinationFolder;
        private String _filename;
        private int _permissions;
        private boolean _deleteFile;

        public SoftwarePart() {

            initialize();
        }

        private void initialize() {

            // A new part defaults to DEFAULT_DOWNLOAD_FOLDER, an empty file name, mode 0777 and no
            // deletion.
            _destinationFolder = DEFAULT_DOWNLOAD_FOLDER;
            _filename = "";
            _permissions = UpdateSoftwareRecord.rwxrwxrwx;
            _deleteFile = false;
        }

        /**
         * Mirrors serialize below: any field missing from the JSON keeps its default from
         * initialize. A delete entry, which carries no Permission, therefore keeps mode 0777.
         */
        public SoftwarePart( String serializedPart ) {

            initialize();
            JsonParser parser = new JsonParser(serializedPart);
            int nextTokenId = parser.peekAtNextToken();
            while( nextTokenId != 0 ) {

                JsonToken token = parser.read();
                if( token.isName("DestinationFolder") && token.isStringType() ) {

                    setDestinationFolder(token.getStringValue());
                }
                else if( token.isName("Filename") && token.isStringType() ) {

                    setFilename(token.getStringValue());
                }
                else if( token.isName("Permission") && token.isNumericType() ) {

                    setPermissions(token.getIntegerValue());
                }
                else if( token.isName("DeleteFile") && token.isBooleanType() ) {

                    setRemoveFile(token.getBooleanValue());
                }

                nextTokenId = parser.peekAtNextToken();
            }
        }

        public String getDestinationFolder() {

            return _destinationFolder;
        }

        public String getFilename() {

            return _filename;
        }

        public int getFinalPermissions() {

            return _permissions;
        }

        public boolean removeFile() {

            return _deleteFile;
        }

        private void setDestinationFolder( String destDir ) {

            _destinationFolder = destDir.trim();
        }

        private void setFilename( String filename ) {

            _filename = filename.trim();
        }

        private void setPermissions( int permissions ) {

            _permissions = permissions;
        }

        private void setRemoveFile( boolean removeFile ) {

            _deleteFile = removeFile;
        }

        /**
         * The part takes the file name and asks the record for a folder and mode only when
         * path/filename exists on disk. Otherwise nothing changes and the method returns false.
         * The path is passed as the folder argument, which decides where jars go.
         */
        public boolean addPart(String path, String filename) {

            boolean retValue = false;
            File file = new File(path, filename);
            if (file.exists()) {

                setFilename(filename);

                Pair<String, Integer> pairValues = UpdateSoftwareRecord.this.getDestinationDatum(path, filename);
                setDestinationFolder(pairValues.getFirst());
                setPermissions(pairValues.getSecond());

                retValue = true;
            }

            return retValue;
        }

        /**
         * Searches the current directory, so the path equals BASE_PATH and jars follow its prefix
         * rules.
         */
        public boolean addPart( String filename ) { return addPart(".", filename); }

        /**
         * The lookup runs first only to require that the file exists. On success, the caller's
         * folder and mode replace the looked-up ones. On a missing file, nothing is set.
         */
        public boolean addPart( String path, String filename, String destinationDir, int permission ) {

            boolean status = addPart(path, filename);
            if (status) {

                setDestinationFolder(destinationDir);
                setFilename(filename);
                setPermissions(permission);
            }

            return status;
        }

        public void removePart( String destinationDir, String filename ) {

            setDestinationFolder(destinationDir);
            setFilename(filename);
            setRemoveFile(true);
        }

        /**
         * DeleteFile is written only when true, and Permission only when the part is not a
         * deletion, so the string constructor restores each kind from exactly the fields it needs.
         */
        public String serialize() {

            JsonBuilder builder = new JsonBuilder();
            builder.addStringField("DestinationFolder", getDestinationFolder());
            builder.addStringField("Filename", getFilename());
            if( removeFile() == true ) {

                builder.addBooleanField("DeleteFile", removeFile());

            }else {

                builder.addIntegerField("Permission", getFinalPermissions());
            }
            return builder.serialize();
        }
    }
}
