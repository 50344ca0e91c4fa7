/*
 * Describes one file on disk by name, byte length and CRC32 checksum, all computed once when the
 * record is built from a File, and serializes those three values as JSON. The copy constructor
 * takes the values from another record without touching the disk.
 */
package com.syrorex.payloads;

import com.syrorex.FileUtils;
import com.syrorex.json.JsonBuilder;

import java.io.File;
import java.util.zip.CRC32;

// Installed file record data type
public class InstalledFileRecord {

    //variables
    private String _filename;
    private int _sizeInBytes;
    private long _crc;

    // construct by File object
    public InstalledFileRecord(File file) {
        // The file is read again from its parent folder joined to its name with "/", and the
        // checksum covers the whole byte array that FileUtils returns.
        String folderPath = file.getParent();
        _filename = file.getName();
        // File.length returns a long; this cast narrows it to int.
        _sizeInBytes = (int) file.length();
        CRC32 calculator = new CRC32();
        byte[] fileBytes = FileUtils.readBytesFromFile(folderPath + "/" + getFilename());
        calculator.update(fileBytes);
        _crc = calculator.getValue();
    }

    // construct by other InstalledFileRecord object
    public InstalledFileRecord(InstalledFileRecord installedFileRecord) {
        _filename = installedFileRecord.getFilename();
        _sizeInBytes = installedFileRecord.getSizeInBytes();
        _crc = installedFileRecord.getCrc();
    }

    //accessor methods
    public String getFilename() { return _filename; }

    public int getSizeInBytes() { return _sizeInBytes; }

    public long getCrc() { return _crc; }

    public String serialize() {
        JsonBuilder builder = new JsonBuilder();
        builder.addStringField("Name", getFilename());
        builder.addIntegerField("ByteSize", getSizeInBytes());
        builder.addLongField("Crc", getCrc());
        return builder.serialize();
    }
}
