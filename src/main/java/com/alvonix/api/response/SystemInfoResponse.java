/*
 * Station serial number, software version and model number strings, each null until set.
 */
package com.alvonix.api.response;

public class SystemInfoResponse {
    public String serialNumber;
    public String softwareVersion;
    public String modelNumber;
}
