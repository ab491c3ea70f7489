/*
 * Adapts the shared record-reading helper to Hadoop's RecordReader API with Text keys and values.
 * initialize must run first: it unpacks the file split's path, start offset and length with the
 * job configuration and hands them to the helper, and every later call forwards to it. The same
 * key and value objects are returned on every call, so a caller that keeps one across nextKeyValue
 * must copy it.
 */
package com.splunk.journal.hadoop.mapreduce;

import com.splunk.journal.hadoop.RecordReaderHelper;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.log4j.Logger;

/** A {@link RecordReader} for reading records from journal files */
public class JournalRecordReader extends RecordReader<Text, Text> {

  static Logger logger = Logger.getLogger(JournalRecordReader.class);

  RecordReaderHelper helper = new RecordReaderHelper();

  /**
   * Reused for every record: the getters pass these same instances to the helper and return them.
   */
  Text key = new Text(), value = new Text();

  @Override public void initialize(InputSplit genericSplit,
      TaskAttemptContext taskAttemptContext) throws IOException,
      InterruptedException {
    Configuration conf = taskAttemptContext.getConfiguration();
    // Assumes file-based input; any other split type fails here with ClassCastException.
    FileSplit fileSplit = (FileSplit) genericSplit;
    Path path = fileSplit.getPath();
    long start = fileSplit.getStart();
    long length = fileSplit.getLength();
    helper.initialize(path, start, length, conf);
  }

  @Override public boolean nextKeyValue() throws IOException, InterruptedException {
    return helper.nextKeyValue();
  }

  @Override public Text getCurrentKey() throws IOException, InterruptedException {
    // Returns the shared key object, so its contents change when the reader advances.
    helper.getCurrentKey(key);
    return key;
  }

  @Override public Text getCurrentValue() throws IOException, InterruptedException {
    helper.getCurrentValue(value);
    return value;
  }

  @Override public float getProgress() throws IOException, InterruptedException {
    return helper.getProgress();
  }

  @Override public void close() throws IOException {
    helper.close();
  }
}
