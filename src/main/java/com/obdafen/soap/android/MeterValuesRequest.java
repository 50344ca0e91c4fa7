/*
 * Carries a connector number, an optional transaction number and a list of MeterValue groups to
 * and from ksoap2 SoapObject form. loadFromSoap feeds each child property in document order to
 * loadProperty, which parses the two integers and builds one MeterValue for each meterValue child
 * through the envelope. getPropertyCount, getPropertyInfo and getProperty share one layout:
 * connectorId at 0, transactionId at 1 and list entries from 2 on. An edit to one of these methods
 * must be mirrored in the others.
 */
package com.obdafen.soap.android;

import java.util.ArrayList;
import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class MeterValuesRequest extends AttributeContainer implements KvmSerializable {

    private transient Object __source;

    /**
     * Starts at 0 and is written even when never loaded, since getProperty returns it without a
     * null check.
     */
    public java.lang.Integer connectorId = 0;
    /**
     * Null means absent; getProperty then returns NullSkip instead of a value.
     */
    public java.lang.Integer transactionId;
    public java.util.ArrayList<MeterValue> meterValue  = new ArrayList<MeterValue>();

    public MeterValuesRequest() {
    }

    @SuppressWarnings("unchecked")
    public void loadFromSoap(Object soapObject, ExtendedSoapSerializationEnvelope envelop) {
        if (soapObject == null) {
            return;
        }
        // Keeps the raw input for getOriginalXmlSource; an argument that is not an
        // AttributeContainer fails this cast.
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

    protected boolean loadProperty(PropertyInfo pi, SoapObject soapObj, ExtendedSoapSerializationEnvelope envelop) {

        java.lang.Object source = pi.getValue();

        if (pi.name.equals("connectorId")) {
            if (source != null) {
                if (source.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive soapPrimitive = (SoapPrimitive) source;
                    if (soapPrimitive.toString() != null) {
                        // Integer.parseInt throws NumberFormatException on empty or non-numeric
                        // text, which aborts the rest of the load.
                        this.connectorId = Integer.parseInt(soapPrimitive.toString());
                    }
                } else if (source instanceof Integer) {
                    this.connectorId = (java.lang.Integer) source;
                }
            }
            return true;
        } else if (pi.name.equals("transactionId")) {
            if (source != null) {
                if (source.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive soapPrimitive = (SoapPrimitive) source;
                    if (soapPrimitive.toString() != null) {
                        this.transactionId = Integer.parseInt(soapPrimitive.toString());
                    }
                } else if (source instanceof Integer) {
                    this.transactionId = (java.lang.Integer) source;
                }
            }
            return true;
        } else if (pi.name.equals("meterValue")) {

            if (source != null) {
                if (meterValue == null) {
                    meterValue = new ArrayList<MeterValue>();
                }

                // The envelope turns the nested element into a MeterValue; entries are appended in
                // document order, and the list is never cleared here.
                MeterValue obj = (MeterValue) envelop.get(source, MeterValue.class, false);
                meterValue.add(obj);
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
            return this.connectorId;
        }
        if (propertyIndex == 1) {
            return (this.transactionId != null) ? this.transactionId : SoapPrimitive.NullSkip;
        }
        // Example: with three meter values the count is 5 and index 4 returns meterValue.get(2); a
        // null entry is sent as NullNilElement rather than skipped.
        if ((propertyIndex >= 2) && propertyIndex < (2 + this.meterValue.size())) {
            java.lang.Object o = this.meterValue.get(propertyIndex - 2);
            return (o != null) ? o : SoapPrimitive.NullNilElement;
        }
        // Any index past the layout returns null.
        return null;
    }

    @Override
    public int getPropertyCount() {
        return 2 + this.meterValue.size();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void getPropertyInfo(int propertyIndex, Hashtable arg1, PropertyInfo info) {
        if (propertyIndex == 0) {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "connectorId";
            info.namespace = "urn://Ocpp/Cs/2015/10/";
        }
        if (propertyIndex == 1) {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "transactionId";
            info.namespace = "urn://Ocpp/Cs/2015/10/";
        }
        // Out-of-range indexes leave info untouched, so its previous contents stand.
        if ((propertyIndex >= 2) && propertyIndex < (2 + this.meterValue.size())) {
            info.type = MeterValue.class;
            info.name = "meterValue";
            info.namespace = "urn://Ocpp/Cs/2015/10/";
        }
    }

    @Override
    public void setProperty(int arg0, java.lang.Object arg1) {
    }
}
