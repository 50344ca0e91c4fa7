// Stand-in for EasyWSDL's WS_Addressing: the WS-Addressing values the transport puts in the SOAP header when Enabled.
package com.easywsdl.exksoap2.ws_specifications.addressing;

public class WS_Addressing {

    public String To;
    public String ReplyTo;
    public String Action;
    public boolean Enabled;

    public WS_Addressing() {
    }
}
