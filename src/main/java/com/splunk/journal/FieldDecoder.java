package com.splunk.journal;

import com.splunk.util.DoubleWithSigFigsAndPrecision;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Keeps the string tables read from the journal and the active host, source, sourcetype and time,
 * and turns per-event metadata codes into named values.
 */
public class FieldDecoder {
	private static final int PDMKD_RAW_OFFSETLEN_REPEAT_DBLQUOTE = 1;
	private static final int PDMKD_RAW_OFFSETLEN_REPEAT_SNGLQUOTE = 2;
	private static final int PDMKD_RAW_OFFSETLEN_CESCAPING = 3;
	private static final int PDMKD_RAW_OFFSETLEN_XMLESCAPING = 4;
	private static final int PDMKD_RAW_OFFSETLEN_XMLESCAPING_W_CDATA = 5;
	private static final int PDMKD_RAW_OFFSETLEN_URLESCAPING = 6;
	
	static Logger logger = Logger.getLogger(FieldDecoder.class);
	
	static final BigInteger TWO_TO_64TH_POWER = BigInteger.valueOf(1).shiftLeft(64);
	
	/**
	 * Converts the 64-bit signed value to an unsigned value. The returned type can either
	 * be a Long or a BigInteger, depending on the value of the input parameter.
	 * 
	 * @param value to convert to an unsigned value.
	 * @return unsigned equivalent of given parameter
	 */
	static Number makeUnsigned(long value) {
		if (value < 0) {
			return BigInteger.valueOf(value).add(TWO_TO_64TH_POWER);
		} else {
			return value;
		}
	}

	
	/**
	 * The set of hosts added so far.
	 */
	ArrayList<String> hosts = new ArrayList<String>();
	
	/**
	 * The set of sources added so far.
	 */
	ArrayList<String> sources = new ArrayList<String>();
	
	/**
	 * The set of sourcetypes added so far.
	 */
	ArrayList<String> sourcetypes = new ArrayList<String>();
	
	/**
	 * The set of other strings (field names and string values) added so far.
	 */
	ArrayList<String> strings = new ArrayList<String>();

	/**
	 * -1 means unset; calling the host, source or sourcetype getters before a setter throws from
	 * the list lookup.
	 */
	private int activeHost = -1;
	private int activeSource = -1;
	private int activeSourcetype = -1;
	private long activeTime = -1;
	
	FieldDecoder() {
	}

	/**
	 * Decodes field names and their values from the meta-information code array.
	 * 
	 * @return a map of the decoded meta-information from the code array, mapping meta-field name to
	 *         field value
	 */
	Map<String, Object> convertMetainfo(PrimitiveLongList metaInfoList, byte[] rawText, byte[] estorage) {
		// Reads the code list sequentially; each entry is a combined type/key word followed by a
		// type-dependent number of operands, so consuming the wrong count misaligns every later
		// field.
		Map<String, Object> metaInfo = new LinkedHashMap<String, Object>();
		
		int i = 0;
		while (i < metaInfoList.length()) {
			long combined = metaInfoList.get(i++);
			RawdataMetaKeyItemType type = RawdataMetaKeyItemType.getTypeFromCombined(combined);
			int key = RawdataMetaKeyItemType.getCodeFromCombined(combined);
			
			// Keys and string values are 1-based indexes into strings.
			String name = strings.get(key - 1);
			Object value = null;
			
			switch (type) {
				case RMKI_TYPE_UNSIGNED :
					value = makeUnsigned(metaInfoList.get(i++));
					break;
					
				case RMKI_TYPE_STRING :
					// Cast to int before subtracting one, so the 1-based index becomes 0-based.
					int valAsInt = (int) metaInfoList.get(i++) - 1;
					value = strings.get(valAsInt);
					break;
					
				case RMKI_TYPE_OFFSET_LEN : 
					// Length comes before start position in the code list.
					int length = (int) metaInfoList.get(i++);
					int startPos = (int) metaInfoList.get(i++);
					value = new String(rawText, startPos, length, RawdataJournalReader.UTF_8);
					break;
					
				case RMKI_TYPE_OFFSET_LEN_WENCODING : 
					// The encoding key is consumed to stay aligned but does not affect decoding.
					int encodingKey = (int) metaInfoList.get(i++);
					length = (int) metaInfoList.get(i++);
					startPos = (int) metaInfoList.get(i++);
					value = new String(rawText, startPos, length, RawdataJournalReader.UTF_8);
					break;
					
				case RMKI_TYPE_SIGNED :
					value = metaInfoList.get(i++);
					break;
				
				default :
					if (type.isFloatType()) {
						// Low bits of the combined word select width and which optional operands
						// follow: bit 3 for 64 bits, bit 0 clear means sigFigs follows, bit 2
						// clear means precision follows.
						boolean is64bits = (combined & 8) != 0;

						int offset = (int) metaInfoList.get(i++);

						// Integer.MAX_VALUE marks an absent sigFigs or precision.
						int sigFigs = Integer.MAX_VALUE;
						int precision = Integer.MAX_VALUE;
						if ((combined & 1) == 0) {
							sigFigs = (int) metaInfoList.get(i++);
						}
						
						if ( (combined & 4) == 0) {
							precision = (int) metaInfoList.get(i++); 
						}
						
						if (is64bits) {
							long valueAsBits = parseFixedWidthNumber(64, estorage, offset);
							value = new DoubleWithSigFigsAndPrecision(Double.longBitsToDouble(valueAsBits), sigFigs, precision);
						} else {
							// 32 Bits
							int valueAsBits = (int) parseFixedWidthNumber(32, estorage, offset);
							value = new DoubleWithSigFigsAndPrecision(Float.intBitsToFloat(valueAsBits), sigFigs, precision);
						}
					} else {
						logger.warn("Unknown RawdataMetaKeyItemType value: " + type);
					}
					
					break;
			}
			
			// Unknown types give no value and are left out of the map, though their operands are
			// not consumed.
			if (null != value) {
				metaInfo.put(name, value);
			}
			
		}
		
		return metaInfo;
	}
	
	/**
	 * Adds a reused string from a meta data section block to the the in-memory list of these strings
	 * against which the meta-data keys and values will be derived.
	 * 
	 * @param opcode that describes where to add the text value to the list
	 * @param value to add to one of the lists in this class
	 */
	void addCode(byte opcode, byte[] value) {
		String valAsString = new String(value, RawdataJournalReader.UTF_8);
		ArrayList<String> list = null;

		switch (opcode) {

		// host
		case 3:
			list = hosts;
			break;

		// source
		case 4:
			list = sources;
			break;

		// sourcetype
		case 5:
			list = sourcetypes;
			break;

		// other strings
		case 6:
			list = strings;
			break;

		default:
			throw new IllegalStateException(
					"Trying to add a re-used string value with an illegal opcode. opcode="
							+ opcode + ", text=" + valAsString);
		}

		list.add(valAsString);
	}

	/**
	 * Stores the 1-based index of the active host.
	 * @param val the host index to set
	 */
	void setActiveHost(int val) {
		activeHost = val;
	}
	
	/**
	 * Stores the 1-based index of the active source.
	 * 
	 * @param activeSource the source index to set
	 */
	void setActiveSource(int activeSource) {
		this.activeSource = activeSource;
	}
	
	/**
	 * Stores the 1-based index of the active sourcetype.
	 * @param activeSourcetype the sourcetype index to store
	 */
	void setActiveSourcetype(int activeSourcetype) {
		this.activeSourcetype = activeSourcetype;
	}

	/**
	 * Stores the active event time.
	 * @param activeTime the time to store
	 */
	void setActiveTime(long activeTime) {
		this.activeTime = activeTime;
	}
	
	
	String getHost() {
		return hosts.get(activeHost - 1);
	}
	
	String getSource() {
		return sources.get(activeSource - 1);
	}

	String getSourcetype() {
		return sourcetypes.get(activeSourcetype - 1);
	}
	
	long getTime() {
		return activeTime;
	}
	
	/**
	 * Reads numBits/8 bytes little-endian from offset, e.g. bytes 01 02 give 0x0201.
	 */
	private long parseFixedWidthNumber(int numBits, byte[] data, int offset) {
		// Rejects reads that would run past the end of data.
		if (offset + numBits / 8 > data.length) {
			throw new IllegalStateException("Bad offset to floating point number");
		}

		long scratchPad = 0;
		for (int shift = 0; shift < numBits; shift += 8) {
			byte datum = data[offset++];
			long byteAsLong;

			// mask off the sign extension from the byte to long conversion
			byteAsLong = 0xFF & datum;
			scratchPad = scratchPad | (byteAsLong << shift);
		}

		return scratchPad;
	}
}
