package com.splunk.journal;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;

/**
 * Writes CSV fields to a {@link Writer}. A field is quoted with <code>"</code> when it holds the
 * separator, the quote, the escape char or a line break, or starts with a space; inside a quoted
 * field the quote and the escape char are preceded by the escape char. What it writes parses back
 * field for field through {@link com.splunk.util.StrUtil#parseCSVLine} with the same separator,
 * quote and escape char.
 */
public class SimpleCsvWriter implements Closeable {
	public static final char DEFAULT_SEPARATOR_CHAR = ',';
	public static final char DEFAULT_ESCAPE_CHAR = '\\';
	
	private static final char QUOTE_CHAR = '\"';
	
	private final Writer writer;
	private char separatorChar = DEFAULT_SEPARATOR_CHAR;
	private char escapeChar = DEFAULT_ESCAPE_CHAR;
	
	public SimpleCsvWriter(Writer writer) {
		this.writer = writer;
	}
	
	public void setSeparatorChar(char separatorChar) {
		this.separatorChar = separatorChar;
	}
	
	public void setEscapeChar(char escapeChar) {
		this.escapeChar = escapeChar;
	}
	
	/**
	 * Writes the values as one line ending in '\n'; a null value is an empty field.
	 */
	public void writeRow(Object... values) throws IOException {
		for (int i = 0; i < values.length; i++) {
			// Values are written with toString; null becomes an empty field.
			String val = null == values[i] ? "" : values[i].toString();
			if (0 == i) {
				writeFirstFieldInRow(val);
			} else {
				writeSubequentField(val);
			}
		}
		// Always '\n', whatever the platform line separator.
		writer.write('\n');
	}
	
	/**
	 * Writes a field with no separator before it and no line end after it.
	 */
	public void writeFirstFieldInRow(String val) throws IOException {
		if (!needsQuotes(val)) {
			writer.write(val);
			return;
		}
		
		writer.write(QUOTE_CHAR);
		for (int i = 0; i < val.length(); i++) {
			char c = val.charAt(i);
			// Escaping the escape char as well keeps a literal one from being read as an escape.
			// When the escape char is the quote, a quote is doubled: " becomes "".
			if (c == QUOTE_CHAR || c == escapeChar) {
				writer.write(escapeChar);
			}
			writer.write(c);
		}
		writer.write(QUOTE_CHAR);
	}
	
	/**
	 * Writes the separator, then the field, with no line end after it.
	 */
	public void writeSubequentField(String val) throws IOException {
		// The quoting is done by writeFirstFieldInRow, so every field is quoted by the same rule.
		writer.write(separatorChar);
		writeFirstFieldInRow(val);
	}
	
	private boolean needsQuotes(String val) {
		// A leading space is quoted so it parses back as part of the field.
		if (val.startsWith(" ")) {
			return true;
		}
		for (int i = 0; i < val.length(); i++) {
			char c = val.charAt(i);
			// Line breaks are quoted so the row parses back as one line of fields.
			if (c == separatorChar || c == QUOTE_CHAR || c == escapeChar || c == '\n' || c == '\r') {
				return true;
			}
		}
		return false;
	}
	
	public void flush() throws IOException {
		writer.flush();
	}
	
	@Override
	public void close() throws IOException {
		writer.close();
	}
}
