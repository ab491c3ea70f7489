/*
 * Snapshots CSV parsing settings from a Hadoop Configuration once, at construction, so later
 * changes to that configuration are not seen here; the quote character is fixed rather than
 * configured.
 */
package com.splunk.journal;

import com.splunk.journal.hadoop.RecordReaderHelper;

import org.apache.hadoop.conf.Configuration;

public class CsvConfigs {
	private char escapeChar;
	private char delimiterChar;
	private char quoteChar = '\"';
	private int numFields;
	
	public CsvConfigs(Configuration conf) {
		this.escapeChar = RecordReaderHelper.getEscapeChar(conf);
		this.delimiterChar = RecordReaderHelper.getSeparatorChar(conf);
		// The field count is the number of configured value field names, not a separate setting.
		this.numFields = RecordReaderHelper.getValueFieldNames(conf).length;
	}

	public char getEscapeChar() {
		return escapeChar;
	}

	public char getDelimiterChar() {
		return delimiterChar;
	}

	public char getQuoteChar() {
		return quoteChar;
	}

	public int getNumFields() {
		return numFields;
	}
	
	
}
