/*
 * Wraps ten SOAP operations against a central system using ksoap2 over HTTP, offering each as a
 * blocking method and as an AsyncTask wrapper. Every blocking method builds a SOAP 1.2 envelope,
 * adds its arguments as child elements of a request named after the operation, and posts it to the
 * shared url with the shared timeout. Where a reply is expected, it reads the first child of the
 * reply body into a typed result. SOAP faults and exceptions raised inside the call are not
 * thrown; they go to the optional IFensaLioEvents handler, and the method returns null, an empty
 * string, -1 or nothing. The async wrappers run the blocking method on a worker thread, bracket it
 * with started and ended signals, and pass non-null results to FensaLioFinished under the
 * operation name.
 */
package com.FensaLio.WebServices.CentralSystemService;

import android.os.AsyncTask;
import android.util.Log;

import com.FensaLio.WebServices.CentralSystemService.WS_Enums.ChargePointErrorCode;
import com.FensaLio.WebServices.CentralSystemService.WS_Enums.ChargePointStatus;
import com.FensaLio.WebServices.CentralSystemService.WS_Enums.DiagnosticsStatus;
import com.FensaLio.WebServices.CentralSystemService.WS_Enums.FirmwareStatus;
import com.FensaLio.WebServices.CentralSystemService.WS_Enums.Reason;
import com.FensaLio.WebServices.CentralSystemService.WS_Enums.SoapProtocolVersion;
import com.alvonix.opconnect.OpConnectApplication;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Each call creates its own envelope, transport and header list, so the public fields below are
 * the only state shared between calls.
 */
public class CentralSystemService {
 
	/**
	 * Optional for the blocking methods, which null-check it before reporting errors; every async
	 * callback calls it without a check, so it must be set before any async method runs.
	 */
	public IFensaLioEvents eventHandler;
	public String NAMESPACE = "urn://Ocpp/Cs/2015/10/";
	/**
	 * Read when each call builds its transport, so a change affects only requests started
	 * afterwards; it stays empty until a constructor or setUrl sets it.
	 */
	public String url = "";
	/**
	 * Milliseconds, as HttpTransportSE expects; the default 180000 is 180 seconds.
	 */
	public int timeOut = 180000;
	public SoapProtocolVersion soapVersion;
	
	public string chargeBoxIdentity;
	
	/**
	 * Leaves url empty and eventHandler null, so setUrl must be called before any request, and the
	 * handler field must be assigned before using the async methods.
	 */
	public CentralSystemService()
	{
	}
	public CentralSystemService(IFensaLioEvents eventHandler)
	{
		this.eventHandler=eventHandler;
	}
	
	
	public CentralSystemService(IFensaLioEvents eventHandler, String urlAddress)
    {
        this.eventHandler = eventHandler;
        this.url = urlAddress;
    }

    /**
     * timeOutIn is in seconds and goes through setTimeOut for the conversion.
     */
    public CentralSystemService(IFensaLioEvents eventHandler, String urlAddress, int timeOutIn)
    {
        this.eventHandler = eventHandler;
        this.url = urlAddress;
        this.setTimeOut(timeOutIn);
    }
	public void setTimeOut(int timeOutIn)
	{
		// Converts seconds to milliseconds: setTimeOut(30) stores 30000. There is no bound, so
		// inputs above 2147483 seconds overflow int.
		this.timeOut = timeOutIn * 1000;
	}
	public void setUrl(String url){
		this.url = url;
	}
	
	/**
	 * Checks for the handler up front, so a missing one fails on the caller's thread with a plain
	 * exception instead of a NullPointerException inside the task.
	 */
	public void AuthorizeAsync( final java.lang.String idTag) throws Exception
	{
		
		if(this.eventHandler==null) throw new Exception("Async Methods Requires IFensaLioEvents");
		AuthorizeAsync(idTag, null);
		
	}
	/**
	 * Returns at once and delivers the outcome through eventHandler; this overload does not check
	 * that the handler is set.
	 */
	public void AuthorizeAsync( final java.lang.String idTag, List<HeaderProperty> httpHeaders) throws Exception
	{
		
		
		// Copied into a final local so the anonymous task can capture it; null means no extra
		// headers.
		final  List<HeaderProperty> headers = httpHeaders;
		new AsyncTask<Void, Void, com.FensaLio.WebServices.CentralSystemService.IdTagInfo>(){
			@Override
			protected void onPreExecute(){
				// Runs on the UI thread before the background work starts.
				eventHandler.FensaLioStartedRequest();
				
			}
			
			@Override
			protected IdTagInfo doInBackground(Void... params) {
				// Runs on a worker thread, so any FensaLioFinishedWithException raised by
				// Authorize reaches the handler from this thread, before FensaLioEndedRequest
				// fires on the UI thread.
				return Authorize(idTag, headers);
			}
			@Override
			protected void onPostExecute(com.FensaLio.WebServices.CentralSystemService.IdTagInfo authorizeResult) {
				eventHandler.FensaLioEndedRequest();
				// Faults and caught errors produce null and were already reported, so they get no
				// FensaLioFinished; an empty reply also yields null and gets no further signal.
				if(authorizeResult != null)
				{
					eventHandler.FensaLioFinished("Authorize", authorizeResult);			
				}	
			}
		}.execute();
		
	}
	/**
	 * Blocking: on Android it must run off the UI thread, where network access is refused.
	 */
	public IdTagInfo Authorize( java.lang.String idTag)
	{
		return Authorize(idTag, null);
	}
	public IdTagInfo Authorize( java.lang.String idTag, List<HeaderProperty> httpHeaders)
	{
		IdTagInfo authorizeResult = null;
		// A fresh envelope per call keeps one request's reply from leaking into another running at
		// the same time.
		final SoapSerializationEnvelope envelope =  new SoapSerializationEnvelope(SoapEnvelope.VER12);
		
		// implicitTypes leaves xsi:type attributes off the written values, and dotNet switches
		// ksoap2 to its .NET-style element namespacing.
		envelope.implicitTypes = true;
		envelope.dotNet = true;
		// Declares the body as SOAP-encoded.
		envelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
		// Each argument added below becomes a child element with the given name, in the order
		// added.
		SoapObject Request = new SoapObject("urn://Ocpp/Cs/2015/10/", "Authorize");
		Request.addProperty("idTag", idTag);
		
		envelope.setOutputSoapObject(Request);
		// Built from the url and timeOut values current at this moment.
		HttpTransportSE transport = new HttpTransportSE(url,timeOut );
		
		final List<HeaderProperty> headers = new ArrayList<HeaderProperty>();
		// Always sent; caller headers are appended after it, not in place of it.
		headers.add(new HeaderProperty("Transfer-Encoding", "identity"));
		
		// Needed for requestDump and responseDump to be filled for the debug log.
		transport.debug = true;
		
		try
		{
			if(httpHeaders != null) headers.addAll(httpHeaders);
			// The action is the operation name with a leading slash; on success ksoap2 parses the
			// reply into envelope.bodyIn.
			transport.call("/Authorize", envelope,headers);
			
			// Request and reply dumps are logged only in non-release builds.
			if(!OpConnectApplication.isRelease){
				Log.d("dump Request: " , transport.requestDump);
				Log.d("dump response: " , transport.responseDump);
			}
			
			Object response = envelope.bodyIn;
			// A fault becomes an Exception carrying its faultstring, is reported, and the method
			// falls through to return null.
			if(response instanceof SoapFault)
			{
				SoapFault fault = (SoapFault)response;
				Exception ex =new  Exception(fault.faultstring);
				if(eventHandler!=null) eventHandler.FensaLioFinishedWithException(ex);
			}
			else
			{
				SoapObject result = (SoapObject)response;
				// An empty reply body returns null with no handler callback at all.
				if(result.getPropertyCount()>0)
				{
					// The first child must be an element for IdTagInfo to read; a primitive here
					// throws ClassCastException, which the catch reports like any other error.
					SoapObject j =(SoapObject) result.getProperty(0);
					
					authorizeResult = new IdTagInfo(j);
					return authorizeResult;
					
				}
			}
		}
		catch (Exception e)
		{
			if(eventHandler!=null) eventHandler.FensaLioFinishedWithException(e);
			e.printStackTrace();
		}
		// Reached after a fault, a caught exception or an empty reply.
		return null;
	}
	/**
	 * Same handler check as the other single-call async overloads, then delegates with no extra
	 * headers.
	 */
	public void BootNotificationAsync( final java.lang.String chargePointVendor,  final java.lang.String chargePointModel,  final java.lang.String chargePointSerialNumber,  final java.lang.String chargeBoxSerialNumber,  final java.lang.String firmwareVersion,  final java.lang.String iccid,  final java.lang.String imsi,  final java.lang.String meterType,  final java.lang.String meterSerialNumber) throws Exception
	{
		if(this.eventHandler==null) throw new Exception("Async Methods Requires IFensaLioEvents");
		BootNotificationAsync(chargePointVendor, chargePointModel, chargePointSerialNumber, chargeBoxSerialNumber, firmwareVersion, iccid, imsi, meterType, meterSerialNumber, null);
		
	}
	/**
	 * Delivers the RegistrationStatus to FensaLioFinished under the name BootNotification; null
	 * results are not delivered.
	 */
	public void BootNotificationAsync( final java.lang.String chargePointVendor,  final java.lang.String chargePointModel,  final java.lang.String chargePointSerialNumber,  final java.lang.String chargeBoxSerialNumber,  final java.lang.String firmwareVersion,  final java.lang.String iccid,  final java.lang.String imsi,  final java.lang.String meterType,  final java.lang.String meterSerialNumber, List<HeaderProperty> httpHeaders) throws Exception
	{
		
		
		final  List<HeaderProperty> headers = httpHeaders;
		new AsyncTask<Void, Void, com.FensaLio.WebServices.CentralSystemService.RegistrationStatus>(){
			@Override
			protected void onPreExecute(){
				eventHandler.FensaLioStartedRequest();
				
			}
			
			@Override
			protected RegistrationStatus doInBackground(Void... params) {
				return BootNotification(chargePointVendor, chargePointModel, chargePointSerialNumber, chargeBoxSerialNumber, firmwareVersion, iccid, imsi, meterType, meterSerialNumber, headers);
			}
			@Override
			protected void onPostExecute(com.FensaLio.WebServices.CentralSystemService.RegistrationStatus bootNotificationResult) {
				eventHandler.FensaLioEndedRequest();
				if(bootNotificationResult != null)
				{
					eventHandler.FensaLioFinished("BootNotification", bootNotificationResult);			
				}	
			}
		}.execute();
		
	}
	public RegistrationStatus BootNotification( java.lang.String chargePointVendor,  java.lang.String chargePointModel,  java.lang.String chargePointSerialNumber,  java.lang.String chargeBoxSerialNumber,  java.lang.String firmwareVersion,  java.lang.String iccid,  java.lang.String imsi,  java.lang.String meterType,  java.lang.String meterSerialNumber)
	{
		return BootNotification(chargePointVendor, chargePointModel, chargePointSerialNumber, chargeBoxSerialNumber, firmwareVersion, iccid, imsi, meterType, meterSerialNumber, null);
	}
	/**
	 * Sends the nine identity fields in a fixed order; null arguments are passed to addProperty
	 * unchanged.
	 */
	public RegistrationStatus BootNotification( java.lang.String chargePointVendor,  java.lang.String chargePointModel,  java.lang.String chargePointSerialNumber,  java.lang.String chargeBoxSerialNumber,  java.lang.String firmwareVersion,  java.lang.String iccid,  java.lang.String imsi,  java.lang.String meterType,  java.lang.String meterSerialNumber, List<HeaderProperty> httpHeaders)
	{
		final SoapSerializationEnvelope envelope =  new SoapSerializationEnvelope(SoapEnvelope.VER12);
		
		envelope.implicitTypes = true;
		envelope.dotNet = true;
		envelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
		SoapObject Request = new SoapObject("urn://Ocpp/Cs/2015/10/", "BootNotification");
		Request.addProperty("chargePointVendor", chargePointVendor);
		Request.addProperty("chargePointModel", chargePointModel);
		Request.addProperty("chargePointSerialNumber", chargePointSerialNumber);
		Request.addProperty("chargeBoxSerialNumber", chargeBoxSerialNumber);
		Request.addProperty("firmwareVersion", firmwareVersion);
		Request.addProperty("iccid", iccid);
		Request.addProperty("imsi", imsi);
		Request.addProperty("meterType", meterType);
		Request.addProperty("meterSerialNumber", meterSerialNumber);
		
		envelope.setOutputSoapObject(Request);
		HttpTransportSE transport = new HttpTransportSE(url,timeOut );
		
		final List<HeaderProperty> headers = new ArrayList<HeaderProperty>();
		headers.add(new HeaderProperty("Transfer-Encoding", "identity"));
		
		transport.debug = true;
		
		try
		{
			if(httpHeaders != null) headers.addAll(httpHeaders);
			// Posted under the BootNotification action.
			transport.call("/BootNotification", envelope,headers);
			
			if(!OpConnectApplication.isRelease){
				Log.d("dump Request: " , transport.requestDump);
				Log.d("dump response: " , transport.responseDump);
			}
			
			Object response = envelope.bodyIn;
			if(response instanceof SoapFault)
			{
				SoapFault fault = (SoapFault)response;
				Exception ex =new  Exception(fault.faultstring);
				if(eventHandler!=null) eventHandler.FensaLioFinishedWithException(ex);
			}
			else
			{
				SoapObject result = (SoapObject)response;
				if(result.getPropertyCount()>0)
				{
					// Only the first child of the reply is read; any further children are ignored.
					Object j = result.getProperty(0);
					
					// The exact-class test accepts only SoapPrimitive itself; any other first
					// child ends in null with no callback.
					if(j != null && j.getClass().equals(SoapPrimitive.class)){
						SoapPrimitive j1 =(SoapPrimitive) j;
						// The primitive's text is mapped through RegistrationStatus.fromString.
						return RegistrationStatus.fromString(j1.toString());
					}
				}
			}
		}
		catch (Exception e)
		{
			if(eventHandler!=null) eventHandler.FensaLioFinishedWithException(e);
			e.printStackTrace();
		}
		return null;
	}
	public void DataTransferAsync( final java.lang.String vendorId,  final java.lang.String messageId) throws Exception
	{
		if(this.eventHandler==null) throw new Exception("Async Methods Requires IFensaLioEvents");
		DataTransferAsync(vendorId, messageId, null);
		
	}
	/**
	 * Delivers a DataTransferStatus under the name DataTransfer.
	 */
	public void DataTransferAsync( final java.lang.String vendorId,  final java.lang.String messageId, List<HeaderProperty> httpHeaders) throws Exception
	{
		
		
		final  List<HeaderProperty> headers = httpHeaders;
		new AsyncTask<Void, Void, com.FensaLio.WebServices.CentralSystemService.DataTransferStatus>(){
			@Override
			protected void onPreExecute(){
				eventHandler.FensaLioStartedRequest();
				
			}
			
			@Override
			protected DataTransferStatus doInBackground(Void... params) {
				return DataTransfer(vendorId, messageId, headers);
			}
			@Override
			protected void onPostExecute(com.FensaLio.WebServices.CentralSystemService.DataTransferStatus dataTransferResult) {
				eventHandler.FensaLioEndedRequest();
				if(dataTransferResult != null)
				{
					eventHandler.FensaLioFinished("DataTransfer", dataTransferResult);			
				}	
			}
		}.execute();
		
	}
	public DataTransferStatus DataTransfer( java.lang.String vendorId,  java.lang.String messageId)
	{
		return DataTransfer(vendorId, messageId, null);
	}
	/**
	 * Sends only vendorId and messageId and returns the status text of the first reply child.
	 */
	public DataTransferStatus DataTransfer( java.lang.String vendorId,  java.lang.String messageId, List<HeaderProperty> httpHeaders)
	{
		final SoapSerializationEnvelope envelope =  new SoapSerializationEnvelope(SoapEnvelope.VER12);
		
		envelope.implicitTypes = true;
		envelope.dotNet = true;
		envelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
		SoapObject Request = new SoapObject("urn://Ocpp/Cs/2015/10/", "DataTransfer");
		Request.addProperty("vendorId", vendorId);
		Request.addProperty("messageId", messageId);
		
		// bodyIn starts out as the request; a successful call replaces it with the parsed reply,
		// which the checks below read.
		envelope.bodyIn = Request;
		
		envelope.setOutputSoapObject(Request);
		HttpTransportSE transport = new HttpTransportSE(url,timeOut );
		
		final List<HeaderProperty> headers = new ArrayList<HeaderProperty>();
		headers.add(new HeaderProperty("Transfer-Encoding", "identity"));
		
		transport.debug = true;
		
		try
		{
			if(httpHeaders != null) headers.addAll(httpHeaders);
			transport.call("/DataTransfer", envelope, headers);
			
			if(!OpConnectApplication.isRelease){
				Log.d("dump Request: " , transport.requestDump);
				Log.d("dump response: " , transport.responseDump);
			}
			
			Object response = envelope.bodyIn;
			if(response instanceof SoapFault)
			{
				SoapFault fault = (SoapFault)response;
				Exception ex =new  Exception(fault.faultstring);
				if(eventHandler!=null) eventHandler.FensaLioFinishedWithException(ex);
			}
			else
			{
				SoapObject result = (SoapObject)response;
				if(result.getPropertyCount()>0)
				{
					Object j = result.getProperty(0);
					
					if(j != null && j.getClass().equals(SoapPrimitive.class)){
						SoapPrimitive j1 =(SoapPrimitive) j;
						// The primitive's text is mapped through DataTransferStatus.fromString.
						return DataTransferStatus.fromString(j1.toString());
					}
				}
			}
		}
		catch (Exception e)
		{
			// The dumps are logged on failure as well, showing what was sent and any reply
			// received before the error.
			if(!OpConnectApplication.isRelease){
				Log.d("dump Request: " , transport.requestDump);
				Log.d("dump response: " , transport.responseDump);
			}
			
			if(eventHandler!=null) eventHandler.FensaLioFinishedWithException(e);
			e.printStackTrace();
		}
		return null;
	}
	public void DiagnosticsStatusNotificationAsync( final DiagnosticsStatus status) throws Exception
	{
		if(this.eventHandler==null) throw new Exception("Async Methods Requires IFensaLioEvents");
		DiagnosticsStatusNotificationAsync(status, null);
		
	}
	/**
	 * One-way notification: the task type carries no result.
	 */
	public void DiagnosticsStatusNotificationAsync( final DiagnosticsStatus status, List<HeaderProperty> httpHeaders) throws Exception
	{
		
		
		final  List<HeaderProperty> headers = httpHeaders;
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected void onPreExecute(){
				eventHandler.FensaLioStartedRequest();
				
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				// There is no reply value, so the task completes with null and the handler sees
				// only the started and ended signals, plus any exception callback.
				DiagnosticsStatusNotification(status, headers);
				return null;
			}
			@Override
			protected void onPostExecute(Void diagnosticsStatusNotificationResult) {
				eventHandler.FensaLioEndedRequest();
				if(diagnosticsStatusNotificationResult != null)
				{
					eventHandler.FensaLioFinished("DiagnosticsStatusNotification", diagnosticsStatusNotificationResult);			
				}	
			}
		}.execute();
		
	}
	public void DiagnosticsStatusNotification( DiagnosticsStatus status)
	{
		DiagnosticsStatusNotification(status, null);
	}
	/**
	 * Reads no reply body; apart from the debug dumps it only reports exceptions raised by the
	 * call.
	 */
	public void DiagnosticsStatusNotification( DiagnosticsStatus status, List<HeaderProperty> httpHeaders)
	{
		
		final SoapSerializationEnvelope envelope =  new SoapSerializationEnvelope(SoapEnvelope.VER12);
		
		envelope.implicitTypes = true;
		envelope.dotNet = true;
		envelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
		SoapObject Request = new SoapObject("urn://Ocpp/Cs/2015/10/", "DiagnosticsStatusNotification");
		// status is converted before the try block, so a null status throws NullPointerException
		// to the caller instead of reaching the handler.
		Request.addProperty("status", status.toString());
		
		envelope.setOutputSoapObject(Request);
		HttpTransportSE transport = new HttpTransportSE(url,timeOut );
		
		final List<HeaderProperty> headers = new ArrayList<HeaderProperty>();
		headers.add(new HeaderProperty("Transfer-Encoding", "identity"));
		
		transport.debug = true;
		
		try
		{
			if(httpHeaders != null) headers.addAll(httpHeaders);
			transport.call("/DiagnosticsStatusNotification", envelope,headers);
			
			if(!OpConnectApplication.isRelease){
				Log.d("dump Request: " , transport.requestDump);
				Log.d("dump response: " , transport.responseDump);
			}
			
			
		}
		catch (Exception e)
		{
			if(eventHandler!=null) eventHandler.FensaLioFinishedWithException(e);
			e.printStackTrace();
		}
	}
	public void FirmwareStatusNotificationAsync( final FirmwareStatus status) throws Exception
	{
		if(this.eventHandler==null) throw new Exception("Async Methods Requires IFensaLioEvents");
		FirmwareStatusNotificationAsync(status, null);
		
	}
	/**
	 * Same one-way pattern as the diagnostics wrapper, with the firmware status.
	 */
	public void FirmwareStatusNotificationAsync( final FirmwareStatus status, List<HeaderProperty> httpHeaders) throws Exception
	{
		
		
		final  List<HeaderProperty> headers = httpHeaders;
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected void onPreExecute(){
				eventHandler.FensaLioStartedRequest();
				
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				FirmwareStatusNotification(status, headers);
				return null;
			}
			@Override
			protected void onPostExecute(Void firmwareStatusNotificationResult) {
				eventHandler.FensaLioEndedRequest();
				if(firmwareStatusNotificationResult != null)
				{
					eventHandler.FensaLioFinished("FirmwareStatusNotification", firmwareStatusNotificationResult);			
				}	
			}
		}.execute();
		
	}
	public void FirmwareStatusNotification( FirmwareStatus status)
	{
		FirmwareStatusNotification(status, null);
	}
	/**
	 * Sent under the FirmwareStatusNotification action and, like the diagnostics notification,
	 * reads no reply.
	 */
	public void FirmwareStatusNotification( FirmwareStatus status, List<HeaderProperty> httpHeaders)
	{
		
		final SoapSerializationEnvelope envelope =  new SoapSerializationEnvelope(SoapEnvelope.VER12);
		
		envelope.implicitTypes = true;
		envelope.dotNet = true;
		envelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
		SoapObject Request = new SoapObject("urn://Ocpp/Cs/2015/10/", "FirmwareStatusNotification");
		// The same null rule applies: a null status throws here, outside the try.
		Request.addProperty("status", status.toString());
		
		envelope.setOutputSoapObject(Request);
		HttpTransportSE transport = new HttpTransportSE(url,timeOut );
		
		final List<HeaderProperty> headers = new ArrayList<HeaderProperty>();
		headers.add(new HeaderProperty("Transfer-Encoding", "identity"));
		
		transport.debug = true;
		
		try
		{
			if(httpHeaders != null) headers.addAll(httpHeaders);
			transport.call("/FirmwareStatusNotification", envelope,headers);
			
			if(!OpConnectApplication.isRelease){
				Log.d("dump Request: " , transport.requestDump);
				Log.d("dump response: " , transport.responseDump);
			}
			
			
		}
		catch (Exception e)
		{
			if(eventHandler!=null) eventHandler.FensaLioFinishedWithException(e);
			e.printStackTrace();
		}
	}
	/**
	 * Checks the handler, then sends with no extra headers.
	 */
	public void HeartbeatAsync() throws Exception
	{
		if(this.eventHandler==null) throw new Exception("Async Methods Requires IFensaLioEvents");
		HeartbeatAsync(null);
		
	}
	public void HeartbeatAsync( List<HeaderProperty> httpHeaders) throws Exception
	{
		
		
		final  List<HeaderProperty> headers = httpHeaders;
		new AsyncTask<Void, Void, String>(){
			@Override
			protected void onPreExecute(){
				eventHandler.FensaLioStartedRequest();
				
			}
			
			@Override
			protected String doInBackground(Void... params) {
				return Heartbeat(headers);
			}
			@Override
			protected void onPostExecute(String heartbeatResult) {
				eventHandler.FensaLioEndedRequest();
				// Heartbeat returns an empty string rather than null on failure, so
				// FensaLioFinished is still called, with "", after a fault or error.
				if(heartbeatResult != null)
				{
					eventHandler.FensaLioFinished("Heartbeat", heartbeatResult);			
				}	
			}
		}.execute();
		
	}
	public String Heartbeat()
	{
		return Heartbeat(null);
	}
	/**
	 * Sends an empty request element and returns the first reply child as text.
	 */
	public String Heartbeat( List<HeaderProperty> httpHeaders)
	{
		// Returned after a fault, an exception, an empty reply or a first child of another type.
		String heartbeatResult = "";
		final SoapSerializationEnvelope envelope =  new SoapSerializationEnvelope(SoapEnvelope.VER12);
		
		envelope.implicitTypes = true;
		envelope.dotNet = true;
		envelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
		SoapObject Request = new SoapObject("urn://Ocpp/Cs/2015/10/", "Heartbeat");
		
		envelope.setOutputSoapObject(Request);
		HttpTransportSE transport = new HttpTransportSE(url,timeOut );
		
		final List<HeaderProperty> headers = new ArrayList<HeaderProperty>();
		headers.add(new HeaderProperty("Transfer-Encoding", "identity"));
		
		transport.debug = true;
		
		try
		{
			if(httpHeaders != null) headers.addAll(httpHeaders);
			transport.call("/Heartbeat", envelope,headers);
			
			if(!OpConnectApplication.isRelease){
				Log.d("dump Request: " , transport.requestDump);
				Log.d("dump response: " , transport.responseDump);
			}
			
			Object response = envelope.bodyIn;
			if(response instanceof SoapFault)
			{
				SoapFault fault = (SoapFault)response;
				Exception ex =new  Exception(fault.faultstring);
				if(eventHandler!=null) eventHandler.FensaLioFinishedWithException(ex);
			}
			else
			{
				SoapObject result = (SoapObject)response;
				if(result.getPropertyCount()>0)
				{
					Object j = result.getProperty(0);
					
					// A primitive first child is returned as its text.
					if(j != null && j.getClass().equals(SoapPrimitive.class)){
						SoapPrimitive j1 =(SoapPrimitive) j;
						return j1.toString();
					}
					else if(j != null && j instanceof String){
						return (String) j;
					}
				}
			}
		}
		catch (Exception e)
		{
			if(eventHandler!=null) eventHandler.FensaLioFinishedWithException(e);
			e.printStackTrace();
		}
		return heartbeatResult;
	}
	public void MeterValuesAsync( final  int connectorId,  final  int transactionId,  final  boolean transactionIdSpecified,  final VectorMeterValue meterValue) throws Exception
	{
		if(this.eventHandler==null) throw new Exception("Async Methods Requires IFensaLioEvents");
		MeterValuesAsync(connectorId, transactionId, transactionIdSpecified, meterValue, null);
		
	}
	/**
	 * One-way wrapper; the meter values are captured by the task and sent from the worker thread.
	 */
	public void MeterValuesAsync( final  int connectorId,  final  int transactionId,  final  boolean transactionIdSpecified,  final VectorMeterValue meterValue, List<HeaderProperty> httpHeaders) throws Exception
	{
		
		
		final  List<HeaderProperty> headers = httpHeaders;
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected void onPreExecute(){
				eventHandler.FensaLioStartedRequest();
				
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				MeterValues(connectorId, transactionId, transactionIdSpecified, meterValue, headers);
				return null;
			}
			@Override
			protected void onPostExecute(Void meterValuesResult) {
				eventHandler.FensaLioEndedRequest();
				if(meterValuesResult != null)
				{
					eventHandler.FensaLioFinished("MeterValues", meterValuesResult);			
				}	
			}
		}.execute();
		
	}
	public void MeterValues( int connectorId,  int transactionId,  boolean transactionIdSpecified, VectorMeterValue meterValue)
	{
		MeterValues(connectorId, transactionId, transactionIdSpecified, meterValue, null);
	}
	/**
	 * One-way: reads no reply, and only exceptions from the call are reported.
	 */
	public void MeterValues( int connectorId,  int transactionId,  boolean transactionIdSpecified, VectorMeterValue meterValue, List<HeaderProperty> httpHeaders)
	{
		
		final SoapSerializationEnvelope envelope =  new SoapSerializationEnvelope(SoapEnvelope.VER12);
		
		envelope.implicitTypes = true;
		envelope.dotNet = true;
		envelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
		SoapObject Request = new SoapObject("urn://Ocpp/Cs/2015/10/", "MeterValues");
		Request.addProperty("connectorId", connectorId);
		Request.addProperty("transactionId", transactionId);
		// The flag is sent as its own boolean element, and transactionId is written whatever its
		// value.
		Request.addProperty("transactionIdSpecified", transactionIdSpecified);
		// meterValue is handed to ksoap2 as an object property; how it is written depends on that
		// class and the envelope's serialization.
		Request.addProperty("meterValue", meterValue);
		
		envelope.setOutputSoapObject(Request);
		HttpTransportSE transport = new HttpTransportSE(url,timeOut );
		
		final List<HeaderProperty> headers = new ArrayList<HeaderProperty>();
		headers.add(new HeaderProperty("Transfer-Encoding", "identity"));
		
		transport.debug = true;
		
		try
		{
			if(httpHeaders != null) headers.addAll(httpHeaders);
			transport.call("/MeterValues", envelope,headers);
			
			if(!OpConnectApplication.isRelease){
				Log.d("dump Request: " , transport.requestDump);
				Log.d("dump response: " , transport.responseDump);
			}
			
			
		}
		catch (Exception e)
		{
			if(eventHandler!=null) eventHandler.FensaLioFinishedWithException(e);
			e.printStackTrace();
		}
	}
	public void StartTransactionAsync( final  int connectorId,  final java.lang.String idTag,  final java.lang.String timestamp,  final  int meterStart,  final  int reservationId,  final  boolean reservationIdSpecified) throws Exception
	{
		if(this.eventHandler==null) throw new Exception("Async Methods Requires IFensaLioEvents");
		StartTransactionAsync(connectorId, idTag, timestamp, meterStart, reservationId, reservationIdSpecified, null);
		
	}
	public void StartTransactionAsync( final  int connectorId,  final java.lang.String idTag,  final java.lang.String timestamp,  final  int meterStart,  final  int reservationId,  final  boolean reservationIdSpecified, List<HeaderProperty> httpHeaders) throws Exception
	{
		
		
		final  List<HeaderProperty> headers = httpHeaders;
		// StartTransaction's int result is boxed into a Number, so onPostExecute never sees null:
		// a failure reaches FensaLioFinished as -1.
		new AsyncTask<Void, Void, java.lang.Number>(){
			@Override
			protected void onPreExecute(){
				eventHandler.FensaLioStartedRequest();
				
			}
			
			@Override
			protected java.lang.Number doInBackground(Void... params) {
				return StartTransaction(connectorId, idTag, timestamp, meterStart, reservationId, reservationIdSpecified, headers);
			}
			@Override
			protected void onPostExecute(java.lang.Number startTransactionResult) {
				eventHandler.FensaLioEndedRequest();
				if(startTransactionResult != null)
				{
					eventHandler.FensaLioFinished("StartTransaction", startTransactionResult);			
				}	
			}
		}.execute();
		
	}
	public int StartTransaction( int connectorId,  java.lang.String idTag,  java.lang.String timestamp,  int meterStart,  int reservationId,  boolean reservationIdSpecified)
	{
		return StartTransaction(connectorId, idTag, timestamp, meterStart, reservationId, reservationIdSpecified, null);
	}
	/**
	 * Returns the first reply child parsed as an int, or -1 when the call faults, fails or gives
	 * no usable child.
	 */
	public int StartTransaction( int connectorId,  java.lang.String idTag,  java.lang.String timestamp,  int meterStart,  int reservationId,  boolean reservationIdSpecified, List<HeaderProperty> httpHeaders)
	{
		// Sentinel returned on every failure path.
		Integer startTransactionResult = -1;
		final SoapSerializationEnvelope envelope =  new SoapSerializationEnvelope(SoapEnvelope.VER12);
		
		envelope.implicitTypes = true;
		envelope.dotNet = true;
		envelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
		SoapObject Request = new SoapObject("urn://Ocpp/Cs/2015/10/", "StartTransaction");
		Request.addProperty("connectorId", connectorId);
		Request.addProperty("idTag", idTag);
		// timestamp is sent exactly as given; no formatting happens here.
		Request.addProperty("timestamp", timestamp);
		Request.addProperty("meterStart", meterStart);
		Request.addProperty("reservationId", reservationId);
		// reservationId is always written; the flag travels as a separate element.
		Request.addProperty("reservationIdSpecified", reservationIdSpecified);
		
		// As in DataTransfer, bodyIn is preset and replaced by a successful call.
		envelope.bodyIn =	Request;
		
		envelope.setOutputSoapObject(Request);
		HttpTransportSE transport = new HttpTransportSE(url,timeOut );
		
		final List<HeaderProperty> headers = new ArrayList<HeaderProperty>();
		headers.add(new HeaderProperty("Transfer-Encoding", "identity"));
		
		transport.debug = true;
		
		try
		{
			if(httpHeaders != null) headers.addAll(httpHeaders);
			transport.call("/StartTransaction", envelope,headers);
			
			if(!OpConnectApplication.isRelease){
				Log.d("dump Request: " , transport.requestDump);
				Log.d("dump response: " , transport.responseDump);
			}
			
			Object response = envelope.bodyIn;
			if(response instanceof SoapFault)
			{
				SoapFault fault = (SoapFault)response;
				Exception ex =new  Exception(fault.faultstring);
				if(eventHandler!=null) eventHandler.FensaLioFinishedWithException(ex);
			}
			else
			{
				SoapObject result = (SoapObject)response;
				if(result.getPropertyCount()>0)
				{
					Object j = result.getProperty(0);
					
					if(j != null && j.getClass().equals(SoapPrimitive.class)){
						SoapPrimitive j1 =(SoapPrimitive) j;
						// Parses the primitive's text: "42" gives 42, while non-numeric text
						// throws NumberFormatException, which is reported before -1 is returned.
						return Integer.parseInt(j1.toString());
					}
					else if(j != null && j instanceof Number){
						// A child already decoded as a Number is cast to Integer; another Number
						// type such as Long throws ClassCastException, which is caught and
						// reported.
						return (Integer) j;
					}
				}
			}
		}
		catch (Exception e)
		{
			if(!OpConnectApplication.isRelease){
				Log.d("dump Request: " , transport.requestDump);
				Log.d("dump response: " , transport.responseDump);
			}
			
			if(eventHandler!=null) eventHandler.FensaLioFinishedWithException(e);
			e.printStackTrace();
		}
		// Reached only after a fault, an exception or no usable first child.
		return startTransactionResult;
	}
	public void StatusNotificationAsync( final  int connectorId,  final ChargePointStatus status,  final ChargePointErrorCode errorCode,  final java.lang.String info,  final java.lang.String timestamp,  final  boolean timestampSpecified,  final java.lang.String vendorId,  final java.lang.String vendorErrorCode) throws Exception
	{
		if(this.eventHandler==null) throw new Exception("Async Methods Requires IFensaLioEvents");
		StatusNotificationAsync(connectorId, status, errorCode, info, timestamp, timestampSpecified, vendorId, vendorErrorCode, null);
		
	}
	/**
	 * One-way wrapper for the connector status report.
	 */
	public void StatusNotificationAsync( final  int connectorId,  final ChargePointStatus status,  final ChargePointErrorCode errorCode,  final java.lang.String info,  final java.lang.String timestamp,  final  boolean timestampSpecified,  final java.lang.String vendorId,  final java.lang.String vendorErrorCode, List<HeaderProperty> httpHeaders) throws Exception
	{
		
		
		final  List<HeaderProperty> headers = httpHeaders;
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected void onPreExecute(){
				eventHandler.FensaLioStartedRequest();
				
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				StatusNotification(connectorId, status, errorCode, info, timestamp, timestampSpecified, vendorId, vendorErrorCode, headers);
				return null;
			}
			@Override
			protected void onPostExecute(Void statusNotificationResult) {
				eventHandler.FensaLioEndedRequest();
				if(statusNotificationResult != null)
				{
					eventHandler.FensaLioFinished("StatusNotification", statusNotificationResult);			
				}	
			}
		}.execute();
		
	}
	public void StatusNotification( int connectorId,  ChargePointStatus status,  ChargePointErrorCode errorCode,  java.lang.String info,  java.lang.String timestamp,  boolean timestampSpecified,  java.lang.String vendorId,  java.lang.String vendorErrorCode)
	{
		StatusNotification(connectorId, status, errorCode, info, timestamp, timestampSpecified, vendorId, vendorErrorCode, null);
	}
	/**
	 * One-way: sends eight fields, with status and errorCode as their enum text, and reads no
	 * reply.
	 */
	public void StatusNotification( int connectorId,  ChargePointStatus status,  ChargePointErrorCode errorCode,  java.lang.String info,  java.lang.String timestamp,  boolean timestampSpecified,  java.lang.String vendorId,  java.lang.String vendorErrorCode, List<HeaderProperty> httpHeaders)
	{
		
		final SoapSerializationEnvelope envelope =  new SoapSerializationEnvelope(SoapEnvelope.VER12);
		
		envelope.implicitTypes = true;
		envelope.dotNet = true;
		envelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
		SoapObject Request = new SoapObject("urn://Ocpp/Cs/2015/10/", "StatusNotification");
		Request.addProperty("connectorId", connectorId);
		// status and errorCode are converted before the try block, so a null for either throws to
		// the caller.
		Request.addProperty("status", status.toString());
		Request.addProperty("errorCode", errorCode.toString());
		Request.addProperty("info", info);
		Request.addProperty("timestamp", timestamp);
		// timestamp is always written; timestampSpecified goes alongside it as a separate boolean.
		Request.addProperty("timestampSpecified", timestampSpecified);
		Request.addProperty("vendorId", vendorId);
		Request.addProperty("vendorErrorCode", vendorErrorCode);
		
		envelope.setOutputSoapObject(Request);
		HttpTransportSE transport = new HttpTransportSE(url,timeOut );
		
		final List<HeaderProperty> headers = new ArrayList<HeaderProperty>();
		headers.add(new HeaderProperty("Transfer-Encoding", "identity"));
		
		transport.debug = true;
		
		try
		{
			if(httpHeaders != null) headers.addAll(httpHeaders);
			transport.call("/StatusNotification", envelope,headers);
			
			if(!OpConnectApplication.isRelease){
				Log.d("dump Request: " , transport.requestDump);
				Log.d("dump response: " , transport.responseDump);
			}
			
			
		}
		catch (Exception e)
		{
			if(eventHandler!=null) eventHandler.FensaLioFinishedWithException(e);
			e.printStackTrace();
		}
	}
	public void StopTransactionAsync( final  int transactionId,  final java.lang.String idTag,  final java.lang.String timestamp,  final  int meterStop,  final Reason reason,  final  boolean reasonSpecified,  final VectorMeterValue transactionData) throws Exception
	{
		if(this.eventHandler==null) throw new Exception("Async Methods Requires IFensaLioEvents");
		StopTransactionAsync(transactionId, idTag, timestamp, meterStop, reason, reasonSpecified, transactionData, null);
		
	}
	/**
	 * Delivers the IdTagInfo from the reply under the name StopTransaction; a null result gives no
	 * FensaLioFinished call.
	 */
	public void StopTransactionAsync( final  int transactionId,  final java.lang.String idTag,  final java.lang.String timestamp,  final  int meterStop,  final Reason reason,  final  boolean reasonSpecified,  final VectorMeterValue transactionData, List<HeaderProperty> httpHeaders) throws Exception
	{
		
		
		final  List<HeaderProperty> headers = httpHeaders;
		new AsyncTask<Void, Void, com.FensaLio.WebServices.CentralSystemService.IdTagInfo>(){
			@Override
			protected void onPreExecute(){
				eventHandler.FensaLioStartedRequest();
				
			}
			
			@Override
			protected IdTagInfo doInBackground(Void... params) {
				return StopTransaction(transactionId, idTag, timestamp, meterStop, reason, reasonSpecified, transactionData, headers);
			}
			@Override
			protected void onPostExecute(com.FensaLio.WebServices.CentralSystemService.IdTagInfo stopTransactionResult) {
				eventHandler.FensaLioEndedRequest();
				if(stopTransactionResult != null)
				{
					eventHandler.FensaLioFinished("StopTransaction", stopTransactionResult);			
				}	
			}
		}.execute();
		
	}
	public IdTagInfo StopTransaction( int transactionId,  java.lang.String idTag,  java.lang.String timestamp,  int meterStop,  Reason reason,  boolean reasonSpecified,  VectorMeterValue transactionData)
	{
		return StopTransaction(transactionId, idTag, timestamp, meterStop, reason, reasonSpecified, transactionData, null);
	}
	/**
	 * Reads the reply as Authorize does: the first child must be an element and becomes an
	 * IdTagInfo.
	 */
	public IdTagInfo StopTransaction( int transactionId,  java.lang.String idTag,  java.lang.String timestamp,  int meterStop,  Reason reason,  boolean reasonSpecified,  VectorMeterValue transactionData, List<HeaderProperty> httpHeaders)
	{
		IdTagInfo stopTransactionResult = null;
		final SoapSerializationEnvelope envelope =  new SoapSerializationEnvelope(SoapEnvelope.VER12);
		
		envelope.implicitTypes = true;
		envelope.dotNet = true;
		envelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
		SoapObject Request = new SoapObject("urn://Ocpp/Cs/2015/10/", "StopTransaction");
		Request.addProperty("transactionId", transactionId);
		Request.addProperty("idTag", idTag);
		Request.addProperty("timestamp", timestamp);
		Request.addProperty("meterStop", meterStop);
		// reason is converted before the try block, so it must be non-null even when
		// reasonSpecified is false.
		Request.addProperty("reason", reason.toString());
		Request.addProperty("reasonSpecified", reasonSpecified);
		// transactionData is passed to ksoap2 as an object, like meterValue in MeterValues.
		Request.addProperty("transactionData", transactionData);
		
		envelope.bodyIn =	Request;
		
		envelope.setOutputSoapObject(Request);
		HttpTransportSE transport = new HttpTransportSE(url,timeOut );
		
		final List<HeaderProperty> headers = new ArrayList<HeaderProperty>();
		headers.add(new HeaderProperty("Transfer-Encoding", "identity"));
		
		transport.debug = true;
		
		try
		{
			if(httpHeaders != null) headers.addAll(httpHeaders);
			transport.call("/StopTransaction", envelope,headers);
			
			if(!OpConnectApplication.isRelease){
				Log.d("dump Request: " , transport.requestDump);
				Log.d("dump response: " , transport.responseDump);
			}
			
			Object response = envelope.bodyIn;
			if(response instanceof SoapFault)
			{
				SoapFault fault = (SoapFault)response;
				Exception ex =new  Exception(fault.faultstring);
				if(eventHandler!=null) eventHandler.FensaLioFinishedWithException(ex);
			}
			else
			{
				SoapObject result = (SoapObject)response;
				if(result.getPropertyCount()>0)
				{
					// A primitive first child makes this cast throw ClassCastException, which is
					// reported and ends in null.
					SoapObject j =(SoapObject) result.getProperty(0);
					
					stopTransactionResult = new IdTagInfo(j);
					return stopTransactionResult;
					
				}
			}
		}
		catch (Exception e)
		{
			// Logs the dumps on failure as well, as DataTransfer and StartTransaction do.
			if(!OpConnectApplication.isRelease){
				Log.d("dump Request: " , transport.requestDump);
				Log.d("dump response: " , transport.responseDump);
			}
			
			if(eventHandler!=null) eventHandler.FensaLioFinishedWithException(e);
			e.printStackTrace();
		}
		return null;
	}
}
