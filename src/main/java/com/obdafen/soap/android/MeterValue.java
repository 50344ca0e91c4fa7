/*
 * Maps one timestamped group of sampled readings between a ksoap2 SoapObject tree and plain
 * fields. loadFromSoap walks the element's children in order and passes each one to loadProperty,
 * which sets the timestamp or appends one SampledValue for each sampledValue child. Serializing
 * relies on getPropertyCount, getPropertyInfo and getProperty sharing one index layout: index 0 is
 * the timestamp, then there is one index per list entry, so the three methods must change
 * together.
 */
package com.obdafen.soap.android;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class MeterValue extends AttributeContainer implements KvmSerializable {

    /**
     * The object last passed to loadFromSoap; it is transient, so Java serialization skips it.
     */
    private transient Object __source;

    public java.util.Date timestamp;
    public java.util.ArrayList<SampledValue> sampledValue = new ArrayList<SampledValue>();

    public MeterValue() {
    }

    @SuppressWarnings("unchecked")
    public void loadFromSoap(Object soapObject, ExtendedSoapSerializationEnvelope envelop) {
        if (soapObject == null) {
            return;
        }
        __source = (AttributeContainer) soapObject;
        AttributeContainer container = (AttributeContainer) soapObject;

        if (container instanceof SoapObject) {
            SoapObject soapObj = (SoapObject) container;

            int length = soapObj.getPropertyCount();

            for (int i = 0; i < length; i++) {
                PropertyInfo pi = soapObj.getPropertyInfo(i);
                loadProperty(pi, soapObj, envelop);
            }
        }
    }

    /**
     * Returns true when the name is known, even if nothing was set; loadFromSoap ignores the
     * result, so unknown children are dropped.
     */
    protected boolean loadProperty(PropertyInfo pi, SoapObject soapObj, ExtendedSoapSerializationEnvelope envelop) {

        java.lang.Object source = pi.getValue();

        if (pi.name.equals("timestamp")) {
            if (source != null) {
                // This is an exact class test: only a plain SoapPrimitive is parsed from text,
                // while an already decoded Date takes the next branch.
                if (source.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive soapPrimitive = (SoapPrimitive) source;
                    if (soapPrimitive.toString() != null) {
                        this.timestamp = Helper.ConvertFromWebService(soapPrimitive.toString());
                    }
                } else if (source instanceof Date) {
                    this.timestamp = (java.util.Date) source;
                }
            }
            return true;
        } else if (pi.name.equals("sampledValue")) {

            // Each child appends one entry in document order; the list is not cleared, so loading
            // twice keeps the earlier entries.
            if (source != null) {
                if (sampledValue == null) {
                    sampledValue = new ArrayList<SampledValue>();
                }

                SampledValue obj = (SampledValue) envelop.get(source, SampledValue.class, false);
                sampledValue.add(obj);
            }
            return true;
        }
        return false;
    }

    public Object getOriginalXmlSource() {
        return __source;
    }

    @SuppressWarnings("unchecked")
    @Override
    public java.lang.Object getProperty(int propertyIndex) {
        if (propertyIndex == 0) {
            // The date is written as formatted text to match the string type declared at index 0;
            // a missing date gives NullSkip rather than null.
            return this.timestamp != null ? Helper.getDateTimeFormat().format(this.timestamp) : SoapPrimitive.NullSkip;
        }
        // Example: with two sampled values the count is 3, index 2 returns sampledValue.get(1) and
        // index 3 returns null.
        if ((propertyIndex >= 1) && propertyIndex < (1 + this.sampledValue.size())) {
            java.lang.Object o = this.sampledValue.get(propertyIndex - 1);
            return (o != null) ? o : SoapPrimitive.NullNilElement;
        }
        return null;
    }

    @Override
    public int getPropertyCount() {
        return 1 + this.sampledValue.size();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void getPropertyInfo(int propertyIndex, Hashtable arg1, PropertyInfo info) {
        if (propertyIndex == 0) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "timestamp";
            info.namespace = "urn://Ocpp/Cs/2015/10/";
        }
        if ((propertyIndex >= 1) && propertyIndex < (1 + this.sampledValue.size())) {
            info.type = SampledValue.class;
            info.name = "sampledValue";
            info.namespace = "urn://Ocpp/Cs/2015/10/";
        }
    }

    @Override
    public void setProperty(int arg0, java.lang.Object arg1) {
    }
}
