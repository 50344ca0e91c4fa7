// Part of the EasyWSDL transport stand-ins: adds the WS-Addressing headers (Action, MessageID, ReplyTo, To) of a
// WS_Profile to the envelope's headerOut before it is sent.
package com.easywsdl.exksoap2.transport;

import com.easywsdl.exksoap2.ws_specifications.addressing.WS_Addressing;
import com.easywsdl.exksoap2.ws_specifications.profile.WS_Profile;

import org.ksoap2.SoapEnvelope;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

final class AddressingHeaders {

    static final String WSA = "http://www.w3.org/2005/08/addressing";

    private AddressingHeaders() {
    }

    static void addTo(SoapEnvelope envelope, WS_Profile profile) {
        if (profile == null || profile.Addressing == null || !profile.Addressing.Enabled) {
            return;
        }
        WS_Addressing addressing = profile.Addressing;
        List<Element> headers = new ArrayList<Element>();
        if (envelope.headerOut != null) {
            headers.addAll(Arrays.asList(envelope.headerOut));
        }
        headers.add(text("Action", addressing.Action));
        headers.add(text("MessageID", "urn:uuid:" + UUID.randomUUID()));
        if (addressing.ReplyTo != null) {
            Element replyTo = element("ReplyTo");
            replyTo.addChild(Node.ELEMENT, text("Address", addressing.ReplyTo));
            headers.add(replyTo);
        }
        headers.add(text("To", addressing.To));
        envelope.headerOut = headers.toArray(new Element[headers.size()]);
    }

    private static Element element(String name) {
        Element element = new Element().createElement(WSA, name);
        element.setPrefix("wsa", WSA);
        return element;
    }

    private static Element text(String name, String value) {
        Element element = element(name);
        if (value != null) {
            element.addChild(Node.TEXT, value);
        }
        return element;
    }
}
