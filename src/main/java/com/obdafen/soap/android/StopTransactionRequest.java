/*
 * Carries a transaction number, an id tag, a timestamp, a meterStop reading, an optional reason
 * and a list of MeterValue groups, in ksoap2 SoapObject form. loadFromSoap passes each child in
 * document order to loadProperty. loadProperty parses the integers, converts the timestamp through
 * Helper and the reason through Enums.Reason.fromString, and builds one MeterValue for each
 * transactionData child through the envelope. Output uses five fixed indexes (transactionId,
 * idTag, timestamp, meterStop and reason), followed by one index per transactionData entry.
 * getPropertyCount, getPropertyInfo and getProperty must stay in step with that order.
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

public class StopTransactionRequest extends AttributeContainer implements
		KvmSerializable {

	private transient Object __source;

	/**
	 * transactionId and meterStop start at 0 and are written without a null check, so an unloaded
	 * request sends 0 for both.
	 */
	public java.lang.Integer transactionId = 0;
	/**
	 * idTag, timestamp and reason are optional: when one is null, getProperty returns NullSkip for
	 * it.
	 */
	public java.lang.String idTag;
	public java.util.Date timestamp;
	public java.lang.Integer meterStop = 0;
	public Enums.Reason reason;
	public java.util.ArrayList<MeterValue> transactionData = new ArrayList<MeterValue>();

	public StopTransactionRequest() {
	}

	@SuppressWarnings("unchecked")
	public void loadFromSoap(Object soapObject,
			ExtendedSoapSerializationEnvelope envelop) {
		if (soapObject == null) {
			return;
		}
		// Kept for getOriginalXmlSource; an argument that is not an AttributeContainer fails this
		// cast.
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
	 * Returns true for each of the six known names, even if nothing was set; loadFromSoap ignores
	 * the result, so unknown children are skipped.
	 */
	protected boolean loadProperty(PropertyInfo pi, SoapObject soapObj,
			ExtendedSoapSerializationEnvelope envelop) {

		java.lang.Object source = pi.getValue();

		if (pi.name.equals("transactionId")) {
			if (source != null) {
				// This is an exact class test, so only a plain SoapPrimitive is parsed;
				// Integer.parseInt throws NumberFormatException on non-numeric text, stopping the
				// load.
				if (source.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive soapPrimitive = (SoapPrimitive) source;
					if (soapPrimitive.toString() != null) {
						this.transactionId = Integer.parseInt(soapPrimitive
								.toString());
					}
				} else if (source instanceof Integer) {
					this.transactionId = (java.lang.Integer) source;
				}
			}
			return true;
		} else if (pi.name.equals("idTag")) {

			if (source != null) {

				if (source.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive soapPrimitive = (SoapPrimitive) source;
					if (soapPrimitive.toString() != null) {
						this.idTag = soapPrimitive.toString();
					}
				} else if (source instanceof String) {
					this.idTag = (java.lang.String) source;
				}
			}
			return true;
		} else if (pi.name.equals("timestamp")) {
			if (source != null) {
				if (source.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive soapPrimitive = (SoapPrimitive) source;
					if (soapPrimitive.toString() != null) {
						// Text dates are read through Helper.ConvertFromWebService while output
						// uses Helper.getDateTimeFormat, so both must agree on one format for a
						// round trip.
						this.timestamp = Helper.ConvertFromWebService(soapPrimitive
								.toString());
					}
				} else if (source instanceof Date) {
					this.timestamp = (java.util.Date) source;
				}
			}
			return true;
		} else if (pi.name.equals("meterStop")) {
			if (source != null) {
				if (source.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive soapPrimitive = (SoapPrimitive) source;
					if (soapPrimitive.toString() != null) {
						this.meterStop = Integer.parseInt(soapPrimitive
								.toString());
					}
				} else if (source instanceof Integer) {
					this.meterStop = (java.lang.Integer) source;
				}
			}
			return true;
		}
		else if (pi.name.equals("reason")) {
            if (source != null) {
                if (source.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive soapPrimitive = (SoapPrimitive) source;
                    if (soapPrimitive.toString() != null) {
                        this.reason = Enums.Reason.fromString(soapPrimitive.toString());
                    }
                } else if (source instanceof Enums.Reason) {
                    this.reason = (Enums.Reason) source;
                }
            }
            return true;
		}
		else if (pi.name.equals("transactionData")) {

			// One MeterValue is made per child and appended in document order; the list is never
			// cleared, so a second load appends to the first.
			if (source != null) {
				if (transactionData == null) {
					transactionData = new ArrayList<MeterValue>();
				}

				MeterValue obj = (MeterValue) envelop.get(source,
						MeterValue.class, false);
				transactionData.add(obj);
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
			return (this.idTag != null) ? this.idTag : SoapPrimitive.NullSkip;
		}
		if (propertyIndex == 2) {
			// The date is formatted to text, matching the string type declared for index 2.
			return (this.timestamp != null) ? Helper.getDateTimeFormat().format(
					this.timestamp) : SoapPrimitive.NullSkip;
		}
		if (propertyIndex == 3) {
			return this.meterStop;
		}
		if (propertyIndex == 4) {
            // The reason enum is written through toString, matching the string type declared at
            // index 4.
            return (this.reason != null) ? this.reason.toString() : SoapPrimitive.NullSkip;
		}
		// Example: with two transactionData entries the count is 7, index 6 returns
		// transactionData.get(1) and index 7 returns null; a null entry is sent as NullNilElement.
		if ((propertyIndex >= 5)
				&& propertyIndex < (5 + this.transactionData.size())) {
			java.lang.Object o = this.transactionData.get(propertyIndex - 5);
			return (o != null) ? o : SoapPrimitive.NullNilElement;
		}
		return null;
	}

	@Override
	public int getPropertyCount() {
		return 5 + this.transactionData.size();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void getPropertyInfo(int propertyIndex, Hashtable arg1,
			PropertyInfo info) {
		if (propertyIndex == 0) {
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "transactionId";
			info.namespace = "urn://Ocpp/Cs/2015/10/";
		}
		if (propertyIndex == 1) {
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "idTag";
			info.namespace = "urn://Ocpp/Cs/2015/10/";
		}
		if (propertyIndex == 2) {
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "timestamp";
			info.namespace = "urn://Ocpp/Cs/2015/10/";
		}
		if (propertyIndex == 3) {
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "meterStop";
			info.namespace = "urn://Ocpp/Cs/2015/10/";
		}
		if (propertyIndex == 4) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "reason";
            info.namespace = "urn://Ocpp/Cs/2015/10/";
		}
		// Indexes outside the range 0 through 4 plus the list size leave info unchanged.
		if ((propertyIndex >= 5)
				&& propertyIndex < (5 + this.transactionData.size())) {
			info.type = MeterValue.class;
			info.name = "transactionData";
			info.namespace = "urn://Ocpp/Cs/2015/10/";
		}
	}

	@Override
	public void setProperty(int arg0, java.lang.Object arg1) {
	}
}
