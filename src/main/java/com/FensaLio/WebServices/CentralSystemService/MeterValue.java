/*
 * Pairs a timestamp with a list of sampled values, read from a ksoap2 SoapObject. It is exposed to
 * ksoap2 as two indexed properties, the second being a VectorSampledValue that serializes its own
 * elements.
 */
package com.FensaLio.WebServices.CentralSystemService;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class MeterValue implements KvmSerializable
{
	public String timestamp;
	public VectorSampledValue sampledValue;
	
	public MeterValue(){}
	public MeterValue(SoapObject soapObject)
	{
	 if (soapObject==null)
	  return;
	 // The timestamp is taken from a SoapPrimitive, matched by exact class, as its text, or from a
	 // plain String. Other types, or an absent property, leave it null.
	 if (soapObject.hasProperty("timestamp"))
	 {
		 Object obj= soapObject.getProperty("timestamp");
		 if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
                    		timestamp = j.toString();
		 }
		 else if (obj!= null && obj instanceof String){
			 timestamp = (String) obj;
		}
	 }
	 if (soapObject.hasProperty("sampledValue"))
	 {
		// The property is taken to be a SoapObject whose children are the samples, and
		// VectorSampledValue keeps only its SoapObject children. When the property is absent,
		// sampledValue stays null and getProperty returns null for index 1.
		SoapObject j =(SoapObject) soapObject.getProperty("sampledValue");
		sampledValue = new VectorSampledValue(j);
	}

	}
	
	
			@Override
		public Object getProperty(int propertyIndex) {
		    switch(propertyIndex){
		    case 0:
		        return timestamp;
		    case 1:
		        return sampledValue;
		    }
		    return null;
		}
	
		@Override
		public int getPropertyCount() {
		    return 2;
		}
	
		@SuppressWarnings("unchecked")	
		@Override
		public void setProperty(int arg0, Object arg1) {
			//nop
		}
		
		@Override
		public void getPropertyInfo(int propertyIndex, @SuppressWarnings("rawtypes") Hashtable arg1, PropertyInfo info) {
		    switch(propertyIndex){
		    case 0:
		        info.type = PropertyInfo.STRING_CLASS;
		        info.name = "timestamp";
		        break;
		    case 1:
		        // VECTOR_CLASS matches the VectorSampledValue object that getProperty returns for
		        // index 1.
		        info.type = PropertyInfo.VECTOR_CLASS;
			 info.name = "sampledValue";
			 break;
			 default:
		            break;
		    }
		}
		public String getInnerText() {
			return null;
		}

		public void setInnerText(String s) {
		}
	

}
