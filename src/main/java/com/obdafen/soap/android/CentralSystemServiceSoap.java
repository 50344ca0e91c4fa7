/*
 * Client proxy for a SOAP 1.2 central-system service. Each public operation fills a WS-Addressing
 * profile with its action name and gives execute an anonymous IWcfMethod: CreateSoapEnvelope
 * builds the request, and ProcessResult turns the reply body into the return value. execute builds
 * a new transport from url and timeOut, then the envelope, and sends it through sendRequest. It
 * logs the dumps when logging is on, throws any SOAP fault, and otherwise runs ProcessResult.
 * Every request carries a chargeBoxIdentity header in the service namespace, and the settings
 * fields are read again on each call, so changing them affects only later calls.
 */
package com.obdafen.soap.android;

import android.util.Log;

import com.easywsdl.exksoap2.transport.AdvancedHttpTransportSE;
import com.easywsdl.exksoap2.transport.AdvancedHttpsTransportSE;
import com.easywsdl.exksoap2.ws_specifications.addressing.WS_Addressing;
import com.easywsdl.exksoap2.ws_specifications.profile.WS_Profile;
import com.alvonix.opconnect.OpConnectApplication;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.transport.Transport;
import org.kxml2.kdom.Element;

/**
 * Holds only settings. Each call builds its own transport, envelope and profile, and calls never
 * write the fields.
 */
public class CentralSystemServiceSoap
{

	/**
	 * Endpoint used both to build the transport in createTransport and as the WS-Addressing To
	 * value of every operation. The url constructors replace this local-host default.
	 */
	String url = "http://localhost/Ocpp/CentralSystemService/";
	/**
	 * Timeout handed to both transport types, in milliseconds as ksoap2 transports take it, so
	 * 60000 is one minute.
	 */
	int timeOut = 60000;
	
	/**
	 * Copied into the transport's debug flag by execute. When true, the request and response dumps
	 * are written to the Android log unless the application's release flag is set.
	 */
	public boolean enableLogging;

	/**
	 * Extra HTTP headers passed as they are to every call. The field stays null unless a caller
	 * assigns it.
	 */
	public List<HeaderProperty> httpHeaders;

	/**
	 * Two-step contract driven by execute: CreateSoapEnvelope runs once before the request is
	 * sent, and ProcessResult runs once afterwards, only when the reply body is not a SoapFault.
	 */
	interface IWcfMethod
	{
		ExtendedSoapSerializationEnvelope CreateSoapEnvelope() throws Exception;

		Object ProcessResult(ExtendedSoapSerializationEnvelope envelope, Object result) throws Exception;
	}

	public CentralSystemServiceSoap()
	{

	}

	/**
	 * Keeps the default sixty-second timeout and replaces only the endpoint.
	 */
	public CentralSystemServiceSoap(String url)
	{
		this.url = url;
	}

	/**
	 * Sets both endpoint and timeout. Neither value is checked here; a bad URL shows up only when
	 * createTransport runs.
	 */
	public CentralSystemServiceSoap(String url, int timeOut)
	{
		this.url = url;
		this.timeOut = timeOut;
	}

	/**
	 * Picks the transport type from the scheme of url, building a new transport on every call so
	 * no connection state carries over between operations.
	 */
	protected Transport createTransport()
	{
		URI uri;
		try
		{
			uri = new URI(this.url);
			// The scheme comparison ignores case, so an upper-case HTTPS scheme also takes the
			// secure branch. Any other scheme falls through to the plain transport.
			if (uri.getScheme().equalsIgnoreCase("https"))
			{
				// URI.getPort returns -1 when the URL names no port. So an https URL without a
				// port gives 443, while one with an explicit port keeps it.
				int port = uri.getPort() > 0 ? uri.getPort() : 443;
				// The secure transport takes host, port and path separately. Any query part of the
				// URL is not passed on here.
				return new AdvancedHttpsTransportSE(uri.getHost(), port, uri.getPath(), this.timeOut);
			}
			else
			{
				// The plain transport receives the whole URL string unchanged, with no port
				// defaulting.
				return new AdvancedHttpTransportSE(this.url, this.timeOut);
			}
		}
		catch (URISyntaxException e)
		{
			// A URL that does not parse yields null instead of an exception.
			return null;
		}
	}

	/**
	 * Copied into each new envelope by createEnvelope, so setting it affects only envelopes built
	 * afterwards.
	 */
	public boolean createClassesForAny = false;

	protected ExtendedSoapSerializationEnvelope createEnvelope()
	{
		// Each call gets a fresh SOAP 1.2 envelope, so headers and bodies from an earlier
		// operation never reach the next one.
		ExtendedSoapSerializationEnvelope envelope = new ExtendedSoapSerializationEnvelope(SoapEnvelope.VER12);
		envelope.createClassesForAny = this.createClassesForAny;
		return envelope;
	}

	/**
	 * The first argument is the action string that execute passes on, not an endpoint; the
	 * endpoint is already inside the transport. The call is chosen by the transport's runtime
	 * type. The list that call returns goes back to execute, which ignores it and reads the reply
	 * from envelope.bodyIn instead.
	 */
	protected List sendRequest(String requestURL, ExtendedSoapSerializationEnvelope envelope, Transport transport, WS_Profile profile)
			throws Exception
	{
		if (transport instanceof AdvancedHttpTransportSE)
		{
			return ((AdvancedHttpTransportSE) transport).call(requestURL, envelope, this.httpHeaders, null, profile);
		}
		else
		{
			return ((AdvancedHttpsTransportSE) transport).call(requestURL, envelope, this.httpHeaders, null, profile);
		}
	}

	/**
	 * Maps a reply body to destObj in one of three ways, or returns null. A primitive whose own
	 * name equals resultName is converted. A complex object that has a child property named
	 * resultName has that child converted. A complex object that is itself named resultName is
	 * converted whole. For example, a body with an idTagInfo child and resultName "idTagInfo"
	 * takes the second way.
	 */
	@SuppressWarnings("rawtypes")
	Object getResult(Class destObj, Object source, String resultName, ExtendedSoapSerializationEnvelope __envelope) throws Exception
	{
		if (source == null)
		{
			return null;
		}
		if (source instanceof SoapPrimitive)
		{
			SoapPrimitive soap = (SoapPrimitive) source;
			// A primitive that carries a different name falls through to the final null rather
			// than being converted.
			if (soap.getName().equals(resultName))
			{
				Object instance = __envelope.get(source, destObj, false);
				return instance;
			}
		}
		else
		{
			SoapObject soap = (SoapObject) source;
			// The child property is tried before the object's own name. So an element named
			// resultName that also has a child of that name yields the child.
			if (soap.hasProperty(resultName))
			{
				Object j = soap.getProperty(resultName);
				// The property is present but empty, which gives null without asking the envelope
				// to convert anything.
				if (j == null)
				{
					return null;
				}
				Object instance = __envelope.get(j, destObj, false);
				return instance;
			}
			else if (soap.getName().equals(resultName))
			{
				Object instance = __envelope.get(source, destObj, false);
				return instance;
			}
		}

		// No branch matched, so callers receive null, not an exception, when the expected element
		// is absent.
		return null;
	}

	/**
	 * Sends an authorizeRequest with the idTag and returns the idTagInfo element of the reply,
	 * converted to IdTagInfo, or null when the reply has none.
	 */
	public IdTagInfo Authorize(final String idTag, final String chargeBoxIdentity) throws Exception
	{
		// The profile is built per call. To repeats url, and Action must match the action string
		// passed to execute below.
		WS_Profile profile = new WS_Profile();
		profile.Addressing = new WS_Addressing();
		profile.Addressing.To = url;
		profile.Addressing.ReplyTo = "http://www.w3.org/2005/08/addressing/anonymous";
		profile.Addressing.Action = "/Authorize";
		profile.Addressing.Enabled = true;
		return (IdTagInfo) this.execute(new IWcfMethod()
		{
			@Override
			public ExtendedSoapSerializationEnvelope CreateSoapEnvelope()
			{
				ExtendedSoapSerializationEnvelope __envelope = createEnvelope();

				// Starts from any headers the envelope already holds, so the identity header is
				// appended to them rather than replacing them.
				List<Element> headers;
				if (__envelope.headerOut == null)
				{
					headers = new ArrayList<>();
				}
				else
				{
					headers = new ArrayList<Element>(Arrays.asList(__envelope.headerOut));
				}

				// A null chargeBoxIdentity becomes the library's nil-element marker instead of
				// null, so a header element is still added.
				headers.add(Helper.convertToHeader(chargeBoxIdentity == null ? SoapPrimitive.NullNilElement : chargeBoxIdentity, "urn://Ocpp/Cs/2015/10/", "chargeBoxIdentity"));
				__envelope.headerOut = headers.toArray(new Element[headers.size()]);

				// The root element name and namespace together identify the operation inside the
				// body.
				SoapObject _rootSoap = new SoapObject("urn://Ocpp/Cs/2015/10/", "authorizeRequest");
				__envelope.setOutputSoapObject(_rootSoap);

				// idTag is set as given, with no null marker, unlike the optional fields of the
				// other operations.
				PropertyInfo __info = new PropertyInfo();
				__info.namespace = "urn://Ocpp/Cs/2015/10/";
				__info.name = "idTag";
				__info.type = PropertyInfo.STRING_CLASS;
				__info.setValue(idTag);
				_rootSoap.addProperty(__info);

				return __envelope;
			}

			@SuppressWarnings("rawtypes")
			@Override
			public Object ProcessResult(ExtendedSoapSerializationEnvelope __envelope, Object resultObj) throws Exception
			{
				// The name "idTagInfo" is what getResult searches for, first as a child property
				// and then as the body's own name.
				IdTagInfo __result = (IdTagInfo) getResult(IdTagInfo.class, resultObj, "idTagInfo", __envelope);
				return __result;
			}

		}, "/Authorize", profile);

	}

	/**
	 * Sends a bootNotificationRequest. Vendor and model are sent as given; the other seven fields
	 * are optional, and each is replaced by the library's skip marker when null. Returns the reply
	 * converted to BootNotificationResponse.
	 */
	public BootNotificationResponse BootNotification(final String chargePointVendor, final String chargePointModel, final String chargePointSerialNumber,
			final String chargeBoxSerialNumber, final String firmwareVersion, final String iccid, final String imsi, final String meterType, final String meterSerialNumber, final String chargeBoxIdentity) throws Exception
	{
		WS_Profile profile = new WS_Profile();
		profile.Addressing = new WS_Addressing();
		profile.Addressing.To = url;
		profile.Addressing.ReplyTo = "http://www.w3.org/2005/08/addressing/anonymous";
		profile.Addressing.Action = "/BootNotification";
		profile.Addressing.Enabled = true;
		return (BootNotificationResponse) this.execute(new IWcfMethod()
		{
			@Override
			public ExtendedSoapSerializationEnvelope CreateSoapEnvelope()
			{
				ExtendedSoapSerializationEnvelope __envelope = createEnvelope();

				List<Element> headers;
				if (__envelope.headerOut == null)
				{
					headers = new ArrayList<>();
				}
				else
				{
					headers = new ArrayList<Element>(Arrays.asList(__envelope.headerOut));
				}

				// Same identity-header step as in every operation, so each request carries the box
				// identity in its header.
				headers.add(Helper.convertToHeader(chargeBoxIdentity == null ? SoapPrimitive.NullNilElement : chargeBoxIdentity, "urn://Ocpp/Cs/2015/10/", "chargeBoxIdentity"));
				__envelope.headerOut = headers.toArray(new Element[headers.size()]);

				SoapObject _rootSoap = new SoapObject("urn://Ocpp/Cs/2015/10/", "bootNotificationRequest");
				__envelope.setOutputSoapObject(_rootSoap);

				PropertyInfo __info = new PropertyInfo();
				__info.namespace = "urn://Ocpp/Cs/2015/10/";
				// Properties are added in this order, and the body elements are written in the
				// same order. Keep it if the service expects a fixed sequence.
				__info.name = "chargePointVendor";
				__info.type = PropertyInfo.STRING_CLASS;
				__info.setValue(chargePointVendor);
				_rootSoap.addProperty(__info);

				__info = new PropertyInfo();
				__info.namespace = "urn://Ocpp/Cs/2015/10/";
				__info.name = "chargePointModel";
				__info.type = PropertyInfo.STRING_CLASS;
				__info.setValue(chargePointModel);
				_rootSoap.addProperty(__info);

				__info = new PropertyInfo();
				__info.namespace = "urn://Ocpp/Cs/2015/10/";
				__info.name = "chargePointSerialNumber";
				__info.type = PropertyInfo.STRING_CLASS;
				// From here on, each null argument becomes SoapPrimitive.NullSkip instead of null,
				// which marks the field as optional for the serializer.
				__info.setValue(chargePointSerialNumber == null ? SoapPrimitive.NullSkip : chargePointSerialNumber);
				_rootSoap.addProperty(__info);

				__info = new PropertyInfo();
				__info.namespace = "urn://Ocpp/Cs/2015/10/";
				__info.name = "chargeBoxSerialNumber";
				__info.type = PropertyInfo.STRING_CLASS;
				__info.setValue(chargeBoxSerialNumber == null ? SoapPrimitive.NullSkip : chargeBoxSerialNumber);
				_rootSoap.addProperty(__info);

				__info = new PropertyInfo();
				__info.namespace = "urn://Ocpp/Cs/2015/10/";
				__info.name = "firmwareVersion";
				__info.type = PropertyInfo.STRING_CLASS;
				__info.setValue(firmwareVersion == null ? SoapPrimitive.NullSkip : firmwareVersion);
				_rootSoap.addProperty(__info);

				__info = new PropertyInfo();
				__info.namespace = "urn://Ocpp/Cs/2015/10/";
				__info.name = "iccid";
				__info.type = PropertyInfo.STRING_CLASS;
				__info.setValue(iccid == null ? SoapPrimitive.NullSkip : iccid);
				_rootSoap.addProperty(__info);

				__info = new PropertyInfo();
				__info.namespace = "urn://Ocpp/Cs/2015/10/";
				__info.name = "imsi";
				__info.type = PropertyInfo.STRING_CLASS;
				__info.setValue(imsi == null ? SoapPrimitive.NullSkip : imsi);
				_rootSoap.addProperty(__info);

				__info = new PropertyInfo();
				__info.namespace = "urn://Ocpp/Cs/2015/10/";
				__info.name = "meterType";
				__info.type = PropertyInfo.STRING_CLASS;
				__info.setValue(meterType == null ? SoapPrimitive.NullSkip : meterType);
				_rootSoap.addProperty(__info);

				__info = new PropertyInfo();
				__info.namespace = "urn://Ocpp/Cs/2015/10/";
				__info.name = "meterSerialNumber";
				__info.type = PropertyInfo.STRING_CLASS;
				__info.setValue(meterSerialNumber == null ? SoapPrimitive.NullSkip : meterSerialNumber);
				_rootSoap.addProperty(__info);

				return __envelope;
			}

			@SuppressWarnings("rawtypes")
			@Override
			public Object ProcessResult(ExtendedSoapSerializationEnvelope __envelope, Object resultObj) throws Exception
			{
				// Here resultName is the response type's own element name, so getResult can match
				// either a child of that name or the body itself.
				BootNotificationResponse __result = (BootNotificationResponse) getResult(BootNotificationResponse.class, resultObj, "bootNotificationResponse", __envelope);
				return __result;
			}

		}, "/BootNotification", profile);

	}

	/**
	 * Sends a dataTransferRequest with a required vendorId and optional messageId and data.
	 * Returns the reply converted to DataTransferResponse.
	 */
	public DataTransferResponse DataTransfer(final String vendorId, final String messageId, final String data, final String chargeBoxIdentity) throws Exception
	{
		WS_Profile profile = new WS_Profile();
		profile.Addressing = new WS_Addressing();
		profile.Addressing.To = url;
		profile.Addressing.ReplyTo = "http://www.w3.org/2005/08/addressing/anonymous";
		profile.Addressing.Action = "/DataTransfer";
		profile.Addressing.Enabled = true;
		return (DataTransferResponse) this.execute(new IWcfMethod()
		{
			@Override
			public ExtendedSoapSerializationEnvelope CreateSoapEnvelope()
			{
				ExtendedSoapSerializationEnvelope __envelope = createEnvelope();

				List<Element> headers;
				if (__envelope.headerOut == null)
				{
					headers = new ArrayList<>();
				}
				else
				{
					headers = new ArrayList<Element>(Arrays.asList(__envelope.headerOut));
				}

				headers.add(Helper.convertToHeader(chargeBoxIdentity == null ? SoapPrimitive.NullNilElement : chargeBoxIdentity, "urn://Ocpp/Cs/2015/10/", "chargeBoxIdentity"));
				__envelope.headerOut = headers.toArray(new Element[headers.size()]);

				SoapObject _rootSoap = new SoapObject("urn://Ocpp/Cs/2015/10/", "dataTransferRequest");
				__envelope.setOutputSoapObject(_rootSoap);

				PropertyInfo __info = new PropertyInfo();
				__info.namespace = "urn://Ocpp/Cs/2015/10/";
				__info.name = "vendorId";
				__info.type = PropertyInfo.STRING_CLASS;
				__info.setValue(vendorId);
				_rootSoap.addProperty(__info);

				__info = new PropertyInfo();
				__info.namespace = "urn://Ocpp/Cs/2015/10/";
				__info.name = "messageId";
				__info.type = PropertyInfo.STRING_CLASS;
				// messageId and data take the skip marker when null, while vendorId above is set
				// even when null.
				__info.setValue(messageId == null ? SoapPrimitive.NullSkip : messageId);
				_rootSoap.addProperty(__info);

				__info = new PropertyInfo();
				__info.namespace = "urn://Ocpp/Cs/2015/10/";
				__info.name = "data";
				__info.type = PropertyInfo.STRING_CLASS;
				__info.setValue(data == null ? SoapPrimitive.NullSkip : data);
				_rootSoap.addProperty(__info);

				return __envelope;
			}

			@SuppressWarnings("rawtypes")
			@Override
			public Object ProcessResult(ExtendedSoapSerializationEnvelope __envelope, Object resultObj) throws Exception
			{
				// A body without a dataTransferResponse element or name gives null through
				// getResult.
				DataTransferResponse __result = (DataTransferResponse) getResult(DataTransferResponse.class, resultObj, "dataTransferResponse", __envelope);
				return __result;
			}

		}, "/DataTransfer", profile);

	}

	/**
	 * Sends a diagnostics status and returns nothing. A SOAP fault in the reply is still thrown by
	 * execute before ProcessResult runs.
	 */
	public void DiagnosticsStatusNotification(final Enums.DiagnosticsStatus status, final String chargeBoxIdentity) throws Exception
	{
		WS_Profile profile = new WS_Profile();
		profile.Addressing = new WS_Addressing();
		profile.Addressing.To = url;
		profile.Addressing.ReplyTo = "http://www.w3.org/2005/08/addressing/anonymous";
		profile.Addressing.Action = "/DiagnosticsStatusNotification";
		profile.Addressing.Enabled = true;
		this.execute(new IWcfMethod()
		{
			@Override
			public ExtendedSoapSerializationEnvelope CreateSoapEnvelope()
			{
				ExtendedSoapSerializationEnvelope __envelope = createEnvelope();

				List<Element> headers;
				if (__envelope.headerOut == null)
				{
					headers = new ArrayList<>();
				}
				else
				{
					headers = new ArrayList<Element>(Arrays.asList(__envelope.headerOut));
				}

				// chargeBoxIdentity is the only per-box value, and it travels in the header, not
				// in the body.
				headers.add(Helper.convertToHeader(chargeBoxIdentity == null ? SoapPrimitive.NullNilElement : chargeBoxIdentity, "urn://Ocpp/Cs/2015/10/", "chargeBoxIdentity"));
				__envelope.headerOut = headers.toArray(new Element[headers.size()]);

				SoapObject _rootSoap = new SoapObject("urn://Ocpp/Cs/2015/10/", "diagnosticsStatusNotificationRequest");
				__envelope.setOutputSoapObject(_rootSoap);

				PropertyInfo __info = new PropertyInfo();
				__info.namespace = "urn://Ocpp/Cs/2015/10/";
				__info.name = "status";
				__info.type = PropertyInfo.STRING_CLASS;
				// The enum is sent as its toString() text, so renaming an enum constant changes
				// what goes on the wire. A null status takes the skip marker.
				__info.setValue(status == null ? SoapPrimitive.NullSkip : status.toString());
				_rootSoap.addProperty(__info);

				return __envelope;
			}

			@SuppressWarnings("rawtypes")
			@Override
			public Object ProcessResult(ExtendedSoapSerializationEnvelope __envelope, Object resultObj) throws Exception
			{

				// The reply body is ignored; only the absence of a fault matters to the caller.
				return null;
			}

		}, "/DiagnosticsStatusNotification", profile);

	}

	/**
	 * Sends a firmware status with the same shape as the diagnostics notification. It returns
	 * nothing, and faults are still thrown.
	 */
	public void FirmwareStatusNotification(final Enums.FirmwareStatus status, final String chargeBoxIdentity) throws Exception
	{
		WS_Profile profile = new WS_Profile();
		profile.Addressing = new WS_Addressing();
		profile.Addressing.To = url;
		profile.Addressing.ReplyTo = "http://www.w3.org/2005/08/addressing/anonymous";
		profile.Addressing.Action = "/FirmwareStatusNotification";
		profile.Addressing.Enabled = true;
		this.execute(new IWcfMethod()
		{
			@Override
			public ExtendedSoapSerializationEnvelope CreateSoapEnvelope()
			{
				ExtendedSoapSerializationEnvelope __envelope = createEnvelope();

				List<Element> headers;
				if (__envelope.headerOut == null)
				{
					headers = new ArrayList<>();
				}
				else
				{
					headers = new ArrayList<Element>(Arrays.asList(__envelope.headerOut));
				}

				headers.add(Helper.convertToHeader(chargeBoxIdentity == null ? SoapPrimitive.NullNilElement : chargeBoxIdentity, "urn://Ocpp/Cs/2015/10/", "chargeBoxIdentity"));
				__envelope.headerOut = headers.toArray(new Element[headers.size()]);

				SoapObject _rootSoap = new SoapObject("urn://Ocpp/Cs/2015/10/", "firmwareStatusNotificationRequest");
				__envelope.setOutputSoapObject(_rootSoap);

				PropertyInfo __info = new PropertyInfo();
				__info.namespace = "urn://Ocpp/Cs/2015/10/";
				__info.name = "status";
				__info.type = PropertyInfo.STRING_CLASS;
				// As with the diagnostics status, the text comes from toString() and a null status
				// becomes the skip marker.
				__info.setValue(status == null ? SoapPrimitive.NullSkip : status.toString());
				_rootSoap.addProperty(__info);

				return __envelope;
			}

			@SuppressWarnings("rawtypes")
			@Override
			public Object ProcessResult(ExtendedSoapSerializationEnvelope __envelope, Object resultObj) throws Exception
			{

				// Any reply content is discarded.
				return null;
			}

		}, "/FirmwareStatusNotification", profile);

	}

	/**
	 * Sends an empty heartbeatRequest and returns the currentTime value from the reply as a Date,
	 * or null when it is absent or of another type.
	 */
	public Date Heartbeat(final String chargeBoxIdentity) throws Exception
	{
		WS_Profile profile = new WS_Profile();
		profile.Addressing = new WS_Addressing();
		profile.Addressing.To = url;
		profile.Addressing.ReplyTo = "http://www.w3.org/2005/08/addressing/anonymous";
		profile.Addressing.Action = "/Heartbeat";
		profile.Addressing.Enabled = true;
		return (Date) this.execute(new IWcfMethod()
		{
			@Override
			public ExtendedSoapSerializationEnvelope CreateSoapEnvelope()
			{
				ExtendedSoapSerializationEnvelope __envelope = createEnvelope();

				List<Element> headers;
				if (__envelope.headerOut == null)
				{
					headers = new ArrayList<>();
				}
				else
				{
					headers = new ArrayList<Element>(Arrays.asList(__envelope.headerOut));
				}

				headers.add(Helper.convertToHeader(chargeBoxIdentity == null ? SoapPrimitive.NullNilElement : chargeBoxIdentity, "urn://Ocpp/Cs/2015/10/", "chargeBoxIdentity"));
				__envelope.headerOut = headers.toArray(new Element[headers.size()]);

				// The root carries no properties; the identity header is the only data sent.
				SoapObject _rootSoap = new SoapObject("urn://Ocpp/Cs/2015/10/", "heartbeatRequest");
				__envelope.setOutputSoapObject(_rootSoap);

				return __envelope;
			}

			@SuppressWarnings("rawtypes")
			@Override
			public Object ProcessResult(ExtendedSoapSerializationEnvelope __envelope, Object resultObj) throws Exception
			{
				// The reply body is cast to SoapObject directly, without going through getResult.
				SoapObject result = (SoapObject) resultObj;
				Object j = result.getProperty("currentTime");
				// The check matches the exact SoapPrimitive class, not its subclasses. A
				// primitive's text is parsed by Helper.ConvertFromWebService, while a value
				// already deserialized as Date is returned as it is.
				if (j != null && j.getClass().equals(SoapPrimitive.class))
					return Helper.ConvertFromWebService(((SoapPrimitive) j).toString());
				else if (j != null && j instanceof Date)
					return (Date) j;
				return null;
			}

		}, "/Heartbeat", profile);

	}

	/**
	 * Sends a caller-built MeterValuesRequest object as the whole body instead of assembling
	 * properties here. The reply is ignored.
	 */
	public void MeterValues(final MeterValuesRequest meterValuesRequest, final String chargeBoxIdentity) throws Exception
	{
		WS_Profile profile = new WS_Profile();
		profile.Addressing = new WS_Addressing();
		profile.Addressing.To = url;
		profile.Addressing.ReplyTo = "http://www.w3.org/2005/08/addressing/anonymous";
		profile.Addressing.Action = "/MeterValues";
		profile.Addressing.Enabled = true;
		this.execute(new IWcfMethod()
		{
			@Override
			public ExtendedSoapSerializationEnvelope CreateSoapEnvelope()
			{
				ExtendedSoapSerializationEnvelope __envelope = createEnvelope();

				List<Element> headers;
				if (__envelope.headerOut == null)
				{
					headers = new ArrayList<>();
				}
				else
				{
					headers = new ArrayList<Element>(Arrays.asList(__envelope.headerOut));
				}

				headers.add(Helper.convertToHeader(chargeBoxIdentity == null ? SoapPrimitive.NullNilElement : chargeBoxIdentity, "urn://Ocpp/Cs/2015/10/", "chargeBoxIdentity"));
				__envelope.headerOut = headers.toArray(new Element[headers.size()]);
				// Registers the request class under its element name and namespace so the envelope
				// can serialize that object. new MeterValuesRequest().getClass() yields
				// MeterValuesRequest.class.
				__envelope.addMapping("urn://Ocpp/Cs/2015/10/", "meterValuesRequest", new MeterValuesRequest().getClass());
				// The caller's object becomes the body itself, so its fields must already be
				// filled before this call.
				__envelope.setOutputSoapObject(meterValuesRequest);
				return __envelope;
			}

			@SuppressWarnings("rawtypes")
			@Override
			public Object ProcessResult(ExtendedSoapSerializationEnvelope __envelope, Object resultObj) throws Exception
			{

				return null;
			}

		}, "/MeterValues", profile);
	}

	/**
	 * Sends a startTransactionRequest and returns the reply converted to StartTransactionResponse.
	 * connectorId, idTag and meterStart are set as given; timestamp and reservationId are
	 * optional.
	 */
	public StartTransactionResponse StartTransaction(final Integer connectorId, final String idTag, final Date timestamp, final Integer meterStart, final Integer reservationId, final String chargeBoxIdentity) throws Exception
	{
		WS_Profile profile = new WS_Profile();
		profile.Addressing = new WS_Addressing();
		profile.Addressing.To = url;
		profile.Addressing.ReplyTo = "http://www.w3.org/2005/08/addressing/anonymous";
		profile.Addressing.Action = "/StartTransaction";
		profile.Addressing.Enabled = true;
		return (StartTransactionResponse) this.execute(new IWcfMethod()
		{
			@Override
			public ExtendedSoapSerializationEnvelope CreateSoapEnvelope()
			{
				ExtendedSoapSerializationEnvelope __envelope = createEnvelope();

				List<Element> headers;
				if (__envelope.headerOut == null)
				{
					headers = new ArrayList<>();
				}
				else
				{
					headers = new ArrayList<Element>(Arrays.asList(__envelope.headerOut));
				}

				headers.add(Helper.convertToHeader(chargeBoxIdentity == null ? SoapPrimitive.NullNilElement : chargeBoxIdentity, "urn://Ocpp/Cs/2015/10/", "chargeBoxIdentity"));
				__envelope.headerOut = headers.toArray(new Element[headers.size()]);

				SoapObject _rootSoap = new SoapObject("urn://Ocpp/Cs/2015/10/", "startTransactionRequest");
				__envelope.setOutputSoapObject(_rootSoap);

				PropertyInfo __info = new PropertyInfo();
				__info.namespace = "urn://Ocpp/Cs/2015/10/";
				__info.name = "connectorId";
				// Integers are typed as INTEGER_CLASS, while enums and dates elsewhere go out as
				// strings.
				__info.type = PropertyInfo.INTEGER_CLASS;
				__info.setValue(connectorId);
				_rootSoap.addProperty(__info);

				__info = new PropertyInfo();
				__info.namespace = "urn://Ocpp/Cs/2015/10/";
				__info.name = "idTag";
				__info.type = PropertyInfo.STRING_CLASS;
				__info.setValue(idTag);
				_rootSoap.addProperty(__info);

				__info = new PropertyInfo();
				__info.namespace = "urn://Ocpp/Cs/2015/10/";
				__info.name = "timestamp";
				__info.type = PropertyInfo.STRING_CLASS;
				// The date is turned into text with Helper.getDateTimeFormat before sending, so
				// the wire format is set by that helper, not by the envelope.
				__info.setValue(timestamp == null ? SoapPrimitive.NullSkip : Helper.getDateTimeFormat().format(timestamp));
				_rootSoap.addProperty(__info);

				__info = new PropertyInfo();
				__info.namespace = "urn://Ocpp/Cs/2015/10/";
				__info.name = "meterStart";
				__info.type = PropertyInfo.INTEGER_CLASS;
				__info.setValue(meterStart);
				_rootSoap.addProperty(__info);

				__info = new PropertyInfo();
				__info.namespace = "urn://Ocpp/Cs/2015/10/";
				__info.name = "reservationId";
				__info.type = PropertyInfo.INTEGER_CLASS;
				// reservationId alone among the integers takes the skip marker. connectorId and
				// meterStart are set even when null.
				__info.setValue(reservationId == null ? SoapPrimitive.NullSkip : reservationId);
				_rootSoap.addProperty(__info);

				return __envelope;
			}

			@SuppressWarnings("rawtypes")
			@Override
			public Object ProcessResult(ExtendedSoapSerializationEnvelope __envelope, Object resultObj) throws Exception
			{
				StartTransactionResponse __result = (StartTransactionResponse) getResult(StartTransactionResponse.class, resultObj, "startTransactionResponse", __envelope);
				return __result;
			}

		}, "/StartTransaction", profile);

	}

	/**
	 * Sends a statusNotificationRequest with a required connectorId. Every other field takes the
	 * skip marker when null. Nothing is returned.
	 */
	public void StatusNotification(final Integer connectorId, final Enums.ChargePointStatus status, final Enums.ChargePointErrorCode errorCode, final String info, final Date timestamp, final String vendorId, final String vendorErrorCode, final String chargeBoxIdentity) throws Exception
	{
		WS_Profile profile = new WS_Profile();
		profile.Addressing = new WS_Addressing();
		profile.Addressing.To = url;
		profile.Addressing.ReplyTo = "http://www.w3.org/2005/08/addressing/anonymous";
		profile.Addressing.Action = "/StatusNotification";
		profile.Addressing.Enabled = true;
		this.execute(new IWcfMethod()
		{
			@Override
			public ExtendedSoapSerializationEnvelope CreateSoapEnvelope()
			{
				ExtendedSoapSerializationEnvelope __envelope = createEnvelope();

				List<Element> headers;
				if (__envelope.headerOut == null)
				{
					headers = new ArrayList<>();
				}
				else
				{
					headers = new ArrayList<Element>(Arrays.asList(__envelope.headerOut));
				}

				headers.add(Helper.convertToHeader(chargeBoxIdentity == null ? SoapPrimitive.NullNilElement : chargeBoxIdentity, "urn://Ocpp/Cs/2015/10/", "chargeBoxIdentity"));
				__envelope.headerOut = headers.toArray(new Element[headers.size()]);

				SoapObject _rootSoap = new SoapObject("urn://Ocpp/Cs/2015/10/", "statusNotificationRequest");
				__envelope.setOutputSoapObject(_rootSoap);

				PropertyInfo __info = new PropertyInfo();
				__info.namespace = "urn://Ocpp/Cs/2015/10/";
				__info.name = "connectorId";
				__info.type = PropertyInfo.INTEGER_CLASS;
				__info.setValue(connectorId);
				_rootSoap.addProperty(__info);

				__info = new PropertyInfo();
				__info.namespace = "urn://Ocpp/Cs/2015/10/";
				__info.name = "status";
				__info.type = PropertyInfo.STRING_CLASS;
				// Both enums are sent as their toString() text, in the same way as the other
				// status notifications.
				__info.setValue(status == null ? SoapPrimitive.NullSkip : status.toString());
				_rootSoap.addProperty(__info);

				__info = new PropertyInfo();
				__info.namespace = "urn://Ocpp/Cs/2015/10/";
				__info.name = "errorCode";
				__info.type = PropertyInfo.STRING_CLASS;
				__info.setValue(errorCode == null ? SoapPrimitive.NullSkip : errorCode.toString());
				_rootSoap.addProperty(__info);

				__info = new PropertyInfo();
				__info.namespace = "urn://Ocpp/Cs/2015/10/";
				__info.name = "info";
				__info.type = PropertyInfo.STRING_CLASS;
				__info.setValue(info == null ? SoapPrimitive.NullSkip : info);
				_rootSoap.addProperty(__info);

				__info = new PropertyInfo();
				__info.namespace = "urn://Ocpp/Cs/2015/10/";
				__info.name = "timestamp";
				__info.type = PropertyInfo.STRING_CLASS;
				// The timestamp uses the same helper format as StartTransaction.
				__info.setValue(timestamp == null ? SoapPrimitive.NullSkip : Helper.getDateTimeFormat().format(timestamp));
				_rootSoap.addProperty(__info);

				__info = new PropertyInfo();
				__info.namespace = "urn://Ocpp/Cs/2015/10/";
				__info.name = "vendorId";
				__info.type = PropertyInfo.STRING_CLASS;
				__info.setValue(vendorId == null ? SoapPrimitive.NullSkip : vendorId);
				_rootSoap.addProperty(__info);

				__info = new PropertyInfo();
				__info.namespace = "urn://Ocpp/Cs/2015/10/";
				__info.name = "vendorErrorCode";
				__info.type = PropertyInfo.STRING_CLASS;
				__info.setValue(vendorErrorCode == null ? SoapPrimitive.NullSkip : vendorErrorCode);
				_rootSoap.addProperty(__info);

				return __envelope;
			}

			@SuppressWarnings("rawtypes")
			@Override
			public Object ProcessResult(ExtendedSoapSerializationEnvelope __envelope, Object resultObj) throws Exception
			{

				// The reply is not read; only a fault would reach the caller, as a thrown
				// exception.
				return null;
			}

		}, "/StatusNotification", profile);

	}

	/**
	 * Sends a caller-built StopTransactionRequest as the body and returns the idTagInfo element of
	 * the reply, converted to IdTagInfo, or null when it is missing.
	 */
	public IdTagInfo StopTransaction(final StopTransactionRequest stopTransactionRequest, final String chargeBoxIdentity) throws Exception
	{
		WS_Profile profile = new WS_Profile();
		profile.Addressing = new WS_Addressing();
		profile.Addressing.To = url;
		profile.Addressing.ReplyTo = "http://www.w3.org/2005/08/addressing/anonymous";
		profile.Addressing.Action = "/StopTransaction";
		profile.Addressing.Enabled = true;
		return (IdTagInfo) this.execute(new IWcfMethod()
		{
			@Override
			public ExtendedSoapSerializationEnvelope CreateSoapEnvelope()
			{
				ExtendedSoapSerializationEnvelope __envelope = createEnvelope();

				List<Element> headers;
				if (__envelope.headerOut == null)
				{
					headers = new ArrayList<>();
				}
				else
				{
					headers = new ArrayList<Element>(Arrays.asList(__envelope.headerOut));
				}

				headers.add(Helper.convertToHeader(chargeBoxIdentity == null ? SoapPrimitive.NullNilElement : chargeBoxIdentity, "urn://Ocpp/Cs/2015/10/", "chargeBoxIdentity"));
				__envelope.headerOut = headers.toArray(new Element[headers.size()]);
				// The mapping is registered before the object is set as the body, as in
				// MeterValues. new StopTransactionRequest().getClass() yields
				// StopTransactionRequest.class.
				__envelope.addMapping("urn://Ocpp/Cs/2015/10/", "stopTransactionRequest", new StopTransactionRequest().getClass());
				__envelope.setOutputSoapObject(stopTransactionRequest);
				return __envelope;
			}

			@SuppressWarnings("rawtypes")
			@Override
			public Object ProcessResult(ExtendedSoapSerializationEnvelope __envelope, Object resultObj) throws Exception
			{
				// Uses the same lookup name as Authorize, so both operations return the same type.
				IdTagInfo __result = (IdTagInfo) getResult(IdTagInfo.class, resultObj, "idTagInfo", __envelope);
				return __result;
			}

		}, "/StopTransaction", profile);

	}

	/**
	 * Runs one round trip: the transport, then the envelope, then the send, then fault handling,
	 * then result conversion. The action string is passed to sendRequest only; the profile carries
	 * its own copy.
	 */
	protected Object execute(IWcfMethod wcfMethod, String action, WS_Profile profile) throws Exception
	{
		Transport __httpTransport = createTransport();
		// The debug flag must be set before sending, because the transport fills the dumps during
		// the call.
		__httpTransport.debug = this.enableLogging;
		// The envelope is built after the transport, and only once per call; ProcessResult later
		// receives this same envelope.
		final ExtendedSoapSerializationEnvelope __envelope = wcfMethod.CreateSoapEnvelope();

		try
		{
			sendRequest(action, __envelope, __httpTransport, profile);
		}
		finally
		{
			// Logging sits in finally, so the dumps are written even when sending throws.
			if (__httpTransport.debug)
			{
				// Each dump is logged only when present and the application's release flag is off.
				// With enableLogging on in a release build, nothing is logged.
				if (__httpTransport.requestDump != null && !OpConnectApplication.isRelease)
					Log.i("requestDump", __httpTransport.requestDump);

				if (__httpTransport.responseDump != null && !OpConnectApplication.isRelease)
					Log.i("responseDump", __httpTransport.responseDump);
			}
		}

		// The reply is read from the envelope's bodyIn, which the send filled in; sendRequest's
		// return value is not used.
		final Object __retObj = __envelope.bodyIn;
		// A fault body is turned into an exception and thrown, so no ProcessResult ever sees a
		// SoapFault.
		if (__retObj instanceof SoapFault)
		{
			Exception ex = convertToException((SoapFault) __retObj, __envelope);
			throw ex;
		}

		// Whatever ProcessResult returns, including null, becomes the operation's result; the
		// public methods cast it to their declared type.
		return wcfMethod.ProcessResult(__envelope, __retObj);
	}

	/**
	 * Hook for mapping faults to exceptions. As written, it returns the SoapFault itself, which is
	 * thrown as is; a subclass can override it to return another exception.
	 */
	protected Exception convertToException(SoapFault fault, ExtendedSoapSerializationEnvelope envelope)
	{
		return fault;
	}

}
