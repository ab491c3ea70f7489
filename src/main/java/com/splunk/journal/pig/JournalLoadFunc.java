/*
 * Loads journal records into Pig as tuples of strings. The constructor keeps the output field
 * names. setLocation registers the input path, saves the job configuration and stores those names
 * comma-joined under the helper's value-format key. getInputFormat supplies JournalInputFormat,
 * and prepareToRead captures the record reader and reads the separator and escape characters from
 * the saved configuration. getNext splits each value line into a tuple, and keys are ignored.
 * setLocation must run before prepareToRead, which reads conf.
 */
package com.splunk.journal.pig;

import com.splunk.journal.hadoop.RecordReaderHelper;
import com.splunk.journal.hadoop.mapreduce.JournalInputFormat;
import com.splunk.util.StrUtil;

import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.log4j.Logger;
import org.apache.pig.LoadFunc;
import org.apache.pig.PigException;
import org.apache.pig.backend.executionengine.ExecException;
import org.apache.pig.backend.hadoop.executionengine.mapReduceLayer.PigSplit;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;

public class JournalLoadFunc extends LoadFunc {

	static Logger logger = Logger.getLogger(JournalLoadFunc.class);

	private TupleFactory tupleFactory = TupleFactory.getInstance();

	Configuration conf;

	RecordReader<Text, Text> reader;

	String[] fieldNames;

	Character separator;

	Character quote;

	Character escape;

	/**
	 * With no names the joined value-format setting is empty, and getNext passes zero as the field
	 * count hint.
	 */
	public JournalLoadFunc(String... fields) {
		fieldNames = fields;
	}

	@Override
	public void setLocation(String location, Job job) throws IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("Setting input paths to be " + location);
		}
		FileInputFormat.setInputPaths(job, location);
		conf = job.getConfiguration();

		StringBuilder sb = new StringBuilder();
		// For example ("host", "bytes") gives "host,bytes"; commas inside a name are not escaped.
		for (int i = 0; i < fieldNames.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(fieldNames[i]);
		}
		conf.set(RecordReaderHelper.VALUE_FORMAT_CONFIG, sb.toString());
	}

	@SuppressWarnings("rawtypes")
	@Override
	public InputFormat getInputFormat() throws IOException {
		return new JournalInputFormat();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void prepareToRead(RecordReader recordReader, PigSplit pigSplit)
			throws IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("In prepareToRead(), recordReader = " + recordReader
					+ ", pigSplit = " + pigSplit);
		}
		this.reader = recordReader;
		separator = RecordReaderHelper.getSeparatorChar(conf);
		// The quote character is fixed and not read from the configuration.
		quote = '"';
		escape = RecordReaderHelper.getEscapeChar(conf);
	}

	@Override
	public Tuple getNext() throws IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("Getting next tuple");
		}
		try {
			// Returning null tells Pig this split is exhausted.
			if (!reader.nextKeyValue()) {
				return null;
			}
			Text value = reader.getCurrentValue();
			// The name count is only a capacity hint; the tuple's size is the number of parsed
			// fields.
			String[] parts = StrUtil.parseCSVLine(value.toString(),
					fieldNames.length, separator, quote, escape);
			return tupleFactory.newTuple(Arrays.asList(parts));
		} catch (InterruptedException e) {
			// Only interruption is wrapped, as a remote-environment error with this code; an
			// IOException propagates unchanged.
			int errCode = 6018;
			String errMsg = "Error while reading input";
			throw new ExecException(errMsg, errCode,
					PigException.REMOTE_ENVIRONMENT, e);
		}
	}
}
