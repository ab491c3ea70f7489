package com.splunk.journal.hadoop.mapreduce;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

/**
 * The new-API input format for event journals; records are formatted as in
 * {@link com.splunk.journal.hadoop.mapred.JournalInputFormat}.
 */
public class JournalInputFormat extends FileInputFormat<Text, Text> {

  @Override public RecordReader<Text, Text> createRecordReader(InputSplit split,
      TaskAttemptContext context) {
    return new JournalRecordReader();
  }

  /**
   * Journals are compressed streams that cannot be entered mid-file, so every file is one split.
   */
  @Override protected boolean isSplitable(JobContext context, Path filename) {
    return false;
  }
}
