// Stand-in for ksoap2's org.ksoap2.SoapEnvelope: a SOAP 1.2 envelope; headers go out as kxml2 kdom Elements,
// the answer's first Body element comes back in bodyIn. Writing and reading are done by SoapSerializationEnvelope.
package org.ksoap2;

import org.kxml2.kdom.Element;

public class SoapEnvelope {

    public static final int VER12 = 120;

    public static final String ENV = "http://www.w3.org/2003/05/soap-envelope";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    public int version;
    public Object bodyIn;
    public Object bodyOut;
    public Element[] headerOut;
    public String encodingStyle;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
