/*
 * Holds one decoded journal event: raw bytes, metadata codes, index time, stream position and hash
 * are stored per event, while time, host, source, sourcetype and field decoding are delegated to a
 * FieldDecoder shared with the reader. That decoder's active state belongs to whichever event it
 * last decoded, so those getters reflect the decoder at call time, not a copy taken for this
 * event.
 */
package com.splunk.journal;

import java.util.Arrays;
import java.util.Map;

public class EventData {
	private byte[] rawContents;
	private byte[] estorage;
	private PrimitiveLongList metaInfo;
	private long indexTime;
	private long encodedSubseconds;
	
	/**
	 * A fixed 20-byte buffer that reset() zeroes in place; setHash replaces the array reference
	 * instead of copying into it.
	 */
	private byte[] hash = new byte[20];
	private long streamId;
	private long streamOffset;
	private long streamSuboffset;
	private boolean includedPunctuation;
	private long fileOffset;
	
	
	private final FieldDecoder fieldDecoder;
	
	EventData(FieldDecoder fieldDecoder) {
		this.fieldDecoder = fieldDecoder;
	}
	
	/**
	 * fileOffset is not touched here, so it keeps its previous value until setFileOffset is called
	 * again.
	 */
	void reset() {
		streamSuboffset = 0;
		streamOffset = 0;
		streamId = 0;
		encodedSubseconds = 0;
		indexTime = 0;
		metaInfo = null;
		rawContents = null;
		Arrays.fill(hash, (byte)0);
		includedPunctuation = false;
		estorage = null;
	}

	/**
	 * @return the rawdata
	 */
	public byte[] getRawContents() {
		return rawContents;
	}
	
	public long getEventTime() {
		return fieldDecoder.getTime();
	}
	
	public String getHost() {
		return fieldDecoder.getHost();
	}
	
	public String getSource() {
		return fieldDecoder.getSource();
	}
	
	public String getSourcetype() {
		return fieldDecoder.getSourcetype();
	}

	public Map<String,Object> getFields() {
		// Decodes on every call into a new map; metaInfo must have been set, since after reset()
		// it is null and the decoder reads its length.
		return fieldDecoder.convertMetainfo(metaInfo, rawContents, estorage);
	}

	/**
	 * @return the indexTime
	 */
	public long getIndexTime() {
		return indexTime;
	}

	/**
	 * @return the encodedSubseconds
	 */
	public long getEncodedSubseconds() {
		return encodedSubseconds;
	}
	
	public String getTimeString() {
		StringBuffer val = new StringBuffer();
		val.append(getEventTime());
		long subseconds = encodedSubseconds;
		// Zero or negative subseconds yield whole seconds only, with no decimal point.
		if (0 < subseconds) {
			val.append('.');
			
			// shake off trailing zeros
			while ((subseconds & 1L) == 0) {
				val.append('0');
				subseconds >>= 1;
			}
			
			// The remaining value still carries its low marker bit, which the shift drops: for 12
			// (binary 1100) two zeros are written, leaving 3, and 3 >> 1 gives 1, so the suffix is
			// ".001"; for 11 the suffix is ".5".
			val.append(subseconds >> 1);
		}
		return val.toString();
	}
	
	/**
	 * @return the hash
	 */
	public byte[] getHash() {
		return hash;
	}

	/**
	 * @return the streamId
	 */
	public long getStreamId() {
		return streamId;
	}

	/**
	 * @return the streamOffset
	 */
	public long getStreamOffset() {
		return streamOffset;
	}

	/**
	 * @return the streamSuboffset
	 */
	public long getStreamSuboffset() {
		return streamSuboffset;
	}

	/**
	 * @return the includedPunctuation
	 */
	public boolean isIncludedPunctuation() {
		return includedPunctuation;
	}

	/**
	 * Retrieves the start of the raw event in the file.
	 * 
	 * @return the fileOffset
	 */
	public long getFileOffset() {
		return fileOffset;
	}

	/**
	 * @return the estorage
	 */
	public byte[] getEstorage() {
		return estorage;
	}
	
	void setRawContents(byte[] rawContents) {
		this.rawContents = rawContents;
	}

	void setMetaInfo(PrimitiveLongList metaInfo) {
		this.metaInfo = metaInfo;
	}

	void setIndexTime(long indexTime) {
		this.indexTime = indexTime;
	}

	void setEncodedSubseconds(long encodedSubseconds) {
		this.encodedSubseconds = encodedSubseconds;
	}

	void setHash(byte[] hash) {
		this.hash = hash;
	}

	void setStreamId(long streamId) {
		this.streamId = streamId;
	}

	void setStreamOffset(long streamOffset) {
		this.streamOffset = streamOffset;
	}

	void setStreamSuboffset(long streamSuboffset) {
		this.streamSuboffset = streamSuboffset;
	}

	void setIncludedPunctuation(boolean includedPunctuation) {
		this.includedPunctuation = includedPunctuation;
	}

	void setFileOffset(long fileOffset) {
		this.fileOffset = fileOffset;
	}

	public void setEstorage(byte[] estorage) {
		this.estorage = estorage;
	}
	
	
}
