/*
 * Represents either a request for a block of unacknowledged sessions at a station and index, or a
 * reply carrying up to MAX_BLOCK_SIZE session records. The _isReqData flag decides which shape
 * serialize emits. The constructors that take a station and index build a request. The no-argument
 * constructor builds an empty reply that is filled with addBlockData. The JSON constructor starts
 * as a request and turns into a reply as soon as it meets a Size or Block entry. Every constructor
 * calls initialize first, so the -1 markers and the list exist before anything else runs.
 */
package com.syrorex.payloads;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;

import java.util.ArrayList;

public class GetBlockUnacknowledgedSessionRecord
{

    public static final String VENDOR_ID = "OpConnect GetBlockUnacknowledgedSession";
    
    /**
     * addBlockData ignores entries beyond this count, so a 15th add leaves the list at 14.
     */
    public static final int MAX_BLOCK_SIZE = 14;
    
	/**
	 * true makes serialize write StationId, Index and SessionId; false makes it write Size and
	 * Block.
	 */
	private boolean _isReqData;
	
	private int _stationId;
	private int _index;
	private int _sessionId;

	private ArrayList<GetUnacknowledgedSessionRecord> _blockList;
	
	/**
	 * Builds a request with a session id; hasSessionId is true unless -1 is passed.
	 */
	public GetBlockUnacknowledgedSessionRecord(int stationId, int index, int sessionId) {
		
		initialize();
		
		_isReqData = true;
		
		setStationId(stationId);
		setIndex(index);
		setSessionId(sessionId);
		
		
	}

	/**
	 * The value -1 means unset; hasSessionId depends on that for the session id.
	 */
	private void initialize() {

		_isReqData = false;
		_stationId = -1;
		_index = -1;
		_sessionId = -1;
		
		_blockList = new ArrayList<GetUnacknowledgedSessionRecord>();
	}
	
	/**
	 * Builds a request without a session id. _sessionId stays -1, so serialize passes false as the
	 * presence flag for SessionId.
	 */
	public GetBlockUnacknowledgedSessionRecord(int stationId, int index) {
		
		initialize();
		
		_isReqData = true;
		
		setStationId(stationId);
		setIndex(index);
	}
	
	/**
	 * Builds a reply with an empty block list, ready for addBlockData.
	 */
	public GetBlockUnacknowledgedSessionRecord() {
		initialize();
	}
	
	/**
	 * The result stays a request unless a numeric Size or an array named Block appears. A parsed
	 * Size value is not kept.
	 */
	public GetBlockUnacknowledgedSessionRecord(String dataBuffer) {
		
		JsonParser parser;

		initialize();
		
		_isReqData = true;
		
		parser = new JsonParser(dataBuffer);
		
		int recordToken = parser.peekAtNextToken();
		
		while (recordToken != 0) {
			
			JsonToken token = parser.read();
			if (token.isName("StationId") && token.isNumericType())
				setStationId(token.getIntegerValue());
			else if (token.isName("Index") && token.isNumericType())
				setIndex(token.getIntegerValue());
			else if (token.isName("SessionId") && token.isNumericType())
				setSessionId(token.getIntegerValue());
			else if (token.isName("Size") && token.isNumericType())
				_isReqData = false;
			
			else if (token.isName("Block") && token.isArrayType()) {
				// A Block array alone is enough to mark a reply, even when no Size entry is
				// present.
				_isReqData = false;

				// The array's elements are read through the array token's own peek/read pair,
				// separately from the outer parser.
				JsonParser.JsonArrayToken arrayToken = (JsonParser.JsonArrayToken) token;
				
				recordToken = arrayToken.peekAtNextToken();
				while (recordToken != 0) {
					token = arrayToken.read();
					
					// Elements that are not records are skipped. Each record's text is parsed by
					// GetUnacknowledgedSessionRecord, and addBlockData drops any entry past the
					// 14th.
					if (token.isRecordType())
						addBlockData(new GetUnacknowledgedSessionRecord(token.getStringValue()));
					recordToken = arrayToken.peekAtNextToken();
				}
			}
				
			// The outer parser is peeked again only after the whole array has been consumed.
			recordToken = parser.peekAtNextToken();
		}		
	}
	
	public int getStationId() { return _stationId; }
	public int getIndex() { return _index; }
	
	public boolean hasSessionId() { return _sessionId != -1; }
	public int getSessionId() { return _sessionId; }
	

	public int getBlockCount() { return _blockList.size(); }
	/**
	 * An out-of-range index returns null instead of throwing.
	 */
	public GetUnacknowledgedSessionRecord getBlockData(int i) {
		if (i>=0 && i<getBlockCount())
			return _blockList.get(i);
		return null;
	}

	private void setStationId(int stationId) { _stationId = stationId; }
	private void setIndex(int index) { _index = index; }
	private void setSessionId(int sessionId) { _sessionId = sessionId; }
	public void addBlockData(GetUnacknowledgedSessionRecord blockData) {
		if (getBlockCount() < MAX_BLOCK_SIZE)
			_blockList.add(blockData);
	}
	
    /**
     * In reply form, Size is the number of records actually held. Block is their blockSerialize
     * outputs joined by commas; for example, two records give "A,B".
     */
    public String serialize() {
        String json;

        JsonBuilder builder = new JsonBuilder();

        if (_isReqData) {
        	builder.addIntegerField("StationId", getStationId());
        	builder.addIntegerField("Index", getIndex());
	    	builder.addOptionalIntegerField("SessionId", getSessionId(), hasSessionId());
        }
        else {
	    	builder.addIntegerField("Size", getBlockCount());
	    	
	    	String value="";
	    	
	    	for (int i=0; i< getBlockCount(); i++) {
            	if (!value.isEmpty())
            		value += ",";
            	value += getBlockData(i).blockSerialize();
	    	}
	    	builder.addArrayField("Block", value);
        }

        json = builder.serialize();

        return json;
    }
	
}
