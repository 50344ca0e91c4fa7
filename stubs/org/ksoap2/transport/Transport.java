// Stand-in for ksoap2's org.ksoap2.transport.Transport: POSTs a serialized SOAP envelope to url over HTTP(S)
// (HttpURLConnection, the given timeout) and reads the answer into the envelope; dumps both when debug is set.
package org.ksoap2.transport;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class Transport {

    protected String url;
    protected int timeout;

    public boolean debug;
    public String requestDump;
    public String responseDump;

    protected Transport(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    /**
     * Writing and parsing go through a cast to SoapSerializationEnvelope, so any other
     * SoapEnvelope fails with ClassCastException; in ksoap2 a SoapEnvelope carries its own write
     * and parse.
     */
    protected List<HeaderProperty> send(String soapAction, SoapEnvelope envelope, List<HeaderProperty> headers) throws IOException, XmlPullParserException {
        ByteArrayOutputStream requestData = new ByteArrayOutputStream();
        KXmlSerializer serializer = new KXmlSerializer();
        serializer.setOutput(requestData, "UTF-8");
        serializer.startDocument("UTF-8", null);
        ((SoapSerializationEnvelope) envelope).write(serializer);
        serializer.endDocument();
        byte[] request = requestData.toByteArray();
        requestDump = debug ? new String(request, "UTF-8") : null;
        responseDump = null;

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8;action=\"" + soapAction + "\"");
            // one call per connection: a kept connection the server has dropped can't carry the streamed request again
            connection.setRequestProperty("Connection", "close");
            if (headers != null) {
                for (HeaderProperty header : headers) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            connection.setFixedLengthStreamingMode(request.length);
            OutputStream out = connection.getOutputStream();
            out.write(request);
            out.close();

            int status = connection.getResponseCode();
            List<HeaderProperty> responseHeaders = new ArrayList<HeaderProperty>();
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                if (entry.getKey() != null) {
                    for (String value : entry.getValue()) {
                        responseHeaders.add(new HeaderProperty(entry.getKey(), value));
                    }
                }
            }
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                throw new IOException("HTTP request failed, HTTP status: " + status);
            }
            ByteArrayOutputStream responseData = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > 0) {
                responseData.write(buffer, 0, count);
            }
            in.close();
            byte[] response = responseData.toByteArray();
            if (debug) {
                responseDump = new String(response, "UTF-8");
            }

            KXmlParser parser = new KXmlParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new ByteArrayInputStream(response), null);
            try {
                ((SoapSerializationEnvelope) envelope).parse(parser);
            } catch (XmlPullParserException e) {
                if (status >= 400) {
                    // A failing status gives a plain IOException here, whereas ksoap2 reports such
                    // failures with HttpResponseException, an IOException that also carries the
                    // status code.
                    throw new IOException("HTTP request failed, HTTP status: " + status);
                }
                throw e;
            }
            return responseHeaders;
        } finally {
            connection.disconnect();
        }
    }
}
