/*
 * Reads one whole gzip-compressed raw-data journal file and turns each event into a CSV-encoded
 * key and value for Hadoop Text objects. initialize must run first: it rejects partial splits,
 * opens the journal reader and builds a KeyValueFormatter from the job configuration. Each
 * nextKeyValue call loads one event into the formatter, after which getCurrentKey and
 * getCurrentValue fill the caller's Text objects from that same event. Position and progress come
 * from the file offset of the last event read. A configuration flag decides whether setup and read
 * failures are logged and swallowed or rethrown.
 */
package com.splunk.journal.hadoop;

import com.splunk.journal.EventData;
import com.splunk.journal.RawdataJournalReader;
import com.splunk.journal.SimpleCsvWriter;
import com.splunk.util.StrUtil;
import com.splunk.util.TextUtil;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.log4j.Logger;

/**
 * Shared record-reading logic for journal record readers.
 *
 */
public class RecordReaderHelper {

	static Logger logger = Logger.getLogger(RecordReaderHelper.class);
	
		/**
		 * Job configuration keys: the key and value formats are comma-separated field lists, and
		 * the two character settings must be exactly one character long.
		 */
		public static final String
		KEY_FORMAT_CONFIG = "com.splunk.journal.hadoop.key_format",
		VALUE_FORMAT_CONFIG = "com.splunk.journal.hadoop.value_format",
		ESCAPE_CHAR_CONFIG = "com.splunk.journal.hadoop.escape_char",
		SEPARATOR_CHAR_CONFIG = "com.splunk.journal.hadoop.separator_char",
    SUPPRESS_EXCEPTIONS_CONFIG = "com.splunk.journal.hadoop.suppress.exceptions";
		
		RawdataJournalReader reader;
		EventData currentEvent;
		KeyValueFormatter formatter;
		/**
		 * Held as a float so that getProgress divides in floating point rather than by integer
		 * division.
		 */
		float fileLength;
		long mostRecentPos;
    boolean suppressExceptions;

		public void initialize(Path path, long start, long length, Configuration conf)
				throws IOException
		{
      // Read before the try block so that handleException already knows the mode if setup fails.
      this.suppressExceptions = RecordReaderHelper.shouldSuppressExcpetions(conf);
      logger.info("Suppressing exceptions? "+suppressExceptions);
      try {
        FileSystem fs = path.getFileSystem(conf);
        FileStatus status = fs.getFileStatus(path);
        // Any split that does not start at 0 and cover the full file length is refused, because
        // the compressed stream cannot be entered mid-file.
        if (start != 0 || length != status.getLen()) {
          throw new IllegalArgumentException(
              "Received a file split representing a proper subset of a file. " +
              "Splunk raw-data journal files are not splittable. " +
              "path = "+path.toString()+", "+
              "start = "+start+", "+
              "length = "+length);
        }
        FSDataInputStream fileIn = fs.open(path);
        reader = RawdataJournalReader.getReaderForGzipCompressedStream(fileIn);
        fileLength = fs.getFileStatus(path).getLen();

        String[] keyFields = getKeyFieldNames(conf);
        String[] valueFields = getValueFieldNames(conf);
        Character separatorChar = getSeparatorChar(conf);
        Character escapeChar = getEscapeChar(conf);
        formatter = new KeyValueFormatter(keyFields,valueFields,escapeChar,separatorChar);
      } catch (IOException ex) {
        // When suppressed, reader or formatter may stay null; the next nextKeyValue call then
        // throws a NullPointerException, which is also suppressed, so the task sees no records.
        handleException(ex);
      } catch (RuntimeException ex) {
        handleException(ex);
      }

		}

    /**
     * Advances to the next event. Returns false when there are no more events
     * or when reading failed and the exception was suppressed.
     */
		public boolean nextKeyValue() throws IOException
		{
      boolean foundNext = false;
      try {
        // A null event marks the end of the journal; formatter and mostRecentPos are updated only
        // for a real event, so the position keeps the last offset read.
        currentEvent = reader.readEvent();
        if (null != currentEvent) {
          formatter.setEventData(currentEvent);
          mostRecentPos = currentEvent.getFileOffset();
          foundNext = true;
        }
      } catch (IOException ex) {
        handleException(ex);
      } catch (RuntimeException ex) {
        handleException(ex);
      }

			return foundNext;
		}

		public void getCurrentKey(final Text key)
				throws IOException
		{
			// The formatter re-encodes the current event on every call and reuses its buffer, so
			// the bytes reflect whichever event nextKeyValue last set.
			final byte[] keyBytes = formatter.readKey();
			TextUtil.setTextInternals(key, keyBytes);
		}

		public void getCurrentValue(final Text value)
				throws IOException
		{
			final byte[] valueBytes = formatter.readValue();
			TextUtil.setTextInternals(value, valueBytes);
		}

		public static String[] getKeyFieldNames(Configuration conf)
		{
			// With no setting, the key is the single name eventOffsetInFile; it is not a built-in
			// name, so the formatter looks it up among the event's own fields and writes an empty
			// string if it is absent.
			String keyFormat = conf.get(KEY_FORMAT_CONFIG, "eventOffsetInFile");
			return keyFormat.split(",");
		}
		
		public static String[] getValueFieldNames(Configuration conf)
		{
			String valueFormat = conf.get(VALUE_FORMAT_CONFIG);
			if (null != valueFormat) {
				return valueFormat.split(",");
			} else {
				// Without a value setting, every built-in field is written in enum order: _time,
				// time_float, _indextime, sourcetype, host, source, _raw.
				return KeyValueFormatter.getBuiltinFieldNames();
			}
		}
		
		public static Character getSeparatorChar(Configuration conf)
		{
			// Always returns a character, so the formatter's setter is always called, falling back
			// to the CSV writer's defaults.
			return getCharConfig(SEPARATOR_CHAR_CONFIG,conf,SimpleCsvWriter.DEFAULT_SEPARATOR_CHAR);
		}
		
		public static Character getEscapeChar(Configuration conf)
		{
			return getCharConfig(ESCAPE_CHAR_CONFIG,conf,SimpleCsvWriter.DEFAULT_ESCAPE_CHAR);
		}

    public static boolean shouldSuppressExcpetions(Configuration conf)
    {
      return StrUtil.parseBoolean(conf.get(SUPPRESS_EXCEPTIONS_CONFIG),false);
    }

		
		private static Character getCharConfig(String key, Configuration conf, char defaultValue)
		{
			String val = conf.get(key);
			if (null != val) {
				// For example, "|" yields '|', while "||" or an empty string logs a warning and
				// the default is used.
				if (val.length() == 1) {
					return val.charAt(0);
				} else {
					logger.warn("Configuration value for '"+key+"' must be a single character. " +
							"Value '"+val+"' will be ignored.");
				}
			}
			return defaultValue;
		}
		
		public long getPosition()
		{
			return mostRecentPos;
		}
		
		public float getProgress() throws IOException
		{
			if (fileLength <= 0) {
				return 0.0f;
			}
			// For example, an event at offset 500 in a 2000-byte file reports 0.25; a zero or
			// negative length reports 0 instead of dividing by it.
			return mostRecentPos / fileLength;
		}

    public void close() throws IOException
    {
      if (null != reader) {
        reader.close();
      }
    }

    private void handleException(IOException ex) throws IOException
    {
      // Separate overloads for IOException and RuntimeException let each be rethrown as its own
      // type without wrapping.
      if (suppressExceptions) {
        logger.info("Suppressing "+ex.getClass().getCanonicalName()+" with message: "+ex.getMessage());
      } else {
        throw ex;
      }
    }

    private void handleException(RuntimeException ex) throws IOException
    {
      if (suppressExceptions) {
        logger.info("Suppressing "+ex.getClass().getCanonicalName()+" with message: "+ex.getMessage());
      } else {
        throw ex;
      }
    }

}
