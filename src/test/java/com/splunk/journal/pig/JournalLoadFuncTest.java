/*
 * Drives the Pig loader by hand through the new Hadoop API: it sets the location to the journal's
 * directory, opens a record reader over the one split, hands it to prepareToRead, then reads one
 * tuple per event holding the fields named in the constructor, in that order.
 */
package com.splunk.journal.pig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.splunk.journal.JournalWriter;

import java.io.File;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JournalLoadFuncTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	@SuppressWarnings("unchecked")
	@Test
	public void givesOneTupleOfTheNamedFieldsPerEvent() throws Exception {
		File journal = JournalWriter.sample().writeTo(tmp.newFile("journal.gz"));
		JournalLoadFunc loader = new JournalLoadFunc("host", "status", "_raw");
		Job job = Job.getInstance();
		loader.setLocation(journal.getParent(), job);
		InputFormat<Text, Text> format = loader.getInputFormat();
		InputSplit split = format.getSplits(job).get(0);
		TaskAttemptContextImpl context = new TaskAttemptContextImpl(job.getConfiguration(), new TaskAttemptID());
		RecordReader<Text, Text> reader = format.createRecordReader(split, context);
		reader.initialize(split, context);
		loader.prepareToRead(reader, null);
		
		assertEquals("(web01,200,GET /index.html 200 user=alice)", loader.getNext().toString());
		// The second event has no status field, so its tuple holds an empty field there.
		assertEquals("(web02,,POST /login 500 user=bob)", loader.getNext().toString());
		assertEquals("(web01,404,GET /about 404)", loader.getNext().toString());
		// Null marks the end after the three events.
		assertNull(loader.getNext());
	}
}
