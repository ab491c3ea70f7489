package com.splunk.journal;

/**
 * The type of one metadata item in an event's meta-info code list. A combined word holds the type
 * in its low 4 bits and, in <code>combined &gt;&gt;&gt; 4</code>, the 1-based index of the field
 * name in the decoder's strings. The constants stand in the order of their type numbers, so a
 * constant's ordinal is its type number.
 */
public enum RawdataMetaKeyItemType {
	RMKI_TYPE_UNSIGNED,
	RMKI_TYPE_SIGNED,
	RMKI_TYPE_FLOAT32,
	RMKI_TYPE_FLOAT32_NO_SIGFIGS,
	RMKI_TYPE_STRING,
	RMKI_TYPE_OFFSET_LEN,
	RMKI_TYPE_FLOAT32_NO_PRECISION,
	RMKI_TYPE_FLOAT32_NO_SIGFIGS_NO_PRECISION,
	RMKI_TYPE_OFFSET_LEN_WENCODING,
	RMKI_TYPE_UNKNOWN_9,
	RMKI_TYPE_FLOAT64,
	RMKI_TYPE_FLOAT64_NO_SIGFIGS,
	RMKI_TYPE_UNKNOWN_12,
	RMKI_TYPE_UNKNOWN_13,
	RMKI_TYPE_FLOAT64_NO_PRECISION,
	RMKI_TYPE_FLOAT64_NO_SIGFIGS_NO_PRECISION;
	
	/**
	 * values() returns a new array on each call, so it is taken once.
	 */
	private static final RawdataMetaKeyItemType[] BY_TYPE_NUMBER = values();
	
	/**
	 * @return the type held in the low 4 bits of the combined word; never null
	 */
	public static RawdataMetaKeyItemType getTypeFromCombined(long combined) {
		// Masking to 4 bits keeps the index in 0 to 15, the 16 constants. Example: combined 0x52
		// gives type 2, RMKI_TYPE_FLOAT32, and code 5.
		return BY_TYPE_NUMBER[(int) (combined & 0xF)];
	}
	
	/**
	 * @return the 1-based index of the field name held above the low 4 bits of the combined word
	 */
	public static int getCodeFromCombined(long combined) {
		// The unsigned shift brings in zeros, so a negative combined word does not give a negative
		// code from sign fill.
		return (int) (combined >>> 4);
	}
	
	/**
	 * Every type with bit 1 set is a float; bits 0, 2 and 3 then tell which operands follow and
	 * the width, as FieldDecoder reads them.
	 */
	public boolean isFloatType() {
		// True for ordinals 2, 3, 6, 7, 10, 11, 14 and 15.
		return (ordinal() & 2) != 0;
	}
}
