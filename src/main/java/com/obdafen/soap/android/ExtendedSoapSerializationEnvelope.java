package com.obdafen.soap.android;

import java.lang.reflect.Method;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public class ExtendedSoapSerializationEnvelope extends SoapSerializationEnvelope
{
	public boolean createClassesForAny = false;

	public ExtendedSoapSerializationEnvelope(int soapVersion)
	{
		super(soapVersion);
	}

	// Creates an instance of cls and lets it load itself from the SoapObject/SoapPrimitive read from the answer.
	// The answers carry no xsi:type, so the type always comes from cls.
	@SuppressWarnings("rawtypes")
	public Object get(Object source, Class cls, boolean typeFromClass)
	{
		if (source == null)
		{
			return null;
		}
		try
		{
			Object instance = cls.newInstance();
			Method loadFromSoap = cls.getMethod("loadFromSoap", Object.class, ExtendedSoapSerializationEnvelope.class);
			loadFromSoap.invoke(instance, source, this);
			return instance;
		}
		catch (Exception e)
		{
			throw new RuntimeException("Cannot create " + cls.getName() + " from the answer", e);
		}
	}
}
