// Stand-in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope: writes the SOAP 1.2 envelope
// (document/literal: the body root is a SoapObject, or a KvmSerializable named by addMapping; every property becomes an
// element in its PropertyInfo namespace, NullSkip is left out, null and NullNilElement become xsi:nil) and reads an answer
// back into SoapObject / SoapPrimitive trees (bodyIn), or a SoapFault.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SoapSerializationEnvelope extends SoapEnvelope {

    // Types are never written (document/literal); the field is kept for callers that set it.
    public boolean implicitTypes;
    // Properties added without a namespace take the namespace of the element that holds them.
    public boolean dotNet;

    private final Map<Class, String[]> classToQName = new HashMap<Class, String[]>();

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public void addMapping(String namespace, String name, Class clazz) {
        classToQName.put(clazz, new String[]{namespace, name});
    }

    public void write(XmlSerializer writer) throws IOException {
        writer.setPrefix("i", XSI);
        writer.setPrefix("v", ENV);
        // The envelope always takes the SOAP 1.2 namespace, whatever version was passed to the
        // constructor. ksoap2 picks the envelope namespace from the version, using the SOAP 1.1
        // namespace for its 1.1 version.
        writer.startTag(ENV, "Envelope");
        writer.startTag(ENV, "Header");
        if (headerOut != null) {
            for (Element header : headerOut) {
                header.write(writer);
            }
        }
        writer.endTag(ENV, "Header");
        writer.startTag(ENV, "Body");
        if (bodyOut != null) {
            String namespace;
            String name;
            if (bodyOut instanceof SoapObject) {
                namespace = ((SoapObject) bodyOut).getNamespace();
                name = ((SoapObject) bodyOut).getName();
            } else {
                String[] qName = classToQName.get(bodyOut.getClass());
                if (qName == null) {
                    throw new IOException("No mapping for " + bodyOut.getClass().getName());
                }
                namespace = qName[0];
                name = qName[1];
            }
            writer.startTag(namespace, name);
            if (encodingStyle != null) {
                writer.attribute(ENV, "encodingStyle", encodingStyle);
            }
            writeChildren(writer, bodyOut, namespace);
            writer.endTag(namespace, name);
        }
        writer.endTag(ENV, "Body");
        writer.endTag(ENV, "Envelope");
    }

    private void writeChildren(XmlSerializer writer, Object obj, String namespace) throws IOException {
        if (obj instanceof SoapObject) {
            SoapObject soapObject = (SoapObject) obj;
            for (int i = 0; i < soapObject.getPropertyCount(); i++) {
                PropertyInfo info = soapObject.getPropertyInfo(i);
                writeProperty(writer, info.namespace, info.name, info.getValue(), namespace);
            }
        } else {
            KvmSerializable kvm = (KvmSerializable) obj;
            for (int i = 0; i < kvm.getPropertyCount(); i++) {
                PropertyInfo info = new PropertyInfo();
                kvm.getPropertyInfo(i, null, info);
                writeProperty(writer, info.namespace, info.name, kvm.getProperty(i), namespace);
            }
        }
    }

    private void writeProperty(XmlSerializer writer, String namespace, String name, Object value, String parentNamespace) throws IOException {
        if (value == SoapPrimitive.NullSkip) {
            return;
        }
        if (namespace == null) {
            namespace = dotNet ? parentNamespace : "";
        }
        writer.startTag(namespace, name);
        if (value == null || value == SoapPrimitive.NullNilElement) {
            writer.attribute(XSI, "nil", "true");
        } else if (value instanceof SoapObject || value instanceof KvmSerializable) {
            writeChildren(writer, value, namespace);
        } else {
            writer.text(value.toString());
        }
        writer.endTag(namespace, name);
    }

    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
        parser.nextTag();
        if (ENV.equals(parser.getNamespace()) && "Header".equals(parser.getName())) {
            // The answer's Header is read past and dropped, while ksoap2 keeps its elements in
            // headerIn.
            readValue(parser, true);
            parser.nextTag();
        }
        parser.require(XmlPullParser.START_TAG, ENV, "Body");
        bodyIn = null;
        if (parser.nextTag() == XmlPullParser.START_TAG) {
            boolean fault = ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName());
            SoapObject body = (SoapObject) readValue(parser, true);
            bodyIn = fault ? toFault(body) : body;
        }
    }

    private static SoapFault toFault(SoapObject fault) {
        return new SoapFault(textOf(fault.getProperty("Code"), "Value"), textOf(fault.getProperty("Reason"), "Text"));
    }

    private static String textOf(Object element, String child) {
        if (element instanceof SoapObject) {
            Object value = ((SoapObject) element).getProperty(child);
            return value == null ? null : value.toString();
        }
        return element == null ? null : element.toString();
    }

    // Reads the element at the parser's START_TAG: with child elements it becomes a SoapObject, otherwise a SoapPrimitive
    // holding its text (null for xsi:nil). asObject forces a SoapObject (the Body's root element).
    private Object readValue(XmlPullParser parser, boolean asObject) throws IOException, XmlPullParserException {
        String namespace = parser.getNamespace();
        String name = parser.getName();
        boolean nil = "true".equals(parser.getAttributeValue(XSI, "nil"));
        SoapObject soapObject = asObject ? new SoapObject(namespace, name) : null;
        StringBuilder text = new StringBuilder();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (soapObject == null) {
                    soapObject = new SoapObject(namespace, name);
                }
                PropertyInfo info = new PropertyInfo();
                info.namespace = parser.getNamespace();
                info.name = parser.getName();
                info.setValue(readValue(parser, false));
                info.type = info.getValue() == null ? null : info.getValue().getClass();
                soapObject.addProperty(info);
            } else if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document in " + name);
            }
        }
        if (soapObject != null) {
            return soapObject;
        }
        return nil ? null : new SoapPrimitive(namespace, name, text.toString());
    }
}
