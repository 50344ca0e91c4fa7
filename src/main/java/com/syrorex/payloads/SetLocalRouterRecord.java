/*
 * Carries the Wi-Fi router settings for one station and converts them to and from JSON: the SSID
 * and BSSID, whether the SSID is hidden, and the credentials for WEP, WPA or EAP access. Values
 * arrive through the four-argument constructor or provideDatabaseValues, through one of the
 * provide…Credentials calls, or through the JSON constructor, and every path stores them with the
 * private setters. The protocol and EAP method are kept as name strings but travel as numeric
 * codes: setProtocol and setMethod turn codes into names, and getProtocolCode and getMethodCode
 * turn names back into codes. serialize pairs each field with its has… check when adding it to the
 * JsonBuilder.
 */
package com.syrorex.payloads;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;

public class SetLocalRouterRecord
	{
	public static final String VENDOR_ID 	= "OpConnect SetLocalRouter";

	/**
	 * Protocol names stored in _protocol and compared ignoring case; each pairs with a private
	 * code below (WEP 1, WPA 2, EAP 3) that is carried in the JSON Protocol field.
	 */
	public static String WEP_PROTOCOL  = "NONE";
	public static String WPA_PROTOCOL  = "WPA-PSK";
	public static String EAP_PROTOCOL  = "WPA-EAP";

	/**
	 * EAP method names stored in _method; they pair with the codes 10, 20 and 30 carried in the
	 * JSON EapMethod field.
	 */
	public static String TLS_METHOD  = "TLS";
	public static String PEAP_METHOD = "PEAP";
	public static String TTLS_METHOD = "TTLS";

	private static int WEP_CODE  = 1;
	private static int WPA_CODE  = 2;
	private static int EAP_CODE  = 3;

	private static int TLS_CODE  = 10;
	private static int PEAP_CODE = 20;
	private static int TTLS_CODE = 30;

	/**
	 * -1 means no station id, and serialize then leaves StationId out, so a real id of -1 can't be
	 * sent.
	 */
	private int _stationId;
	private String _ssid;
	private boolean _isHidden;
	private String _bssid;
	private String _protocol;
	/**
	 * Stays empty until an EAP method is set, which keeps EapMethod out of the JSON for WEP and
	 * WPA records.
	 */
	private String _method;
	private String _identity;
	private String _anonymousIdentity;
	private String _caCertFilename;
	private String _clientCertFilename;
	private String _privateKeyFilename;
	private String _privateKeyPassword;
	private String _phase1;
	private String _phase2;
	private String _passCode;
	private boolean _isHexValue;
	private boolean _suppressTestAndReboot;

	/**
	 * Puts every field in its unset state: -1 for the station, empty strings, false flags and
	 * WPA-PSK as the protocol. Each constructor calls this first so the has… checks in serialize
	 * always test non-null values.
	 */
	private void initialize()
		{
		_stationId 		  	  = -1;
		_ssid 				  = "";
		_isHidden 			  = false;
		_bssid 				  = "";
		_protocol			  = WPA_PROTOCOL;
		_method				  = "";
		_identity			  = "";
		_anonymousIdentity	  = "";
		_caCertFilename		  = "";
		_clientCertFilename	  = "";
		_privateKeyFilename	  = "";
		_privateKeyPassword	  = "";
		_phase1				  = "";
		_phase2				  = "";
		_passCode			  = "";
		_isHexValue			  = false;
		_suppressTestAndReboot = false;
		}

	/**
	 * Sets only which router is meant; the protocol stays WPA-PSK and every credential field stays
	 * empty until a provide… call fills it.
	 */
	public SetLocalRouterRecord( int stationId, String routerSsid, boolean ssidHidden, String routerBssid )
		{
		initialize();

		setStationId( stationId );
		setSsid( routerSsid );
		setSsidHidden( ssidHidden );
		setBssid( routerBssid );
		}

	public SetLocalRouterRecord()
		{
		initialize();
		}

	/**
	 * Reads tokens until the parser reports type 0. A token is applied only when both its name and
	 * its value type match, so StationId sent as the string "7" is skipped and -1 remains; unknown
	 * names are skipped too, and a name given twice ends with the later value. Protocol and
	 * EapMethod arrive as codes and are stored as names, for example Protocol 3 becomes WPA-EAP.
	 */
	public SetLocalRouterRecord( String json )
		{
		initialize();

		JsonParser parser = new JsonParser( json );

		// a token type of 0 marks the end of the data
		int peek = parser.peekAtNextToken();
		while( peek != 0 )
			{
			JsonToken token = parser.read();

			if( token.isName( "StationId" ) && token.isNumericType() )
				setStationId( token.getIntegerValue() );
			else if( token.isName( "RouterSsid" ) && token.isStringType() )
				setSsid( token.getStringValue() );
			else if( token.isName( "HiddenSsid" ) && token.isBooleanType() )
				setSsidHidden( token.getBooleanValue() );
			else if( token.isName( "RouterBssid" ) && token.isStringType() )
				setBssid( token.getStringValue() );
			else if( token.isName( "Protocol" ) && token.isNumericType() )
				setProtocol( token.getIntegerValue() );
			else if( token.isName( "EapMethod" ) && token.isNumericType() )
				setMethod( token.getIntegerValue() );
			else if( token.isName( "Identity" ) && token.isStringType() )
				setIdentity( token.getStringValue() );
			else if( token.isName( "AnonymousIden" ) && token.isStringType() )
				setAnonymousIdentity( token.getStringValue() );
			else if( token.isName( "CaFilename" ) && token.isStringType() )
				setCaCertFilename( token.getStringValue() );
			else if( token.isName( "ClientFilename" ) && token.isStringType() )
				setClientCertFilename( token.getStringValue() );
			else if( token.isName( "PrivateKeyFilename" ) && token.isStringType() )
				setPrivateKeyFilename( token.getStringValue() );
			else if( token.isName( "PrivateKeyPassword" ) && token.isStringType() )
				setPrivateKeyPassword( token.getStringValue() );
			else if( token.isName( "Phase1" ) && token.isStringType() )
				setPhase1( token.getStringValue() );
			else if( token.isName( "Phase2" ) && token.isStringType() )
				setPhase2( token.getStringValue() );
			else if( token.isName( "RouterPasscode" ) && token.isStringType() )
				setPasscode( token.getStringValue() );
			else if( token.isName( "HexKeyValue" ) && token.isBooleanType() )
				setHexKey( token.getBooleanValue() );
			else if( token.isName( "SuppressTestKeyValue" ) && token.isBooleanType() )
				setSuppressTestAndReboot( token.getBooleanValue() );

			peek = parser.peekAtNextToken();
			}
		}
	
	/**
	 * Overwrites the same four values the four-argument constructor sets and leaves any
	 * credentials already stored in place.
	 */
	public void provideDatabaseValues( int stationId, String routerSsid, boolean ssidHidden, String routerBssid )
		{
		setStationId( stationId );
		setSsid( routerSsid );
		setSsidHidden( ssidHidden );
		setBssid( routerBssid );
		}
	
	/**
	 * Only protocol and passcode change; a method, identity, file names or phase values from an
	 * earlier provide… call stay set and are still serialized.
	 */
	public void provideWpaCredentials( String passcode )
		{
		setProtocol( WPA_CODE );
		setPasscode( passcode );
		}
	
	public void suppressTestAndReboot()
		{
		setSuppressTestAndReboot( true );
		}
	
	/**
	 * Selects WPA-EAP with the TLS method and stores all six credential values; the anonymous
	 * identity and phase fields keep whatever they held.
	 */
	public void provideTlsCredentials( String identity, String passcode, String caFilename, String clientFilename, 
									   String privateKeyFilename, String privateKeyPassword )
		{
		setProtocol( EAP_CODE );
		setMethod( TLS_CODE );
		setIdentity( identity );
		setPasscode( passcode );
		setCaCertFilename( caFilename );
		setClientCertFilename( clientFilename );
		setPrivateKeyFilename( privateKeyFilename );
		setPrivateKeyPassword( privateKeyPassword );
		}
	
	/**
	 * Same pattern with the PEAP method; the client certificate and private-key fields are not
	 * touched.
	 */
	public void providePeapCredentials( String identity, String passcode, String caFilename, String phase1, String phase2 )
		{
		setProtocol( EAP_CODE );
		setMethod( PEAP_CODE );
		setIdentity( identity );
		setPasscode( passcode );
		setCaCertFilename( caFilename );
		setPhase1( phase1 );
		setPhase2( phase2 );
		}
	
	/**
	 * TTLS variant: stores the anonymous identity and phase2, but neither phase1 nor a client
	 * certificate or private key.
	 */
	public void provideTtlsCredentials( String identity, String anonymousIdentity, String passcode, String caFilename, String phase2 )
		{
		setProtocol( EAP_CODE );
		setMethod( TTLS_CODE );
		setIdentity( identity );
		setAnonymousIdentity( anonymousIdentity );
		setPasscode( passcode );
		setCaCertFilename( caFilename );
		setPhase2( phase2 );
		}
	
	/**
	 * Selects the WEP_PROTOCOL name; isHex only goes into the JSON while that protocol is set, as
	 * hasHexKey decides.
	 */
	public void provideWepCredentials( String passcode, boolean isHex )
		{
		setProtocol( WEP_CODE );
		setPasscode( passcode );
		setHexKey( isHex );
		}
	
	private boolean hasStationId()
		{
		return _stationId != -1;
		}

	public int getStationId()
		{
		return _stationId;
		}

	private boolean hasSsid()
		{
		// The has… checks treat an empty string as unset and need the field to be non-null,
		// because equalsIgnoreCase is called on it; a null passed to a setter makes serialize
		// throw here.
		return !_ssid.equalsIgnoreCase( "" );
		}

	public String getSsid()
		{
		return _ssid;
		}
	
	public boolean isSsidHidden()
		{
		return _isHidden;
		}

	private boolean hasBssid()
		{
		return !_bssid.equalsIgnoreCase( "" );
		}

	public String getBssid()
		{
		return _bssid;
		}

	private boolean hasProtocol()
		{
		// _protocol starts as WPA-PSK and setProtocol only stores one of the three protocol names,
		// so with the values above this is always true and Protocol is always written.
		return !_protocol.equalsIgnoreCase( "" );
		}

	public String getProtocol()
		{
		return _protocol;
		}

	/**
	 * Turns the stored name back into its code, ignoring case; a name matching none of the three
	 * gives 2, the WPA code. For example, WPA-EAP gives 3.
	 */
	private int getProtocolCode()
		{
		// WPA default
		int protocolCode = WPA_CODE;

		String protocol = getProtocol();
		if( protocol.equalsIgnoreCase( WEP_PROTOCOL ) ) 
			protocolCode = WEP_CODE;
		else if( protocol.equalsIgnoreCase( WPA_PROTOCOL ) ) 
			protocolCode = WPA_CODE;
		else if( protocol.equalsIgnoreCase( EAP_PROTOCOL ) ) 
			protocolCode = EAP_CODE;

		return protocolCode;
		}

	private boolean hasMethod()
		{
		return !_method.equalsIgnoreCase( "" );
		}

	public String getMethod()
		{
		return _method;
		}

	/**
	 * Same mapping for the EAP method, with 10 (TLS) for anything unmatched. serialize calls this
	 * even while _method is empty, but passes hasMethod as the flag for the field.
	 */
	private int getMethodCode()
		{
		// TLS default
		int methodCode = TLS_CODE;

		String method = getMethod();
		if( method.equalsIgnoreCase( TLS_METHOD ) ) 
			methodCode = TLS_CODE;
		else if( method.equalsIgnoreCase( PEAP_METHOD ) ) 
			methodCode = PEAP_CODE;
		else if( method.equalsIgnoreCase( TTLS_METHOD ) ) 
			methodCode = TTLS_CODE;

		return methodCode;
		}

	private boolean hasIdentity()
		{
		return !_identity.equalsIgnoreCase( "" );
		}

	public String getIdentity()
		{
		return _identity;
		}

	private boolean hasAnonymousIdentity()
		{
		return !_anonymousIdentity.equalsIgnoreCase( "" );
		}

	public String getAnonymousIdentity()
		{
		return _anonymousIdentity;
		}

	private boolean hasCaFile()
		{
		return !_caCertFilename.equalsIgnoreCase( "" );
		}

	public String getCaCertFilename()
		{
		return _caCertFilename;
		}

	private boolean hasClientFile()
		{
		return !_clientCertFilename.equalsIgnoreCase( "" );
		}

	public String getClientCertFilename()
		{
		return _clientCertFilename;
		}

	private boolean hasPrivateKeyFile()
		{
		return !_privateKeyFilename.equalsIgnoreCase( "" );
		}

	public String getPrivateKeyFilename()
		{
		return _privateKeyFilename;
		}

	private boolean hasPrivateKeyPasswd()
		{
		return !_privateKeyPassword.equalsIgnoreCase( "" );
		}

	public String getPrivateKeyPassword()
		{
		return _privateKeyPassword;
		}

	private boolean hasPhase1()
		{
		return !_phase1.equalsIgnoreCase( "" );
		}

	public String getPhase1()
		{
		return _phase1;
		}

	private boolean hasPhase2()
		{
		return !_phase2.equalsIgnoreCase( "" );
		}

	public String getPhase2()
		{
		return _phase2;
		}

	/**
	 * True only for WPA-EAP with a non-empty passcode; a WPA or WEP passcode gives false.
	 */
	public boolean hasEapPassword()
		{
		return _protocol.equalsIgnoreCase( EAP_PROTOCOL ) && hasPasscode();
		}

	private boolean hasPasscode()
		{
		return !_passCode.equalsIgnoreCase( "" );
		}

	public String getPasscode()
		{
		return _passCode;
		}

	/**
	 * Tests only whether the protocol is WEP_PROTOCOL, whatever _isHexValue holds; serialize uses
	 * it as the flag for HexKeyValue.
	 */
	public boolean hasHexKey()
		{
		return _protocol.equalsIgnoreCase( WEP_PROTOCOL );
		}

	private boolean isHexKeyValue()
		{
		return _isHexValue;
		}

	/**
	 * Returns the flag itself, so SuppressTestKeyValue is flagged for output only when it is true,
	 * and false reads back the same as absent.
	 */
	public boolean hasSuppressTestAndRebootKey()
		{
		return _suppressTestAndReboot;
		}

	public boolean isSuppressTestAndReboot()
		{
		return _suppressTestAndReboot;
		}

	private void setStationId( int stationId )
		{
		_stationId = stationId;
		}

	private void setSsid( String ssid )
		{
		_ssid = ssid;
		}

	private void setSsidHidden( boolean isHidden )
		{
		_isHidden = isHidden;
		}

	private void setBssid( String bssid )
		{
		_bssid = bssid;
		}

	/**
	 * Maps a code to a protocol name. Any code other than 1, 2 or 3 falls back to WPA-PSK, so
	 * Protocol 7 in JSON is stored as WPA-PSK.
	 */
	private void setProtocol( int protocolCode )
		{
		String protocol = WPA_PROTOCOL;
		if( protocolCode == WEP_CODE ) 
			protocol = WEP_PROTOCOL;
		else if( protocolCode == WPA_CODE ) 
			protocol = WPA_PROTOCOL;
		else if( protocolCode == EAP_CODE ) 
			protocol = EAP_PROTOCOL;

		_protocol = protocol;
		}

	/**
	 * Maps a code to a method name. An unknown code such as 15 becomes TLS, so _method is never
	 * empty once this has run.
	 */
	private void setMethod( int methodCode )
		{
		String method = TLS_METHOD;
		if( methodCode == TLS_CODE ) 
			method = TLS_METHOD;
		else if( methodCode == PEAP_CODE ) 
			method = PEAP_METHOD;
		else if( methodCode == TTLS_CODE ) 
			method = TTLS_METHOD;

		_method = method;
		}

	private void setIdentity( String identity )
		{
		_identity = identity;
		}

	private void setAnonymousIdentity( String anonymousIdentity )
		{
		_anonymousIdentity = anonymousIdentity;
		}

	private void setCaCertFilename( String caCertFilename )
		{
		_caCertFilename = caCertFilename;
		}

	private void setClientCertFilename( String clientCertFilename )
		{
		_clientCertFilename = clientCertFilename;
		}

	private void setPrivateKeyFilename( String privateKeyFilename )
		{
		_privateKeyFilename = privateKeyFilename;
		}

	private void setPrivateKeyPassword( String privateKeyPassword )
		{
		_privateKeyPassword = privateKeyPassword;
		}

	private void setPhase1( String phase1 )	
		{
		_phase1 = phase1;
		}
	
	private void setPhase2( String phase2 )
		{
		_phase2 = phase2;
		}

	private void setPasscode( String passcode )
		{
		_passCode = passcode;
		}
	
	private void setHexKey( boolean isHex )
		{
		_isHexValue = isHex;
		}
	
	private void setSuppressTestAndReboot( boolean isSuppressed )
		{
		_suppressTestAndReboot = isSuppressed;
		}

	/**
	 * Each optional add gets a getter value and a has… result as its flag. The JSON constructor
	 * reads back the same names.
	 */
	public String serialize()
		{
		JsonBuilder jsonObject = new JsonBuilder();

		jsonObject.addOptionalIntegerField( 	"StationId", 				 getStationId(), 		hasStationId() );
		jsonObject.addOptionalStringField( 		"RouterSsid", 				 getSsid(),				hasSsid() );
		// HiddenSsid uses hasSsid as its flag rather than a check of its own, so the hidden flag
		// only goes with a non-empty SSID.
		jsonObject.addOptionalBooleanField(		"HiddenSsid",				isSsidHidden(),			hasSsid() );
		jsonObject.addOptionalStringField( 		"RouterBssid", 				 getBssid(), 			hasBssid() );
		// Protocol and EapMethod carry codes rather than names, the same ones the JSON constructor
		// reads, for example WPA-EAP goes out as 3.
		jsonObject.addOptionalIntegerField( 	"Protocol", 				 getProtocolCode(), 	hasProtocol() );
		jsonObject.addOptionalIntegerField( 	"EapMethod", 				 getMethodCode(), 		hasMethod() );
		jsonObject.addOptionalStringField( 		"Identity",					 getIdentity(), 		hasIdentity() );
		jsonObject.addOptionalStringField( 		"AnonymousIden",			 getAnonymousIdentity(),hasAnonymousIdentity() );
		jsonObject.addOptionalStringField( 		"CaFilename",				 getCaCertFilename(), 	hasCaFile() );
		jsonObject.addOptionalStringField( 		"ClientFilename", 			 getClientCertFilename(), hasClientFile() );
		jsonObject.addOptionalStringField( 		"PrivateKeyFilename", 		 getPrivateKeyFilename(), hasPrivateKeyFile() );
		jsonObject.addOptionalStringField( 		"PrivateKeyPassword",		 getPrivateKeyPassword(), hasPrivateKeyPasswd() );
		jsonObject.addOptionalStringField( 		"Phase1", 					 getPhase1(), 			hasPhase1() );
		jsonObject.addOptionalStringField( 		"Phase2", 					 getPhase2(), 			hasPhase2() );
		jsonObject.addOptionalStringField( 		"RouterPasscode",			 getPasscode(), 		hasPasscode() );
		// The flag for HexKeyValue depends on the protocol being WEP, not on _isHexValue, so a WPA
		// or EAP record never carries it.
		jsonObject.addOptionalBooleanField(		"HexKeyValue",				isHexKeyValue(), 		hasHexKey() );
		jsonObject.addOptionalBooleanField(		"SuppressTestKeyValue",		isSuppressTestAndReboot(),hasSuppressTestAndRebootKey() );

		return jsonObject.serialize();
		}
	}
