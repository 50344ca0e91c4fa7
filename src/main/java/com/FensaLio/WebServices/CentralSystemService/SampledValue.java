/*
 * Holds one measured sample: a text value plus six enum-typed attributes, each followed by a
 * boolean field with the Specified suffix. The second constructor copies them out of a ksoap2
 * SoapObject. The KvmSerializable methods send them back as thirteen indexed properties in a fixed
 * order: 0 is value, odd indices 1 to 11 are context, format, measurand, phase, location and unit,
 * and the even index after each is its flag. getProperty, getPropertyInfo and getPropertyCount
 * must keep that order and count in step, since the serializer joins each value to the name and
 * type at the same index.
 */
package com.FensaLio.WebServices.CentralSystemService;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class SampledValue implements KvmSerializable
{
	/**
	 * Kept as text; this class does no numeric parsing of it.
	 */
	public String value;
	public WS_Enums.ReadingContext context;
	/**
	 * Each Specified flag is read on its own, apart from its enum. Depending on the source, a flag
	 * can be true while its enum is null, or the other way round.
	 */
	public boolean contextSpecified;
	public WS_Enums.ValueFormat format;
	public boolean formatSpecified;
	public WS_Enums.Measurand measurand;
	public boolean measurandSpecified;
	public WS_Enums.Phase phase;
	public boolean phaseSpecified;
	public WS_Enums.Location location;
	public boolean locationSpecified;
	public WS_Enums.UnitOfMeasure unit;
	public boolean unitSpecified;
	
	/**
	 * Leaves all references null and all flags false.
	 */
	public SampledValue(){}
	public SampledValue(SoapObject soapObject)
	{
	 // A null input gives the same default state, and any property missing from the source also
	 // keeps its default.
	 if (soapObject==null)
	  return;
	 if (soapObject.hasProperty("value"))
	 {
		 Object obj= soapObject.getProperty("value");
		 // The value is taken from a SoapPrimitive, matched by exact class, as its text, or from a
		 // plain String. Anything else leaves value null.
		 if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
                    		value = j.toString();
		 }
		 else if (obj!= null && obj instanceof String){
			 value = (String) obj;
		}
	 }
	 if (soapObject.hasProperty("context"))
	 {
		 Object obj= soapObject.getProperty("context");
		 // Unlike value, the enum properties are read only from a SoapPrimitive, so a plain String
		 // in the source leaves the field null. The text is converted by
		 // ReadingContext.fromString.
		 if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
                    		context = WS_Enums.ReadingContext.fromString(j.toString());
		 }
	 }
	 if (soapObject.hasProperty("contextSpecified"))
	 {
		 Object obj= soapObject.getProperty("contextSpecified");
		 if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
                    		// Boolean.parseBoolean returns true only for "true" ignoring case:
                    		// "True" gives true and "1" gives false. The same rule holds for every
                    		// flag below.
                    		contextSpecified = Boolean.parseBoolean(j.toString());
		 }
		 else if (obj!= null && obj instanceof Boolean){
			 // A source that already holds a Boolean is unboxed directly.
			 contextSpecified = (Boolean) obj;
		}
	 }
	 if (soapObject.hasProperty("format"))
	 {
		 Object obj= soapObject.getProperty("format");
		 if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
                    		// This uses ValueFormat.fromString. The same SoapPrimitive-only rule
                    		// holds here and for measurand, phase, location and unit, each with
                    		// its own fromString.
                    		format = WS_Enums.ValueFormat.fromString(j.toString());
		 }
	 }
	 if (soapObject.hasProperty("formatSpecified"))
	 {
		 Object obj= soapObject.getProperty("formatSpecified");
		 if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
                    		formatSpecified = Boolean.parseBoolean(j.toString());
		 }
		 else if (obj!= null && obj instanceof Boolean){
			 formatSpecified = (Boolean) obj;
		}
	 }
	 if (soapObject.hasProperty("measurand"))
	 {
		 Object obj= soapObject.getProperty("measurand");
		 if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
                    		measurand = WS_Enums.Measurand.fromString(j.toString());
		 }
	 }
	 if (soapObject.hasProperty("measurandSpecified"))
	 {
		 Object obj= soapObject.getProperty("measurandSpecified");
		 if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
                    		measurandSpecified = Boolean.parseBoolean(j.toString());
		 }
		 else if (obj!= null && obj instanceof Boolean){
			 measurandSpecified = (Boolean) obj;
		}
	 }
	 if (soapObject.hasProperty("phase"))
	 {
		 Object obj= soapObject.getProperty("phase");
		 if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
                    		phase = WS_Enums.Phase.fromString(j.toString());
		 }
	 }
	 if (soapObject.hasProperty("phaseSpecified"))
	 {
		 Object obj= soapObject.getProperty("phaseSpecified");
		 if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
                    		phaseSpecified = Boolean.parseBoolean(j.toString());
		 }
		 else if (obj!= null && obj instanceof Boolean){
			 phaseSpecified = (Boolean) obj;
		}
	 }
	 if (soapObject.hasProperty("location"))
	 {
		 Object obj= soapObject.getProperty("location");
		 if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
                    		location = WS_Enums.Location.fromString(j.toString());
		 }
	 }
	 if (soapObject.hasProperty("locationSpecified"))
	 {
		 Object obj= soapObject.getProperty("locationSpecified");
		 if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
                    		locationSpecified = Boolean.parseBoolean(j.toString());
		 }
		 else if (obj!= null && obj instanceof Boolean){
			 locationSpecified = (Boolean) obj;
		}
	 }
	 if (soapObject.hasProperty("unit"))
	 {
		 Object obj= soapObject.getProperty("unit");
		 if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
                    		unit = WS_Enums.UnitOfMeasure.fromString(j.toString());
		 }
	 }
	 if (soapObject.hasProperty("unitSpecified"))
	 {
		 Object obj= soapObject.getProperty("unitSpecified");
		 if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
                    		unitSpecified = Boolean.parseBoolean(j.toString());
		 }
		 else if (obj!= null && obj instanceof Boolean){
			 unitSpecified = (Boolean) obj;
		}
	 }
	}
	
	
			@Override
		public Object getProperty(int propertyIndex) {
		    switch(propertyIndex){
		    case 0:
		        return value;
		    case 1:
		        // An unset enum is sent as null rather than calling toString on it. A set one is
		        // sent as its toString text, which matches the STRING_CLASS type in
		        // getPropertyInfo. For example, index 7 returns phase as text and index 8 returns
		        // phaseSpecified.
		        return context == null ? null : context.toString();
		    case 2:
		        return contextSpecified;
		    case 3:
		        return format == null ? null : format.toString();
		    case 4:
		        return formatSpecified;
		    case 5:
		        return measurand == null ? null : measurand.toString();
		    case 6:
		        return measurandSpecified;
		    case 7:
		        return phase == null ? null : phase.toString();
		    case 8:
		        return phaseSpecified;
		    case 9:
		        return location == null ? null : location.toString();
		    case 10:
		        return locationSpecified;
		    case 11:
		        return unit == null ? null : unit.toString();
		    case 12:
		        return unitSpecified;
		    }
		    // Any index outside 0 to 12 returns null.
		    return null;
		}
	
		@Override
		public int getPropertyCount() {
		    // This must equal the number of cases in getProperty and getPropertyInfo, so adding a
		    // field means updating all three in the same order.
		    return 13;
		}
	
		@SuppressWarnings("unchecked")	
		@Override
		public void setProperty(int arg0, Object arg1) {
			//nop
		}
		
		@Override
		public void getPropertyInfo(int propertyIndex, @SuppressWarnings("rawtypes") Hashtable arg1, PropertyInfo info) {
		    // Enum slots report STRING_CLASS because getProperty hands them over as text, and flag
		    // slots report BOOLEAN_CLASS.
		    switch(propertyIndex){
		    case 0:
		        info.type = PropertyInfo.STRING_CLASS;
		        info.name = "value";
		        break;
		    case 1:
		        info.type = PropertyInfo.STRING_CLASS;
			 info.name = "context";
			 break;
		    case 2:
		        info.type = PropertyInfo.BOOLEAN_CLASS;
		        info.name = "contextSpecified";
		        break;
		    case 3:
		        info.type = PropertyInfo.STRING_CLASS;
			 info.name = "format";
			 break;
		    case 4:
		        info.type = PropertyInfo.BOOLEAN_CLASS;
		        info.name = "formatSpecified";
		        break;
		    case 5:
		        info.type = PropertyInfo.STRING_CLASS;
			 info.name = "measurand";
			 break;
		    case 6:
		        info.type = PropertyInfo.BOOLEAN_CLASS;
		        info.name = "measurandSpecified";
		        break;
		    case 7:
		        info.type = PropertyInfo.STRING_CLASS;
			 info.name = "phase";
			 break;
		    case 8:
		        info.type = PropertyInfo.BOOLEAN_CLASS;
		        info.name = "phaseSpecified";
		        break;
		    case 9:
		        info.type = PropertyInfo.STRING_CLASS;
			 info.name = "location";
			 break;
		    case 10:
		        info.type = PropertyInfo.BOOLEAN_CLASS;
		        info.name = "locationSpecified";
		        break;
		    case 11:
		        info.type = PropertyInfo.STRING_CLASS;
			 info.name = "unit";
			 break;
		    case 12:
		        info.type = PropertyInfo.BOOLEAN_CLASS;
		        info.name = "unitSpecified";
		        break;
			 // An out-of-range index leaves info unchanged.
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
