/*
 * Tests for the StrUtil text helpers: the CSV command-line entry point run over redirected
 * standard streams, CSV field splitting in three delimiter and escape dialects, boolean word
 * parsing with a fallback default, line reading that keeps a quoted line break, and
 * environment-variable expansion and unescaping.
 */
package com.splunk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Collections;

import org.junit.Test;

public class StrUtilTest {
	
	@Test
	public void csvToolParsesStandardInputInTheGivenDialect() throws Exception {
		// The real streams are saved so the finally block can restore them even if main throws;
		// otherwise later tests would read from this byte array and print into the buffer.
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			// In the excel dialect a doubled quote escapes a quote, so "x,""y""" is the single
			// field x,"y", and the trailing comma gives an empty second field.
			System.setIn(new ByteArrayInputStream("a,b\n\"x,\"\"y\"\"\",\n".getBytes("UTF-8")));
			System.setOut(new PrintStream(printed, true, "UTF-8"));
			StrUtil.main(new String[] {"csv", "excel", "-"});
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		assertEquals("delim=','\nescape='\"'\nquote='\"'\nheader.length=2\ndata[1].length=2\n"
				+ "  0, a=x,\"y\"\n  1, b=\n---\n", printed.toString("UTF-8"));
	}
	
	@Test
	public void parseCSVLineInEachDialect() {
		// With backslash as the escape, \n inside a field becomes a real newline, and two adjacent
		// commas keep an empty field.
		assertArrayEquals(new String[] {"a,b", "say \"hi\"", "", "two\nlines"},
				StrUtil.parseCSVLine("\"a,b\",\"say \\\"hi\\\"\",,two\\nlines", 4, ',', '"', '\\'));
		assertArrayEquals(new String[] {"a,b", "say \"hi\"", ""},
				StrUtil.parseCSVLine("\"a,b\",\"say \"\"hi\"\"\",", 3, ',', '"', '"'));
		// With a tab delimiter the comma stays inside the first field, and the trailing tab yields
		// an empty third field.
		assertArrayEquals(new String[] {"a,b", "x\ty", ""},
				StrUtil.parseCSVLine("a,b\tx\\ty\t", 3, '\t', '"', '\\'));
	}
	
	@Test
	public void parseBooleanKnowsItsWordsAndFallsBackToTheDefault() {
		for (String yes : new String[] {"1", "t", "Y", "true", " YES "}) {
			assertTrue(StrUtil.parseBoolean(yes, false));
		}
		for (String no : new String[] {"0", "f", "n", "False", "no"}) {
			assertFalse(StrUtil.parseBoolean(no, true));
		}
		// A word in neither list returns the given default.
		assertTrue(StrUtil.parseBoolean("maybe", true));
		assertFalse(StrUtil.parseBoolean(null, false));
	}
	
	@Test
	public void readLineKeepsAQuotedLineBreak() throws Exception {
		InputStream in = new ByteArrayInputStream("a,\"b\nc\"\nnext\n".getBytes("UTF-8"));
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		// The count of 8 covers the seven bytes a,"b, newline, c" plus the consumed line
		// terminator, which is left out of the buffer.
		assertEquals(8, StrUtil.readLine(in, line));
		assertEquals("a,\"b\nc\"", line.toString("UTF-8"));
		assertEquals("next", StrUtil.readline(in, "UTF-8"));
		// At end of stream readline returns an empty string.
		assertEquals("", StrUtil.readline(in, "UTF-8"));
	}
	
	/**
	 * The timeout fails the test instead of hanging if expansion keeps re-expanding a value that
	 * names its own variable, as in the second assert.
	 */
	@Test(timeout = 5000)
	public void expandEnvVarsAndUnescape() {
		assertEquals("/opt/app/bin:", StrUtil.expandEnvVars("$HOME_DIR/bin:$UNSET", Collections.singletonMap("HOME_DIR", "/opt/app")));
		assertEquals("$PATH:/opt/bin", StrUtil.expandEnvVars("$PATH", Collections.singletonMap("PATH", "$PATH:/opt/bin")));
		// Octal \101 is 65, the letter A; an unknown escape such as \_ keeps its backslash.
		assertEquals("tab\there \"q\" A\u00e9\\_", StrUtil.unescape("tab\\there \\\"q\\\" \\101\\u00e9\\_"));
	}
}
