package com.obdafen.soap.android;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class IdTagInfo extends AttributeContainer implements KvmSerializable {

    private transient Object __source;

    public Enums.AuthorizationStatus status;

    public IdTagInfo() {
    }

    @SuppressWarnings("unchecked")
    public void loadFromSoap(Object soapObject, ExtendedSoapSerializationEnvelope envelop) {
        if (soapObject == null) {
            return;
        }
        // The received object is kept as it is, and getOriginalXmlSource returns it later.
        __source = (AttributeContainer) soapObject;
        AttributeContainer container = (AttributeContainer) soapObject;

        // A source that is not a SoapObject, such as a SoapPrimitive, is still kept but leaves
        // status null.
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

        // Returns true for "status" even when its value is absent or unreadable, so it reports a
        // known name, not a successful read; loadFromSoap ignores the result.
        if (pi.name.equals("status")) {
            if (source != null) {
                if (source.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive soapPrimitive = (SoapPrimitive) source;
                    if (soapPrimitive.toString() != null) {
                        this.status = Enums.AuthorizationStatus.fromString(soapPrimitive.toString());
                    }
                } else if (source instanceof Enums.AuthorizationStatus) {
                    this.status = (Enums.AuthorizationStatus) source;
                }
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
            // A null status is given as NullSkip, so the serializer leaves the element out instead
            // of writing it empty.
            return (this.status != null) ? this.status.toString() : SoapPrimitive.NullSkip;
        }
        return null;
    }

    @Override
    public int getPropertyCount() {
        // Must agree with getProperty and getPropertyInfo, where only index 0 is handled.
        return 1;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void getPropertyInfo(int propertyIndex, Hashtable arg1, PropertyInfo info) {
        if (propertyIndex == 0) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "status";
            info.namespace = "urn://Ocpp/Cs/2015/10/";
        }
    }

    /**
     * Values set through this interface are dropped; status is filled only by loadFromSoap.
     */
    @Override
    public void setProperty(int arg0, java.lang.Object arg1) {
    }
}
