/*
 * Runs both Hadoop input format APIs over a gzip journal and checks the text records they give:
 * one split for the file, one record per event, a key built from the key format fields and a CSV
 * value shaped by the format, separator and escape settings. It also covers the one-character rule
 * for those settings, a corrupt journal with and without suppressed exceptions, and a split over
 * part of a file.
 */
package com.splunk.journal.hadoop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.splunk.journal.JournalWriter;
import com.splunk.journal.hadoop.mapred.JournalInputFormat;
import com.splunk.util.StrUtil;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JournalInputFormatTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	/**
	 * Every test keys records on host and status and reads the temporary directory, which holds
	 * only the one journal file.
	 */
	private JobConf confOver(File journal) {
		JobConf conf = new JobConf();
		conf.set(RecordReaderHelper.KEY_FORMAT_CONFIG, "host,status");
		FileInputFormat.setInputPaths(conf, new Path(journal.getParent()));
		return conf;
	}
	
	private static List<String> readAll(JobConf conf) throws IOException {
		JournalInputFormat format = new JournalInputFormat();
		// A hint of 4 splits still gives one split for the single journal file.
		InputSplit[] splits = format.getSplits(conf, 4);
		assertEquals(1, splits.length);
		RecordReader<Text, Text> reader = format.getRecordReader(splits[0], conf, Reporter.NULL);
		List<String> records = new ArrayList<String>();
		Text key = reader.createKey(), value = reader.createValue();
		while (reader.next(key, value)) {
			records.add(key + "\t" + value);
		}
		reader.close();
		return records;
	}
	
	@Test
	public void oldApiGivesOneSplitAndOneRecordPerEvent() throws IOException {
		File journal = JournalWriter.sample().writeTo(tmp.newFile("journal.gz"));
		
		List<String> records = readAll(confOver(journal));
		
		assertEquals(3, records.size());
		String[] keyAndValue = records.get(1).split("\t");
		// The second event has no status field, so the key ends in an empty field after the comma.
		assertEquals("web02,", keyAndValue[0]);
		// Without a value format the value holds these seven fields in this order, the second
		// being the time with subseconds.
		assertArrayEquals(new String[] {"1700000005", "1700000005.25", "1700000006", "app_log", "web02",
				"/var/log/app.log", "POST /login 500 user=bob"}, StrUtil.parseCSVLine(keyAndValue[1], 7, ',', '"', '\\'));
	}
	
	@Test
	public void newApiGivesTheSameRecords() throws Exception {
		File journal = JournalWriter.sample().writeTo(tmp.newFile("journal.gz"));
		JobConf conf = confOver(journal);
		Job job = Job.getInstance(conf);
		com.splunk.journal.hadoop.mapreduce.JournalInputFormat format = new com.splunk.journal.hadoop.mapreduce.JournalInputFormat();
		org.apache.hadoop.mapreduce.InputSplit split = format.getSplits(job).get(0);
		TaskAttemptContextImpl context = new TaskAttemptContextImpl(job.getConfiguration(), new TaskAttemptID());
		org.apache.hadoop.mapreduce.RecordReader<Text, Text> reader = format.createRecordReader(split, context);
		reader.initialize(split, context);
		
		List<String> records = new ArrayList<String>();
		while (reader.nextKeyValue()) {
			records.add(reader.getCurrentKey() + "\t" + reader.getCurrentValue());
		}
		
		// The new API must give the same key and value strings, in the same order, as the old one.
		assertEquals(readAll(conf), records);
	}
	
	@Test
	public void valueFormatSeparatorAndEscapeSettingsShapeTheValue() throws IOException {
		File journal = JournalWriter.sample().writeTo(tmp.newFile("journal.gz"));
		JobConf conf = confOver(journal);
		conf.set(RecordReaderHelper.VALUE_FORMAT_CONFIG, "host,_raw,user");
		conf.set(RecordReaderHelper.SEPARATOR_CHAR_CONFIG, " ");
		conf.set(RecordReaderHelper.ESCAPE_CHAR_CONFIG, "=");
		
		// Key and value both use the space separator; the raw text holds spaces and the escape
		// char =, so it is quoted and its = written twice.
		assertEquals("web01 200\tweb01 \"GET /index.html 200 user==alice\" alice", readAll(conf).get(0));
	}
	
	@Test
	public void separatorAndEscapeSettingsMustBeOneCharacter() {
		JobConf conf = new JobConf();
		conf.set(RecordReaderHelper.SEPARATOR_CHAR_CONFIG, "|");
		conf.set(RecordReaderHelper.ESCAPE_CHAR_CONFIG, "^^");
		
		// The one-character separator is taken, while the two-character escape setting falls back
		// to the backslash default.
		assertEquals('|', (char) RecordReaderHelper.getSeparatorChar(conf));
		assertEquals('\\', (char) RecordReaderHelper.getEscapeChar(conf));
	}
	
	@Test
	public void corruptJournalEndsEarlyOnlyWhenExceptionsAreSuppressed() throws IOException {
		File journal = tmp.newFile("journal.gz");
		try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(journal))) {
			// 200 bytes of the sample end inside the second event's raw text, which starts at
			// offset 175, so only the first event is whole.
			out.write(JournalWriter.sample().unzipped(), 0, 200);
		}
		JobConf conf = confOver(journal);
		try {
			readAll(conf);
			fail();
		} catch (EOFException expected) {
		}
		
		conf.set(RecordReaderHelper.SUPPRESS_EXCEPTIONS_CONFIG, "true");
		// With exceptions suppressed, the EOFException ends reading quietly after the one whole
		// event.
		assertEquals(1, readAll(conf).size());
	}
	
	@Test(expected = IllegalArgumentException.class)
	public void splitOfPartOfAFileIsRefused() throws IOException {
		File journal = JournalWriter.sample().writeTo(tmp.newFile("journal.gz"));
		JobConf conf = confOver(journal);
		// The split covers only the first 10 bytes of the file and is refused.
		new JournalInputFormat().getRecordReader(new FileSplit(new Path(journal.getPath()), 0, 10, (String[]) null), conf, Reporter.NULL);
	}
}
