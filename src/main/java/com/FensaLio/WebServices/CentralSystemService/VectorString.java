/*
 * Holds a list of strings that ksoap2 reads element by element. getPropertyCount is the list size,
 * getProperty(i) is the i-th string, and every index is described with the name String and the
 * String type.
 */
package com.FensaLio.WebServices.CentralSystemService;

import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class VectorString extends Vector<String> implements KvmSerializable{

	public VectorString(){
	}
	
	public VectorString(SoapObject soapObject){
		
		if (soapObject==null)
			return;
		if (soapObject != null){
			
			int cnt=soapObject.getPropertyCount();
			for(int i=0;i<cnt;i++){
				Object obj= soapObject.getProperty(i);
				// Only SoapPrimitive children are kept, stored as their text, and nested
				// SoapObject children are skipped. For example, children "a", an object and "b"
				// give the list a, b.
				if (obj!= null && obj.getClass().equals(SoapPrimitive.class)){
					SoapPrimitive j =(SoapPrimitive) soapObject.getProperty(i);
					this.add(j.toString());
				}
			}
		}
	}
	
	@Override
	public Object getProperty(int arg0) {
		return this.get(arg0);
	}

	@Override
	public int getPropertyCount() {
		return this.size();
	}

	@Override
	public void getPropertyInfo(int indx, Hashtable properties, PropertyInfo info) {
		info.name="String";
		info.type=String.class;
	}

	@Override
	public void setProperty(int index, Object value) {
	}
	
	public String getInnerText() {
		return null;
	}

	public void setInnerText(String s) {
	}
	

}
