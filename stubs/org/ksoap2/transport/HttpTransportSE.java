// Stand-in for ksoap2's org.ksoap2.transport.HttpTransportSE: a Transport to one URL.
package org.ksoap2.transport;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.List;

public class HttpTransportSE extends Transport {

    public HttpTransportSE(String url, int timeout) {
        super(url, timeout);
    }

    /**
     * ksoap2 also has call(soapAction, envelope); this stub lacks it.
     */
    public List call(String soapAction, SoapEnvelope envelope, List<HeaderProperty> headers) throws IOException, XmlPullParserException {
        return send(soapAction, envelope, headers);
    }
}
