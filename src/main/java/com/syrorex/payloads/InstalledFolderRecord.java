/*
 * Groups InstalledFileRecord entries under a folder name and serializes them as one JSON object
 * holding the folder and a FileList array. Files are added one at a time through addFileRecord,
 * and each one is read and checksummed as it is added.
 */
package com.syrorex.payloads;

import com.syrorex.json.JsonBuilder;

import java.io.File;
import java.util.ArrayList;

// Installed folder record data types
// includes a List of InstalledFileRecord
public class InstalledFolderRecord {

    //variables
    private String _folder;
    private ArrayList<InstalledFileRecord> _fileList;

    /**
     * Builds a fresh list of copied records, so later additions to either folder record do not
     * show in the other.
     */
    public InstalledFolderRecord(InstalledFolderRecord installedFolderRecord) {
        _folder = installedFolderRecord.getFolder();
        _fileList = new ArrayList<InstalledFileRecord>();
        for (InstalledFileRecord installedFileRecord : installedFolderRecord.getFileList()) {
            InstalledFileRecord newRecord = new InstalledFileRecord(installedFileRecord);
            _fileList.add(newRecord);
        }
    }

    public InstalledFolderRecord(String folder) {
        _folder = folder;
        _fileList = new ArrayList<InstalledFileRecord>();
    }

    /**
     * Files are kept in the order they are added, and that order becomes the array order in
     * serialize.
     */
    public void addFileRecord(File file) {
        InstalledFileRecord installedFileRecord = new InstalledFileRecord(file);
        _fileList.add(installedFileRecord);
    }

    //accessor methods
    public String getFolder() { return _folder; }

    private ArrayList<InstalledFileRecord> getFileList() { return _fileList; }

    public String serialize() {
        JsonBuilder builder = new JsonBuilder();
        builder.addStringField("Folder", getFolder());

        // Joins the JSON of each file with commas, so two files give "{...},{...}"; an empty list
        // passes an empty string to addArrayField.
        String fileListStr = "";
        for (InstalledFileRecord installedFileRecord : _fileList) {
            if (!fileListStr.isEmpty()) {
                fileListStr += ",";
            }
            fileListStr += installedFileRecord.serialize();
        }
        builder.addArrayField("FileList", fileListStr);

        return builder.serialize();
    }
}
