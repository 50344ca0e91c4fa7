/*
 * Holds a Text value plus string and boolean attributes, filled from a ksoap2 SoapObject and
 * exposed back to ksoap2 serialization through the KvmSerializable index protocol. The SoapObject
 * constructor copies each named property it finds into a field, leaving absent or unrecognised
 * ones at their defaults. getProperty, getPropertyInfo and getPropertyCount must agree on the same
 * nine indexes 0 to 8, each mapping to one field and one wire name.
 */
package com.FensaLio.WebServices.CentralSystemService;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class string implements KvmSerializable
{
	/**
	 * Built from the Text property and left null when the input has none.
	 */
	public VectorString text;
	public String  encodedMustUnderstand;
	public String encodedMustUnderstand12;
	public boolean mustUnderstand;
	public String actor;
	public String role;
	public boolean didUnderstand;
	public String encodedRelay;
	public boolean relay;

	public string ()   { }
	/**
	 * Each block is independent: a property is read only if present, and its value is taken either
	 * from a SoapPrimitive through toString or from an already typed Java value; any other value
	 * type leaves the field untouched.
	 */
	public string(SoapObject input)
	{
		// A null input yields null strings, null text and false booleans, the same as the
		// no-argument constructor.
		if (input == null) return;
		Object obj = null;  
		if (input.hasProperty("Text"))
		{
			obj = input.getProperty("Text");
			SoapObject j;
			// VectorString is always handed a SoapObject: a nested object is passed as it is, a
			// bare value is wrapped in a new SoapObject named Text, and a null value gives an
			// empty wrapper.
			if (obj instanceof SoapObject) {
				j = (SoapObject) obj;
			} else {
				j = new SoapObject("", "Text");
				if (obj != null) j.addProperty("Text", obj);
			}
			VectorString inObj = new VectorString(j);
			this.text= inObj;
		}
		if (input.hasProperty("EncodedMustUnderstand"))
		{
			obj = input.getProperty("EncodedMustUnderstand");
			// getClass().equals matches SoapPrimitive exactly, so a subclass of it falls through
			// to the String check and, failing that, is ignored.
			if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive j =(SoapPrimitive) input.getProperty("EncodedMustUnderstand");
				if (j!=null){
					String  inObj = j.toString();
					if (inObj != null)
					{
						this.encodedMustUnderstand = inObj;
					}
				}
			}
			else if (obj!= null && obj instanceof String){
				String j = (String) input.getProperty("EncodedMustUnderstand");
				this.encodedMustUnderstand = j;
			}
		}
		if (input.hasProperty("EncodedMustUnderstand12"))
		{
			obj = input.getProperty("EncodedMustUnderstand12");
			if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive j =(SoapPrimitive) input.getProperty("EncodedMustUnderstand12");
				if (j!=null){
					String  inObj = j.toString();
					if (inObj != null)
					{
						this.encodedMustUnderstand12 = inObj;
					}
				}
			}
			else if (obj!= null && obj instanceof String){
				String j = (String) input.getProperty("EncodedMustUnderstand12");
				this.encodedMustUnderstand12 = j;
			}
		}
		if (input.hasProperty("MustUnderstand"))
		{
			obj = input.getProperty("MustUnderstand");
			if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive j =(SoapPrimitive) input.getProperty("MustUnderstand");
				if (j!=null){
					// Boolean.parseBoolean returns true only for "true" in any letter case, so
					// "TRUE" sets the field while "1" or "yes" parse as false.
					boolean  inObj = Boolean.parseBoolean(j.toString());
					// Assigning only on true is enough because the field already defaults to false
					// and is set nowhere else in the constructor.
					if (inObj == true)
					{
						this.mustUnderstand = inObj;
					}
				}
			}
			else if (obj!= null && obj instanceof Boolean){
				// An already typed Boolean is unboxed and copied as it is, so false is stored on
				// this path too.
				boolean j = (Boolean) input.getProperty("MustUnderstand");
				this.mustUnderstand = j;
			}
		}

		if (input.hasProperty("Actor"))
		{
			obj = input.getProperty("Actor");
			if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive j =(SoapPrimitive) input.getProperty("Actor");
				if (j!=null){
					String  inObj = j.toString();
					if (inObj != null)
					{
						this.actor = inObj;
					}
				}
			}
			else if (obj!= null && obj instanceof String){
				String j = (String) input.getProperty("Actor");
				this.actor = j;
			}
		}
		if (input.hasProperty("Role"))
		{
			obj = input.getProperty("Role");
			if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive j =(SoapPrimitive) input.getProperty("Role");
				if (j!=null){
					String  inObj = j.toString();
					if (inObj != null)
					{
						this.role = inObj;
					}
				}
			}
			else if (obj!= null && obj instanceof String){
				String j = (String) input.getProperty("Role");
				this.role = j;
			}
		}
		if (input.hasProperty("DidUnderstand"))
		{
			obj = input.getProperty("DidUnderstand");
			if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive j =(SoapPrimitive) input.getProperty("DidUnderstand");
				if (j!=null){
					boolean  inObj = Boolean.parseBoolean(j.toString());
					if (inObj == true)
					{
						this.didUnderstand = inObj;
					}
				}
			}
			else if (obj!= null && obj instanceof Boolean){
				boolean j = (Boolean) input.getProperty("DidUnderstand");
				this.didUnderstand = j;
			}
		}
		if (input.hasProperty("EncodedRelay"))
		{
			obj = input.getProperty("EncodedRelay");
			if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive j =(SoapPrimitive) input.getProperty("EncodedRelay");
				if (j!=null){
					String  inObj = j.toString();
					if (inObj != null)
					{
						this.encodedRelay = inObj;
					}
				}
			}
			else if (obj!= null && obj instanceof String){
				String j = (String) input.getProperty("EncodedRelay");
				this.encodedRelay = j;
			}
		}
		if (input.hasProperty("Relay"))
		{
			obj = input.getProperty("Relay");
			if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive j =(SoapPrimitive) input.getProperty("Relay");
				if (j!=null){
					boolean  inObj = Boolean.parseBoolean(j.toString());
					if (inObj == true)
					{
						this.relay = inObj;
					}
				}
			}
			else if (obj!= null && obj instanceof Boolean){
				boolean j = (Boolean) input.getProperty("Relay");
				this.relay = j;
			}
		}  
	}

	/**
	 * Index order must match getPropertyInfo: booleans come back autoboxed, and any index outside
	 * 0 to 8 returns null.
	 */
	@Override
	public Object getProperty(int index) {
		switch(index)
		{
		case 0:
			return this.text;
		case 1:
			return this.encodedMustUnderstand;
		case 2:
			return this.encodedMustUnderstand12;
		case 3:
			return this.mustUnderstand;
		case 4:
			return this.actor;
		case 5:
			return this.role;
		case 6:
			return this.didUnderstand;
		case 7:
			return this.encodedRelay;
		case 8:
			return this.relay;
		}
		return null;
	}

	/**
	 * Fills only the type and name of the caller's info; an index outside 0 to 8 leaves info
	 * unchanged.
	 */
	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		switch(index)
		{
		case 0:
			// Text is the only property described as PropertyInfo.VECTOR_CLASS; the other eight
			// use string or boolean classes.
			info.type = PropertyInfo.VECTOR_CLASS;
			info.name = "Text";
			break;

		case 1:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "EncodedMustUnderstand";
			break;

		case 2:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "EncodedMustUnderstand12";
			break;

		case 3:
			info.type = PropertyInfo.BOOLEAN_CLASS;
			info.name = "MustUnderstand";
			break;

		case 4:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "Actor";
			break;

		case 5:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "Role";
			break;

		case 6:
			info.type = PropertyInfo.BOOLEAN_CLASS;
			info.name = "DidUnderstand";
			break;

		case 7:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "EncodedRelay";
			break;

		case 8:
			info.type = PropertyInfo.BOOLEAN_CLASS;
			info.name = "Relay";
			break;
		}
	}

	@Override
	public int getPropertyCount() {

		// Must equal the number of cases in getProperty and getPropertyInfo; raising it without
		// adding cases would hand serialization null values and unfilled info for the new indexes.
		return 9;
	}



	public String getInnerText() {
		return null;
	}

	public void setInnerText(String s) {

	}
	@Override
	public void setProperty(int index, Object value) {

	}
}
