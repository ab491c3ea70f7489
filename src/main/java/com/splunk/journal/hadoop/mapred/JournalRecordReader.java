/*
 * Adapts RecordReaderHelper to the old mapred RecordReader interface by delegating every call to
 * one helper. initialize must be called before next, since the helper creates its reader and
 * formatter there.
 */
package com.splunk.journal.hadoop.mapred;

import com.splunk.journal.hadoop.RecordReaderHelper;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.RecordReader;

public class JournalRecordReader implements RecordReader<Text, Text>
{
	
	RecordReaderHelper helper = new RecordReaderHelper();
	
	public void initialize(Path path, long start, long length, Configuration conf)
			throws IOException
	{
		helper.initialize(path, start, length, conf);
	}
	
	@Override
	public boolean next(Text key, Text value) throws IOException 
	{
		// Key and value are filled only after a successful advance; at end of input or after a
		// suppressed failure, the passed Text objects are left unchanged.
		if (!helper.nextKeyValue()) {
			return false;
		}
		helper.getCurrentKey(key);
		helper.getCurrentValue(value);
		
		return true;
	}

	@Override
	public Text createKey() 
	{
		return new Text();
	}

	@Override
	public Text createValue()
	{
		return new Text();
	}

	@Override
	public long getPos() throws IOException
	{
		return helper.getPosition();
	}

	@Override
	public void close() throws IOException
	{
		helper.close();
	}

	@Override
	public float getProgress() throws IOException
	{
		return helper.getProgress();
	}

}
