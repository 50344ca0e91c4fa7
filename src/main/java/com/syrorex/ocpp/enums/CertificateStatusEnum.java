/*
 * Maps certificate status constants to display names and integer codes 0 to 7, plus the sentinel
 * 100. It resolves codes through a prebuilt map and names through a scan that ignores case,
 * returning Undefined when nothing matches.
 */
package com.syrorex.ocpp.enums;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum CertificateStatusEnum {

	Undefined("Undefined",0),
	ACCEPTED("Accepted",1),
	SIGNATURE_ERROR("SignatureError",2),
	CERTIFICATE_EXPIRED("CertificateExpired",3),
	CERTIFICATE_REVOKED("CertificateRevoked",4),
	NO_CERTIFICATE_AVAILABLE("NoCertificateAvailable",5),
	CERT_CHAIN_ERROR("CertChainError",6),
	CONTRACT_CANCELLED("ContractCancelled",7),
	EndOfValues("EndOf",100);
	
	private final int _ordinal;
	private final String _name;

	/**
	 * The static block below fills this map once. The block must come after this declaration, and
	 * enum constructors run before static fields are set up, so constants cannot register
	 * themselves from the constructor.
	 */
	private static final Map<Integer, CertificateStatusEnum> _map = new HashMap<Integer, CertificateStatusEnum>();
	static 
	{
		for (CertificateStatusEnum cse : EnumSet.allOf(CertificateStatusEnum.class)) 
		{
			_map.put(cse.getValue(), cse);
		}
	}
	
	CertificateStatusEnum(String name, int value) 
	{
		this._name = name;
		this._ordinal = value;
	}
	
	public int getValue() {
		return _ordinal;
	}
	
	public String getName() {
		return _name;
	}
	
	/**
	 * For example, 6 gives CERT_CHAIN_ERROR and 8 gives Undefined. 100 is in the map too, so it
	 * gives EndOfValues.
	 */
	public static CertificateStatusEnum getEnumValue(int value) 
	{
		if(_map.containsKey(value))
		{
			return _map.get(value);
		}
		else
		{
			return CertificateStatusEnum.Undefined;
		}
	}
	/**
	 * Matches the display name, not the identifier: "signatureerror" gives SIGNATURE_ERROR, but
	 * "SIGNATURE_ERROR" gives Undefined. A null name matches nothing, because equalsIgnoreCase
	 * returns false for null.
	 */
	public static CertificateStatusEnum getEnumValue(String name) 
	{
	   	for (CertificateStatusEnum cse : EnumSet.allOf(CertificateStatusEnum.class)) 
		{
			if(cse.getName().equalsIgnoreCase(name))
			{
				return cse;
			}
		}
		return CertificateStatusEnum.Undefined;
	}
}
