/*
 * Exports every event of a journal file to CSV, one row per event, with a header row written when
 * the tool is built. The static factory opens the reader and a buffered file writer, doExport
 * drives the reader's iteration through writeEvent, and close must be called afterwards to flush
 * and release both. Metadata fields are flattened into a single column of space-separated
 * key::value pairs led by the index time.
 */
package com.splunk.journal;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ExportTool implements Closeable {
	static Logger logger = Logger.getLogger(ExportTool.class);
	
	private final RawdataJournalReader reader;
	private final SimpleCsvWriter writer;
	
	/**
	 * Any single whitespace character triggers quoting of a metadata key or value.
	 */
	private final Pattern whiteSpace = Pattern.compile("\\s");
	
	public ExportTool(RawdataJournalReader reader, Writer wtr) throws IOException {
		this.reader = reader;
		writer = new SimpleCsvWriter(wtr);
		writer.setSeparatorChar(',');
		// The column order here must match the argument order of writeRow in writeEvent.
		writer.writeRow("eventOffsetInFile", "_time", "source", "host", "sourcetype", "_raw", "_meta");
	}
	
	public static ExportTool getExportTool(File journalPath, File outPath) throws IOException {
		logger.info("Using journal file: " + journalPath.getPath());
		logger.info("File size: " + journalPath.length());
		RawdataJournalReader reader = RawdataJournalReader.getReaderForFile(journalPath);
		try {
			Writer writer = new BufferedWriter(new FileWriter(outPath));
			return new ExportTool(reader, writer);
		} catch (IOException e) {
			// The reader is already open at this point, so it is closed before rethrowing when the
			// output file cannot be opened.
			reader.close();
			throw e;
		}
	}
	
	public void doExport() throws IOException {
		long startTime = System.currentTimeMillis();
		int eventCount = 0;
		for (EventData eventData : reader) {
			writeEvent(eventData);
			eventCount += 1;
			// Logs progress every 10,000 events, e.g. at 10000, 20000 and so on.
			if (0 == eventCount % 10000) {
				logger.info("Number of events read: " + eventCount);
			}
		}
		
		double elapsed = (System.currentTimeMillis() - startTime)/1000.0;
		logger.info(String.format("Export complete, running time of %.2f seconds", elapsed));
	}
	
	@Override
	public void close() throws IOException {
		// The writer is closed first so buffered CSV output is flushed before the reader is
		// released.
		if (null != writer) {
			writer.close();
		}
		
		if (null != reader) {
			reader.close();
		}
	}
	
	public void writeEvent(EventData eventData) {
		String eventAsString = new String(eventData.getRawContents(), RawdataJournalReader.UTF_8);
		String metadataAsString = formatMetaInfo(eventData);
		try {
			writer.writeRow(eventData.getFileOffset(), eventData.getEventTime(), 
							eventData.getSource(), eventData.getHost(), 
							eventData.getSourcetype(), eventAsString, 
							metadataAsString);
		} catch (IOException e) {
			// writeEvent declares no checked exceptions, so write failures escape as unchecked
			// RuntimeException and stop the export loop.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Produces, for example, _indextime::1000 a::1 b::"x y", with fields in the map's iteration
	 * order.
	 */
	private String formatMetaInfo(EventData eventData) {
		Map<String, Object> fields = eventData.getFields();
		StringBuilder builder = new StringBuilder();
		
		builder.append("_indextime::").append(eventData.getIndexTime());
		for (Map.Entry<String, Object> entry : fields.entrySet()) {
			builder.append(" ");
			builder.append(quoteIfNeeded(entry.getKey()));
			builder.append("::");
			// Concatenating with an empty string turns a null value into the text null, so only
			// keys can reach the null branch of quoteIfNeeded.
			builder.append(quoteIfNeeded("" + entry.getValue()));
		}
		
		return builder.toString();
	}
	
	private String quoteIfNeeded(String text) {
		if (null == text) {
			// A null text becomes two quote characters, an explicit empty quoted value.
			return "\"\"";
		}
		
		if (whiteSpace.matcher(text).find()) {
			return "\"" + text + "\"";
		}
		
		return text;
	}
	
	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.out.println("Usage: ExportTool INPATH OUTPATH");
			System.out.println();
			System.out.println("INPATH:  Path to journal.gz file");
			System.out.println("OUTPATH: Path to file where the export should be written, in CSV form");
			System.exit(1);
		}
		
		String inPath = args[0];
		String outPath = args[1];
		
		ExportTool tool = null;
		try {
			tool = ExportTool.getExportTool(new File(inPath), new File(outPath));
			tool.doExport();
		} finally {
			// tool stays null if the factory threw, and then there is nothing to close.
			if (null != tool) {
				tool.close();
			}
		}
	}

}
