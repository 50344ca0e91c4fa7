/*
 * Holds the fields of an OCSP request descriptor and converts them to and from JSON text. Each
 * constructor first calls initialize, so the hash algorithm starts as Undefined and every string
 * starts empty. The string setters pass their input through OcppUtils.validateString with a length
 * cap: 128 for the two hashes and the serial number, and 512 for the responder URL. The JSON
 * constructor reads the same field names that serialize writes, and responderURL is written only
 * when it is non-empty.
 */
package com.syrorex.ocpp.records;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppUtils;
import com.syrorex.ocpp.enums.HashAlgorithmEnum;

public class OCSPRequestDataRecord {
    private HashAlgorithmEnum _hashAlgorithm;
    private String _issuerKeyHash;
    private String _issuerNameHash;
    private String _responderUrl;
    private String _serialNumber;

    public OCSPRequestDataRecord() {
        initialize();
    }

    /**
     * These defaults keep every field non-null when the JSON lacks a name or a constructor leaves
     * a field unset, and an empty responder URL is what hasResponderUrl reads as absent.
     */
    private void initialize() {
        _hashAlgorithm = HashAlgorithmEnum.Undefined;
        _issuerNameHash = "";
        _issuerKeyHash = "";
        _serialNumber = "";
        _responderUrl = "";
    }

    /**
     * The responder URL is not a parameter, so it stays empty and serialize omits it unless
     * setResponderUrl is called afterwards.
     */
    public OCSPRequestDataRecord(HashAlgorithmEnum hashAlgorithm, String issuerNameHash, String issuerKeyHash, String serialNumber) {
        initialize();

        setHashAlgorithm(hashAlgorithm);
        setIssuerNameHash(issuerNameHash);
        setIssuerKeyHash(issuerKeyHash);
        setSerialNumber(serialNumber);
    }

    public OCSPRequestDataRecord(String json) {
        initialize();

        // Tokens are read until peekAtNextToken reports 0. Each recognised name with a string
        // value goes through its setter, so the same length caps apply as for direct calls.
        // Unknown names and non-string values are read and dropped, and a repeated name overwrites
        // the earlier value.
        JsonParser parser = new JsonParser(json);
        int tokenType = parser.peekAtNextToken();
        while (tokenType != 0) {
            JsonToken token = parser.read();
            if (token.isName("hashAlgorithm") && token.isStringType()) {
                setHashAlgorithm(HashAlgorithmEnum.valueOf(token.getStringValue()));
            } else if (token.isName("issuerNameHash") && token.isStringType()) {
                setIssuerNameHash(token.getStringValue());
            } else if (token.isName("issuerKeyHash") && token.isStringType()) {
                setIssuerKeyHash(token.getStringValue());
            } else if (token.isName("serialNumber") && token.isStringType()) {
                setSerialNumber(token.getStringValue());
            } else if (token.isName("responderURL") && token.isStringType()) {
                // The JSON key is spelled responderURL, matching the key serialize writes, so the
                // field survives a round trip.
                setResponderUrl(token.getStringValue());
            }
            tokenType = parser.peekAtNextToken();
        }
    }

    public HashAlgorithmEnum getHashAlgorithm() {
        return _hashAlgorithm;
    }

    public String getIssuerNameHash() {
        return _issuerNameHash;
    }

    public String getIssuerKeyHash() {
        return _issuerKeyHash;
    }

    public String getSerialNumber() {
        return _serialNumber;
    }

    public boolean hasResponderUrl() {
        // The literal is on the left so a null field returns true here instead of throwing.
        return !"".equals(_responderUrl);
    }
    public String getResponderUrl() {
        return _responderUrl;
    }

    public void setHashAlgorithm(HashAlgorithmEnum hashAlgorithm) {
        _hashAlgorithm = hashAlgorithm;
    }

    public void setIssuerNameHash(String issuerNameHash) {
        _issuerNameHash = OcppUtils.validateString(issuerNameHash, 128);
    }

    public void setIssuerKeyHash(String issuerKeyHash) {
        _issuerKeyHash = OcppUtils.validateString(issuerKeyHash, 128);
    }

    public void setSerialNumber(String serialNumber) {
        _serialNumber = OcppUtils.validateString(serialNumber, 128);
    }

    public void setResponderUrl(String responderUrl) {
        _responderUrl = OcppUtils.validateString(responderUrl, 512);
    }

    public String serialize() {
        JsonBuilder builder = new JsonBuilder();

        // The four required fields are written unconditionally, even while still at their empty or
        // Undefined defaults.
        builder.addStringField("hashAlgorithm", getHashAlgorithm().getName());
        builder.addStringField("issuerNameHash", getIssuerNameHash());
        builder.addStringField("issuerKeyHash", getIssuerKeyHash());
        builder.addStringField("serialNumber", getSerialNumber());
        builder.addOptionalStringField("responderURL", getResponderUrl(), hasResponderUrl());
 
        return builder.serialize();
    }
}
