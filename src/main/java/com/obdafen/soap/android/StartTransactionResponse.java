/*
 * Reads and writes a transaction number and an optional IdTagInfo in ksoap2 SoapObject form.
 * loadFromSoap passes each child property to loadProperty, which parses transactionId and builds
 * idTagInfo through the envelope. The layout is fixed at two indexes, transactionId and then
 * idTagInfo, and getPropertyCount, getPropertyInfo and getProperty must agree on it.
 */
package com.obdafen.soap.android;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class StartTransactionResponse extends AttributeContainer implements KvmSerializable {

    private transient Object __source;

    /**
     * Defaults to 0 and is written without a null check, so an unloaded response still sends 0.
     */
    public java.lang.Integer transactionId = 0;
    /**
     * Stays null unless an idTagInfo child is loaded; a second such child replaces the first.
     */
    public IdTagInfo idTagInfo;

    public StartTransactionResponse() {
    }

    @SuppressWarnings("unchecked")
    public void loadFromSoap(Object soapObject, ExtendedSoapSerializationEnvelope envelop) {
        if (soapObject == null) {
            return;
        }
        // Stored for getOriginalXmlSource; an argument that is not an AttributeContainer fails
        // this cast with ClassCastException.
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

        if (pi.name.equals("transactionId")) {
            if (source != null) {
                if (source.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive soapPrimitive = (SoapPrimitive) source;
                    if (soapPrimitive.toString() != null) {
                        // A non-numeric text value makes Integer.parseInt throw
                        // NumberFormatException, which ends the load before later children are
                        // read.
                        this.transactionId = Integer.parseInt(soapPrimitive.toString());
                    }
                } else if (source instanceof Integer) {
                    this.transactionId = (java.lang.Integer) source;
                }
            }
            return true;
        } else if (pi.name.equals("idTagInfo")) {

            if (source != null) {
                // The envelope builds the nested IdTagInfo from the child element; the cast
                // assumes it returns that type.
                IdTagInfo obj = (IdTagInfo) envelop.get(source, IdTagInfo.class, false);
                this.idTagInfo = obj;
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
            return this.transactionId;
        }
        if (propertyIndex == 1) {
            java.lang.Object o = this.idTagInfo;
            // A missing idTagInfo is returned as plain null, not as the NullSkip marker that the
            // request classes use.
            return (o != null) ? o : null;
        }
        return null;
    }

    @Override
    public int getPropertyCount() {
        return 2;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void getPropertyInfo(int propertyIndex, Hashtable arg1, PropertyInfo info) {
        if (propertyIndex == 0) {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "transactionId";
            info.namespace = "urn://Ocpp/Cs/2015/10/";
        }
        if (propertyIndex == 1) {
            info.type = IdTagInfo.class;
            info.name = "idTagInfo";
            info.namespace = "urn://Ocpp/Cs/2015/10/";
        }
    }

    @Override
    public void setProperty(int arg0, java.lang.Object arg1) {
    }
}
