package com.splunk.journal.hadoop;

import com.splunk.journal.EventData;
import com.splunk.journal.RawdataJournalReader;
import com.splunk.journal.SimpleCsvWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Formats {@link EventData EventData} objects as (key,value) pairs.
 *
 */
public class KeyValueFormatter {
	
	/**
	 * Lookup from enum constant name to its built-in reader, filled once when the class loads;
	 * names not found here fall back to event metadata fields.
	 */
	private static Map<String,FormatSupportedField> nameToFormatSupportedField = new HashMap<String, FormatSupportedField>();
	static
	{
		for (FormatSupportedField fsf : FormatSupportedField.values()) {
			nameToFormatSupportedField.put(fsf.name(),fsf);
		}
	}
	
	/**
	 * Returns the built-in names in enum declaration order, which becomes the default value column
	 * order when no value format is configured.
	 */
	public static String[] getBuiltinFieldNames()
	{
		FormatSupportedField[] fields = FormatSupportedField.values();
		String[] names = new String[fields.length];
		for (int i=0; i<fields.length;i++) {
			names[i] = fields[i].name();
		}
		return names;
	}
	
	/**
	 * Readers are resolved once at construction so per-event formatting does no name lookups.
	 */
	private final FieldReader[] keyList, valueList;
	
	private EventData event;
	/**
	 * Metadata map of the current event, fetched lazily by the first metadata-field reader and
	 * cleared whenever the event changes.
	 */
	private Map<String,Object> fields;
	private final ByteArrayOutputStream textBuffer = new ByteArrayOutputStream();
	/**
	 * The writer stays bound to textBuffer for the formatter's lifetime; each read resets the
	 * buffer rather than creating a new writer.
	 */
	private final SimpleCsvWriter csvWriter = new SimpleCsvWriter(new OutputStreamWriter(textBuffer));
	
	/**
	 * Creates a new key-value formatter with the specified key and value fields.
	 * 
	 * @param keyFieldNames an ordered list of field names used to construct the keys.
	 * @param valueFieldNames an ordered list of field names used to construct the values.
	 * @param escapeChar if not null, sets the escape character used in .csv encoding.
	 * @param separatorChar if not null, sets the separator character used in .csv encoding.
	 */
	public KeyValueFormatter(String[] keyFieldNames, String[] valueFieldNames,
			Character escapeChar,
			Character separatorChar)
	{
		keyList = convertStringToFields(keyFieldNames);
		valueList = convertStringToFields(valueFieldNames);	
		if (null != escapeChar) {
			csvWriter.setEscapeChar(escapeChar);
		}
		if (null != separatorChar) {
			csvWriter.setSeparatorChar(separatorChar);
		}
	}
	
	/**
	 * Sets the event data source.
	 */
	public void setEventData(EventData eventData)
	{
		event = eventData;
		// Clearing the cached map forces the next metadata read to fetch from the new event
		// instead of returning the previous event's fields.
		fields = null;
	}
	
	/**
	 * Creates a byte array representation of a key field list from the current event,
	 * formatted as .csv data.
	 */
	public byte[] readKey()
	{
		return readFields(keyList); 
	}
	
	/**
	 * Creates a byte array representation of a value field list from the current event,
	 * formatted as .csv data.
	 */
	public byte[] readValue()
	{
		return readFields(valueList);
	}
	
	private byte[] readFields(FieldReader[] fieldList)
	{
		// Key and value share one buffer, so each call discards the previous output; the returned
		// array is a fresh copy and stays valid.
		textBuffer.reset();
		final int fieldCount = fieldList.length;
		int i = 0;
		
		try {
			while (i < fieldCount) {
				FieldReader fieldReader = fieldList[i];
				String val = fieldReader.getValueFrom(event);
				// The first column is written without a leading separator; later columns are
				// prefixed by one.
				if (0 == i) {
					csvWriter.writeFirstFieldInRow(val);
				} else {
					csvWriter.writeSubequentField(val);
				}
				++i;
			}
			// Flushing pushes characters buffered by the OutputStreamWriter into textBuffer;
			// without it the byte array could be short or empty.
			csvWriter.flush();
		} catch (IOException e) {
			// TODO Log this exception -- error on ByteArrayOutputStream
			e.printStackTrace();
		}
		
		// On an IOException the bytes gathered so far are still returned. An empty field list
		// yields an empty array.
		return textBuffer.toByteArray();
	}
	
	private FieldReader[] convertStringToFields(String[] fieldNames)
	{
		FieldReader[] fieldReaders = new FieldReader[fieldNames.length];
		for (int i=0; i<fieldNames.length; i++)
		{
			String name = fieldNames[i];
			// Only the trimmed name is matched against built-ins, so " host" still selects the
			// host field; an unmatched name keeps its surrounding spaces as the metadata key.
			FieldReader reader = nameToFormatSupportedField.get(name.trim());
			if (null == reader) {

		        reader = new StringReferencedField(name);
			}	
			fieldReaders[i] = reader;
		}
		return fieldReaders;
	}
	
	private interface FieldReader {
		String getValueFrom(EventData eventData);
	}
	
	/**
	 * Inner (non-static) class because it shares the formatter's cached fields map and reads the
	 * current event rather than the argument passed in.
	 */
	private class StringReferencedField implements FieldReader {
		
		String fieldName;
		
		public StringReferencedField(String fieldName){
			this.fieldName = fieldName;
		}

		@Override
		public String getValueFrom(EventData eventData) {
			if (null == fields) {
				fields = event.getFields();
			}
			Object val = fields.get(fieldName);
			// A missing metadata field becomes an empty column rather than the text "null".
			return null == val ? "" : val.toString();
		}
	}
	
	/**
	 * Each constant's name is the exact configuration token that selects it, so renaming a
	 * constant changes the accepted field names.
	 */
	private enum FormatSupportedField implements FieldReader {
		
		_time {
			@Override
			public String getValueFrom(EventData eventData) {
				return Long.toString(eventData.getEventTime());
			}
		},
		
		time_float {
			@Override
			public String getValueFrom(EventData eventData) {
				return eventData.getTimeString();
			}
		},
		
		_indextime {
			@Override
			public String getValueFrom(EventData eventData) {
				return Long.toString(eventData.getIndexTime());
			}
		},
		
		sourcetype {
			@Override
			public String getValueFrom(EventData eventData) {
				return eventData.getSourcetype();
			}
		},
		
		host {
			@Override
			public String getValueFrom(EventData eventData) {
				return eventData.getHost();
			}
		},
		
		source {
			@Override
			public String getValueFrom(EventData eventData) {
				return eventData.getSource();
			}
		},
		
		_raw {
			@Override
			public String getValueFrom(EventData eventData) {
				return new String(eventData.getRawContents(),RawdataJournalReader.UTF_8);
			}
		};

		public abstract String getValueFrom(EventData eventData);
	}

}
