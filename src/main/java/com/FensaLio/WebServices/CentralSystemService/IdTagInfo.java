/*
 * Holds a status, an expiry date with its flag and a parent tag. The second constructor copies
 * these out of a ksoap2 SoapObject, and the KvmSerializable methods hand them back to ksoap2 as
 * four indexed properties: 0 status, 1 expiryDate, 2 expiryDateSpecified, 3 parentIdTag.
 * getProperty and getPropertyInfo must agree index by index, and getPropertyCount must match their
 * range, because the serializer pairs each value with the name and type reported at the same
 * index.
 */
package com.FensaLio.WebServices.CentralSystemService;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class IdTagInfo implements KvmSerializable
{
	public WS_Enums.AuthorizationStatus status;
	public String expiryDate;
	public boolean expiryDateSpecified;
	public String parentIdTag;
	
	/**
	 * Leaves every field at its default, null or false, so an instance can be filled in code
	 * before it is sent.
	 */
	public IdTagInfo(){}
	public IdTagInfo(SoapObject soapObject)
	{
	 // A null source gives the same empty state as the no-argument constructor, and any property
	 // missing from the source also keeps its default.
	 if (soapObject==null)
	  return;
	 if (soapObject.hasProperty("status"))
	 {
		 Object obj= soapObject.getProperty("status");
		 // The check is on the exact class, so only a SoapPrimitive itself passes. Its text
		 // becomes the enum through AuthorizationStatus.fromString, and any other value type
		 // leaves status null.
		 if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
                    		status = WS_Enums.AuthorizationStatus.fromString(j.toString());
		 }
	 }
	 if (soapObject.hasProperty("expiryDate"))
	 {
		 Object obj= soapObject.getProperty("expiryDate");
		 if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
                    		expiryDate = j.toString();
		 }
		 else if (obj!= null && obj instanceof String){
			 expiryDate = (String) obj;
		}
	 }
	 if (soapObject.hasProperty("expiryDateSpecified"))
	 {
		 Object obj= soapObject.getProperty("expiryDateSpecified");
		 if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
                    		// Boolean.parseBoolean gives true only for "true" in any letter case,
                    		// so "TRUE" becomes true while "1" becomes false.
                    		expiryDateSpecified = Boolean.parseBoolean(j.toString());
		 }
		 else if (obj!= null && obj instanceof Boolean){
			 expiryDateSpecified = (Boolean) obj;
		}
	 }
	 if (soapObject.hasProperty("parentIdTag"))
	 {
		 Object obj= soapObject.getProperty("parentIdTag");
		 if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
                    		parentIdTag = j.toString();
		 }
		 else if (obj!= null && obj instanceof String){
			 parentIdTag = (String) obj;
		}
	 }
	}
	
	
			@Override
		public Object getProperty(int propertyIndex) {
		    switch(propertyIndex){
		    case 0:
		        // The enum is sent as its toString text, which matches the STRING_CLASS type
		        // reported for index 0.
		        return status.toString();
		    case 1:
		        return expiryDate;
		    case 2:
		        return expiryDateSpecified;
		    case 3:
		        return parentIdTag;
		    }
		    return null;
		}
	
		@Override
		public int getPropertyCount() {
		    return 4;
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
	            info.name = "status";
	            break;
		    case 1:
		        info.type = PropertyInfo.STRING_CLASS;
		        info.name = "expiryDate";
		        break;
		    case 2:
		        info.type = PropertyInfo.BOOLEAN_CLASS;
		        info.name = "expiryDateSpecified";
		        break;
		    case 3:
		        info.type = PropertyInfo.STRING_CLASS;
		        info.name = "parentIdTag";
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
