/*
 * Holds a status and an optional text payload from a SOAP reply, and moves them between Java
 * fields and ksoap2 objects. loadFromSoap keeps the incoming object and passes each child property
 * to loadProperty, which picks the field by element name. The KvmSerializable methods write the
 * two fields back out as slots 0 and 1, and getPropertyCount, getPropertyInfo and getProperty all
 * use that numbering. status starts as Accepted and data as null when the reply omits them.
 */
package com.obdafen.soap.android;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class DataTransferResponse extends AttributeContainer implements KvmSerializable
{
	public DataTransferResponse()
	{
	}

	public Enums.DataTransferStatus status = Enums.DataTransferStatus.Accepted;
	public String data;
	
	public void loadFromSoap(Object paramObj, ExtendedSoapSerializationEnvelope __envelope)
	{
		if (paramObj == null)
			return;
		// Input that is not an AttributeContainer throws ClassCastException here; a container that
		// is not a SoapObject is kept as the source but sets no field.
		AttributeContainer inObj = (AttributeContainer) paramObj;
		__source = inObj;
		if (inObj instanceof SoapObject)
		{
			SoapObject soap = (SoapObject) inObj;
			int size = soap.getPropertyCount();
			for (int i0 = 0; i0 < size; i0++)
			{
				PropertyInfo info = soap.getPropertyInfo(i0);
				loadProperty(info, soap, __envelope);
			}
		}
	}
	protected boolean loadProperty(PropertyInfo info, SoapObject soap, ExtendedSoapSerializationEnvelope __envelope)
	{
		Object obj = info.getValue();
		if (info.name.equals("status"))
		{
			if (obj != null)
			{
			    if (obj.getClass().equals(SoapPrimitive.class))
			    {
			    	SoapPrimitive primitive =(SoapPrimitive) obj;
			        if (primitive.toString() != null)
			        {
			            // Text other than the four status names makes fromString return null, and
			            // that null replaces the Accepted default.
			            this.status = Enums.DataTransferStatus.fromString(primitive.toString());
			        }
			    }
			    else if (obj instanceof Enums.DataTransferStatus)
			    {
			    	this.status = (Enums.DataTransferStatus) obj;
			    }
			}
			return true;
		}
		else if (info.name.equals("data"))
		{
			if (obj != null)
			{
			    if (obj.getClass().equals(SoapPrimitive.class))
			    {
			    	SoapPrimitive primitive =(SoapPrimitive) obj;
			        if (primitive.toString() != null)
			        {
			            // data keeps the element's text as it is, with no trimming or parsing.
			            this.data = primitive.toString();
			        }
			    }
			    else if (obj instanceof String)
			    {
			    	this.data = (String) obj;
			    }
			}
			return true;
		}
		return false;
	}
	//region KvmSerializable Members
	// Required for accessing original xml.
	private transient Object __source;
	/**
	 * Returns what the last non-null loadFromSoap call received, or null before any; transient
	 * keeps it out of Java serialization.
	 */
	public Object getOriginalXmlSource() { return __source; }
	
	@Override
	public Object getProperty(int propertyIndex)
	{
	    if(propertyIndex==0)
	    {
	        // a null status is skipped during serialization
	        return this.status != null ? this.status.toString() : SoapPrimitive.NullSkip;
	    }
	    if(propertyIndex==1)
	    {
	        // a null data value is skipped during serialization
	        return this.data== null ? SoapPrimitive.NullSkip : this.data;
	    }
		return null;
	}
	@Override
	public int getPropertyCount()
	{
		// Two slots, 0 for status and 1 for data, matching getProperty and getPropertyInfo.
		return 2;
	}
	@Override
	public void getPropertyInfo(int propertyIndex, @SuppressWarnings("rawtypes") Hashtable properties, PropertyInfo info)
	{
		if(propertyIndex==0)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "status";
			info.namespace = "urn://Ocpp/Cs/2015/10/";
		}
		if(propertyIndex==1)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "data";
			info.namespace = "urn://Ocpp/Cs/2015/10/";
		}
	}
	@Override
	public void setProperty(int propertyIndex, Object value)
	{
	}
	//endregion
}
