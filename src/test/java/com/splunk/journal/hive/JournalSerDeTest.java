/*
 * Builds JournalSerDe from Hive column names and types plus table properties, then checks the
 * schema it reports and the Object[] rows it deserializes from value text. Covers values read
 * through the input format, conversion to each declared type under a table separator, falling back
 * to string columns named after the value format fields, and strict versus lenient handling of
 * values that don't convert.
 */
package com.splunk.journal.hive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.splunk.journal.JournalWriter;
import com.splunk.journal.hadoop.RecordReaderHelper;
import com.splunk.journal.hadoop.mapred.JournalInputFormat;

import java.io.File;
import java.sql.Date;
import java.util.List;
import java.util.Properties;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JournalSerDeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	private static JournalSerDe serDe(String columns, String types, String... tableProperties) throws SerDeException {
		Properties properties = new Properties();
		properties.setProperty("columns", columns);
		properties.setProperty("columns.types", types);
		for (int i = 0; i < tableProperties.length; i += 2) {
			// Extra table properties come as name and value pairs.
			properties.setProperty(tableProperties[i], tableProperties[i + 1]);
		}
		JournalSerDe serDe = new JournalSerDe();
		serDe.initialize(new Configuration(), properties);
		return serDe;
	}
	
	private static String fieldNames(JournalSerDe serDe) throws SerDeException {
		StringBuilder names = new StringBuilder();
		for (StructField field : ((StructObjectInspector) serDe.getObjectInspector()).getAllStructFieldRefs()) {
			names.append(field.getFieldName()).append(':').append(field.getFieldObjectInspector().getTypeName()).append(' ');
		}
		return names.toString().trim();
	}
	
	@Test
	public void deserializesTheValuesThatTheInputFormatReads() throws Exception {
		File journal = JournalWriter.sample().writeTo(tmp.newFile("journal.gz"));
		JobConf conf = new JobConf();
		FileInputFormat.setInputPaths(conf, new Path(journal.getParent()));
		JournalInputFormat format = new JournalInputFormat();
		InputSplit split = format.getSplits(conf, 1)[0];
		RecordReader<Text, Text> reader = format.getRecordReader(split, conf, Reporter.NULL);
		Text key = reader.createKey(), value = reader.createValue();
		// Seven columns against the seven default value fields; the double column takes the time
		// with subseconds.
		JournalSerDe serDe = serDe("t,tf,it,st,h,s,raw", "bigint:double:bigint:string:string:string:string");
		
		assertEquals("t:bigint tf:double it:bigint st:string h:string s:string raw:string", fieldNames(serDe));
		// The second next call leaves the second event's value in place.
		reader.next(key, value);
		reader.next(key, value);
		// Each text field is converted to its column type: 1700000005.25 to a double, the other
		// two times to longs.
		assertArrayEquals(new Object[] {1700000005L, 1700000005.25, 1700000006L, "app_log", "web02",
				"/var/log/app.log", "POST /login 500 user=bob"}, (Object[]) serDe.deserialize(value));
	}
	
	@Test
	public void convertsToTheDdlTypesWithTheTableSeparator() throws Exception {
		JournalSerDe serDe = serDe("a,b,c,d,e", "int:bigint:double:boolean:date",
				RecordReaderHelper.VALUE_FORMAT_CONFIG, "a,b,c,d,e", RecordReaderHelper.SEPARATOR_CHAR_CONFIG, "|");
		
		// The date column reads 86400 as seconds, so it becomes 86400000 ms after the epoch.
		assertArrayEquals(new Object[] {5, 1700000000L, 2.5, true, new Date(86400000L)},
				(Object[]) serDe.deserialize(new Text("5|1700000000|2.5|true|86400")));
	}
	
	@Test
	public void fallsBackToStringsNamedFromTheValueFields() throws Exception {
		// One column against two value fields: the schema is replaced by one string column per
		// value field.
		assertEquals("host:string _raw:string",
				fieldNames(serDe("a", "int", RecordReaderHelper.VALUE_FORMAT_CONFIG, "host,_raw")));
		// With an array<string> column the same string columns come back.
		assertEquals("host:string _raw:string",
				fieldNames(serDe("a,b", "int:array<string>", RecordReaderHelper.VALUE_FORMAT_CONFIG, "host,_raw")));
	}
	
	@Test(expected = SerDeException.class)
	public void unconvertibleValueIsAnError() throws Exception {
		// y does not convert to int, so deserialize throws.
		serDe("a,b", "string:int", RecordReaderHelper.VALUE_FORMAT_CONFIG, "a,b").deserialize(new Text("x,y"));
	}
	
	@Test
	public void unconvertibleValueIsNullWhenLenient() throws Exception {
		Object[] row = (Object[]) serDe("a,b", "string:int", RecordReaderHelper.VALUE_FORMAT_CONFIG, "a,b",
				JournalSerDe.LENIENT_PARSING, "yes").deserialize(new Text("x,y"));
		assertEquals("x", row[0]);
		// With lenient parsing set to yes, the unconvertible value becomes null while the string
		// column keeps x.
		assertNull(row[1]);
	}
}
