package com.splunk.util;

import com.splunk.io.FastByteArrayOutputStream;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class StrUtil {

	public static Pattern ENV_VAR = Pattern
			.compile("(?i)\\$([a-z][a-z0-9_]*)");

	/**
	 * The UTF-8 charset.
	 */
	public static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Convert a string to bytes using {@link #UTF8 UTF-8}
	 * encoding.
	 */
	public static byte[] string2Bytes(String s) {
		return s.getBytes(UTF8);
	}

	/**
	 * Expand any system variables like "$FOO/bar" in a string using the same
	 * processing as the shell uses. If a variable is not defined, it is
	 * substituted with the empty string. This will not expand "~" into the home
	 * directory.
	 */
	public static String expandEnvVars(String str) {
		return expandEnvVars(str, System.getenv());
	}

	/**
	 * Expand any system variables like "$FOO/bar" in a string using the same
	 * processing as the shell uses. If a variable is not defined, it is
	 * substituted with the empty string. This will not expand "~" into the home
	 * directory.
	 */
	public static String expandEnvVars(String str, Map<String, String> env) {
		String result = str;
		Matcher m = ENV_VAR.matcher(result);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			sb.setLength(0);
			sb.append(result, 0, m.start());
			String ev = env.get(m.group(1));
			if (ev != null) {
				sb.append(ev);
			}
			int resumeAt = sb.length();
			sb.append(result, m.end(), result.length());
			result = sb.toString();
			m = ENV_VAR.matcher(result).region(resumeAt, result.length());
		}
		return result;
	}

	/**
	 * Replace any escape sequences with the actual value. This is for
	 * processing escape sequences in strings literals like C, C#, C++, Java,
	 * Perl, JavaScript, MySQL.
	 * 
	 */
	public static String unescape(String s) {
		if (s == null || s.trim().length() == 0) {
			return s;
		}

		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);

			// UTF-16 chars in hex, \u0000 - \uFFFF
			if (c == '\\' && i + 5 < s.length() && s.charAt(i + 1) == 'u') {
				String hexCode = s.substring(i + 2, i + 6);
				int codeUnit = Integer.parseInt(hexCode, 16);
				sb.append((char) codeUnit);
				i += 6;
				continue;
			}

			// TODO - support \U########

			// three-digit octals, \000 - \377
			if (c == '\\' && i + 3 < s.length()) {
				final char i1 = s.charAt(i + 1);
				final char i2 = s.charAt(i + 2);
				final char i3 = s.charAt(i + 3);
				if (i1 >= '0' && i1 <= '3' && i2 >= '0' && i2 <= '7'
						&& i3 >= '0' && i3 <= '7') {
					String octalCode = s.substring(i + 1, i + 4);
					int codeUnit = Integer.parseInt(octalCode, 8);
					sb.append((char) codeUnit);
					i += 4;
					continue;
				}
			}

			// \b \f \n \r \t ... etc.
			if (c == '\\' && i + 1 < s.length()) {
				final char next = s.charAt(i + 1);
				switch (next) {
				case 'b':
					sb.append("\b");
					break;
				case 'f':
					sb.append("\f");
					break;
				case 'n':
					sb.append("\n");
					break;
				case 'r':
					sb.append("\r");
					break;
				case 't':
					sb.append("\t");
					break;
				case 'Z':
					sb.append("\u001A");
					break;
				case '\\':
					sb.append("\\");
					break;
				case '0':
					sb.append("\u0000");
					break;
				case '\'':
					sb.append("'");
					break;
				case '\"':
					sb.append("\"");
					break;
				case '_':
					// MySQL specific escape for LIKE expr
					sb.append("\\_");
					break;
				case '%':
					// MySQL specific escape for LIKE expr
					sb.append("\\%");
					break;
				default:
					sb.append(next);
				}
				++i;
			} else {
				sb.append(c);
			}

			++i;
		}

		return sb.toString();
	}

	/**
	 * Converts some common string values to a boolean. If the value is not
	 * understood, then the default is returned
	 * 
	 * @param v
	 *          the value, or null
	 * @param defaultValue
	 *          the default if the value is not known
	 * @return the parsed boolean or default
	 */
	public static boolean parseBoolean(String v, boolean defaultValue) {
		if (v == null) {
			return defaultValue;
		}
		v = v.trim().toLowerCase();
		if (v.length() == 1) {
			if ((v.equals("1") || v.equals("t") || v.equals("y"))) {
				return true;
			}
			if ((v.equals("0") || v.equals("f") || v.equals("n"))) {
				return false;
			}
		}
		if (v.equals("true") || v.equals("yes")) {
			return true;
		} else if (v.equals("false") || v.equals("no")) {
			return false;
		} else {
			return defaultValue;
		}
	}

	/**
	 * Read a line from an input stream and return a String. Does not require char
	 * by char reads, but does not properly handle multi-byte character streams.
	 * If you want that behavior, use a C style read, and then convert the result
	 * to a String.
	 * 
	 * <p>
	 * This function is useful primarily for reading UTF-8 encoded strings,
	 * requiring only'\n' as a line terminator. If your strings are not delimited
	 * by '\n' or you encode your characters with something other than UTF-8, it
	 * is likely your performance for high quantities of data will be better
	 * suited by using a char by char reading technique.
	 */
	public static String readline(InputStream in, String charsetName)
			throws IOException {
		// 256 is just safe for most short reads 128 might be ok
		ByteArrayOutputStream baos = new FastByteArrayOutputStream(256);
		int b = in.read();
		while ((b != -1) && (b != '\n')) {
			baos.write(b);
			b = in.read();
		}
		return baos.toString(charsetName);
	}

	/**
	 * Reads a line from an input stream and writes to an output stream. The line
	 * terminator character must be the '\n' character.
	 * 
	 * <p>
	 * Linefeeds inside quoted string are inserted into the output.
	 * 
	 * <p>
	 * This function is useful for reading UTF-8 encoded strings, requiring only
	 * '\n' as a line terminator. If your strings are not delimited by '\n' or you
	 * encode your characters with something other than UTF-8, it is likely your
	 * performance for high quantities of data will be better suited by using a
	 * char by char reading technique.
	 * 
	 * @return the number of bytes read from the input stream (inclusive of any
	 *         linefeed character)
	 */
	public static int readLine(InputStream in, OutputStream out)
			throws IOException {
		return readLine(in, out, '"');
	}

	/**
	 * Reads a line from an input stream and writes to an output stream. The line
	 * terminator character must be the '\n' character.
	 * 
	 * <p>
	 * Linefeeds inside quoted string are inserted into the output.
	 * 
	 * <p>
	 * This function is useful for reading UTF-8 encoded strings, requiring only
	 * '\n' as a line terminator. If your strings are not delimited by '\n' or you
	 * encode your characters with something other than UTF-8, it is likely your
	 * performance for high quantities of data will be better suited by using a
	 * char by char reading technique.
	 * 
	 * @return the number of bytes read from the input stream (inclusive of any
	 *         linefeed character)
	 */
	public static int readLine(InputStream in, OutputStream out, char quoteChar)
			throws IOException {
		if (out == null)
			throw new IllegalArgumentException("OutputStream is null!");
		int bytes = 0;
		int b = in.read();
		boolean quote = false;
		while (b != -1) {
			bytes++;
			if (b == quoteChar) {
				if (quote) {
					quote = false;
				} else {
					quote = true;
				}
			} else {
				if (b == '\n' && !quote) {
					break;
				}
			}
			out.write(b);
			b = in.read();
		}
		return bytes;
	}

	public static char getEscapedSeqChar(char c) {
		switch (c) {
		case 'n':
			return '\n';

		case 'r':
			return '\r';

		case 't':
			return '\t';

		default:
			return c;
		}
	}

	/**
	 * Parse a single line from a RFC-4180 compliant CSV file, or similar. The
	 * parser attempts to be lenient in edge cases and not throw exceptions.
	 * Empty fields are allowed. Field values returned exclude surrounding quotes
	 * and leading whitespace.
	 * 
	 * @return array of field values
	 */
	public static String[] parseCSVLine(String line, int fieldCountHint,
			char delimChar, char quoteChar, char escapeChar) {
		ArrayList<String> result = new ArrayList<String>(fieldCountHint);

		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		boolean escaped = false;
		int fieldStart = 0;
		for (int i = 0; i < line.length(); i++) {
			final char c = line.charAt(i);
			final char nc = (i + 1) < line.length() ? line.charAt(i + 1)
					: (char) 0;

			if (fieldStart == i) {
				if (c == quoteChar) {
					quoted = true;
					continue;
				}
				if (c == ' ' && delimChar != ' ') {
					// Remove leading whitespace
					fieldStart++;
					continue;
				}
			}
			if (escaped) {
				if (escapeChar == '\\' && (c == 'n' || c == 'r' || c == 't')) {
					sb.append(getEscapedSeqChar(c));
					escaped = false;
				} else if (c == quoteChar || c == escapeChar) {
					sb.append(c);
					escaped = false;
				} else if (quoted && quoteChar == escapeChar && c == delimChar) {
					// Handle case where delim is escaped at end of last quoted
					// string.
					// a=1,b=2;"foo";c=3 -- dddqeqddq;ee
					// a=1,b=2;"f\oo";c=3 -- dddqeeddqd; ^ (same)
					result.add(sb.toString());
					sb.setLength(0);
					quoted = false;
					escaped = false;
					fieldStart = i + 1;
				} else {
					sb.append(escapeChar);
					sb.append(c);
					escaped = false;
				}
			} else {
				if (c == escapeChar) {
					escaped = true;
				} else if (c == '\\' && (nc == 'n' || nc == 'r' || nc == 't')) {
					sb.append(getEscapedSeqChar(nc));
					i++;
				} else if (c == quoteChar) {
					if (quoted) {
						if (nc == 0 || nc == delimChar) {
							quoted = false;
						} else {
							// Quote char in middle of unescaped string
							sb.append(c);
						}
					} else {
						sb.append(c);
					}
				} else if (c == delimChar) {
					if (quoted) {
						sb.append(c);
					} else {
						result.add(sb.toString());
						sb.setLength(0);
						quoted = false;
						escaped = false;
						fieldStart = i + 1;
					}
				} else {
					sb.append(c);
				}
			}
		}
		result.add(sb.toString());
		return result.toArray(new String[0]);
	}

	private static void testCSVParse(String[] args) throws IOException {
		String file = args[2];
		String dialect = args[1];

		InputStream is = System.in;
		char delim = ',';
		char quote = '"';
		char escape = '\\';

		if ("tsv".equals(dialect)) {
			delim = '\t';
			quote = '"';
			escape = '\\';
		} else if ("excel".equals(dialect)) {
			delim = ',';
			quote = '"';
			escape = '"'; // Excel uses repeated quote for escape char
		} else if ("csv".equals(dialect)) {
			delim = ',';
			quote = '"';
			escape = '\\';
		} else {
			throw new IOException("Unknown dialect=" + dialect);
		}
		if (!"-".equals(file)) {
			is = new FileInputStream(file);
		}

		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(is));

			String line = in.readLine();
			if (null == line) {
				System.out.println("ERROR - Input was empty.");
				return;
			}
			String[] header = StrUtil.parseCSVLine(line, 16, delim, quote,
					escape);
			System.out.println("delim='" + delim + "'");
			System.out.println("escape='" + escape + "'");
			System.out.println("quote='" + quote + "'");
			System.out.printf("header.length=%d\n", header.length);

			int lineNum = 0;
			do {
				line = in.readLine();
				if (line == null)
					break;

				lineNum++;
				String[] data = StrUtil.parseCSVLine(line, header.length, delim,
						quote, escape);
				System.out.printf("data[%d].length=%d\n", lineNum, data.length);
				for (int i = 0; i < data.length && i < header.length; i++) {
					System.out.printf("%3d, %s=%s\n", i, header[i], data[i]);
				}
				System.out.println("---");
			} while (true);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	public static void main(String[] args) throws IOException {
		if ("csv".equals(args[0])) {
			testCSVParse(args);
		} else {
			System.err
					.println("Usage: java StrUtil csv [csv|tsv|excel] [ - | file] ");
			System.exit(1);
		}

	}

	/**
	 * Returns true if all characters in the given string are letters or digits
	 */
	public static boolean isAlphanumeric(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (!(Character.isLetterOrDigit(s.charAt(i)))) {
				return false;
			}
		}
		return true;
	}
}
