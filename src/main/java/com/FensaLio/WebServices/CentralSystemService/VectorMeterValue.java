/*
 * Holds a list of MeterValue items that ksoap2 reads element by element. getPropertyCount is the
 * list size, getProperty(i) is the i-th item, and every index is described with the name
 * MeterValue and the MeterValue type.
 */
package com.FensaLio.WebServices.CentralSystemService;

import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class VectorMeterValue extends Vector<MeterValue> implements KvmSerializable{

	public VectorMeterValue(){
	}
	
	public VectorMeterValue(SoapObject soapObject){
		
		if (soapObject==null)
			return;
		if (soapObject != null){
			
			int cnt=soapObject.getPropertyCount();
			for(int i=0;i<cnt;i++){
				Object obj= soapObject.getProperty(i);
				// Only children whose class is exactly SoapObject become items, and others are
				// skipped. For example, three children of which one is a SoapPrimitive give two
				// items, in source order.
				if (obj!= null && obj.getClass().equals(SoapObject.class)){
					SoapObject j =(SoapObject) soapObject.getProperty(i);
					this.add(new MeterValue(j));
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
		info.name="MeterValue";
		info.type=MeterValue.class;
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
