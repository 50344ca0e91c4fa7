// Stand-in for EasyWSDL's AdvancedHttpTransportSE: an HTTP SOAP transport that also writes the WS-Addressing headers
// of the call's WS_Profile.
package com.easywsdl.exksoap2.transport;

import com.easywsdl.exksoap2.ws_specifications.profile.WS_Profile;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class AdvancedHttpTransportSE extends HttpTransportSE {

    public AdvancedHttpTransportSE(String url, int timeout) {
        super(url, timeout);
    }

    // outputFile: the app always passes null (the answer is read in memory).
    public List call(String soapAction, SoapEnvelope envelope, List<HeaderProperty> headers, File outputFile, WS_Profile profile) throws IOException, XmlPullParserException {
        AddressingHeaders.addTo(envelope, profile);
        return call(soapAction, envelope, headers);
    }
}
