/*
 * Runs the export tool on a sample journal file and checks the CSV it writes: a header row, then
 * one row per event with offset, time, source, host, sourcetype, raw text and the metadata as
 * name::value pairs.
 */
package com.splunk.journal;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExportToolTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	@Test
	public void exportsEveryEventAsACsvRowUnderTheHeader() throws Exception {
		File journal = JournalWriter.sample().writeTo(tmp.newFile("journal.gz"));
		File csv = new File(tmp.getRoot(), "out.csv");
		
		ExportTool.main(new String[] {journal.getPath(), csv.getPath()});
		
		List<String> lines = Files.readAllLines(csv.toPath());
		assertEquals(4, lines.size());
		assertEquals("eventOffsetInFile,_time,source,host,sourcetype,_raw,_meta", lines.get(0));
		// 108 is where the first event's opcode byte sits: 41 bytes of host, source and sourcetype
		// strings, 55 of field names, then 12 of active values.
		assertEquals("108,1700000000,/var/log/app.log,web01,app_log,GET /index.html 200 user=alice,"
				+ "_indextime::1700000001 status::200 user::alice action::GET ratio::0.50", lines.get(1));
		assertEquals("175,1700000005,/var/log/app.log,web02,app_log,POST /login 500 user=bob,"
				+ "_indextime::1700000006 delta::-5 path::/login load::2.5", lines.get(2));
		assertEquals("240,1700000005,/var/log/app.log,web01,app_log,GET /about 404,"
				+ "_indextime::1700000007 status::404", lines.get(3));
	}
}
