/*
 * Writes one row of awkward fields and checks that it parses back unchanged through
 * StrUtil.parseCSVLine under two separator and escape settings.
 */
package com.splunk.journal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.splunk.util.StrUtil;

import java.io.StringWriter;

import org.junit.Test;

public class SimpleCsvWriterTest {
	private static final String[] FIELDS = {"plain", "a,b", "say \"hi\"", "back\\slash", "two\nlines", " lead", ""};
	
	private static String write(char separator, char escape) throws Exception {
		StringWriter out = new StringWriter();
		SimpleCsvWriter writer = new SimpleCsvWriter(out);
		writer.setSeparatorChar(separator);
		writer.setEscapeChar(escape);
		writer.writeRow((Object[]) FIELDS);
		writer.close();
		return out.toString();
	}
	
	@Test
	public void rowsParseBackFieldForField() throws Exception {
		String row = write(',', '\\');
		// Only plain and the empty field go unquoted; quotes and backslashes inside quoted fields
		// gain a leading backslash, and the row ends in a newline that is cut off before parsing.
		assertEquals("plain,\"a,b\",\"say \\\"hi\\\"\",\"back\\\\slash\",\"two\nlines\",\" lead\",\n", row);
		assertArrayEquals(FIELDS, StrUtil.parseCSVLine(row.substring(0, row.length() - 1), 7, ',', '"', '\\'));
	}
	
	@Test
	public void otherSeparatorAndEscapeCharsParseBack() throws Exception {
		String row = write('|', '"');
		// With the quote as escape char, a quote inside a field is written twice.
		assertArrayEquals(FIELDS, StrUtil.parseCSVLine(row.substring(0, row.length() - 1), 7, '|', '"', '"'));
	}
}
