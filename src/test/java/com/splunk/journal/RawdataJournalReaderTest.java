/*
 * Reads journals built by JournalWriter straight from their unzipped bytes, so no gzip is
 * involved, and checks decoded events, field values of each metadata type, the iterator, and two
 * error paths: an unknown opcode and a journal cut inside a record.
 */
package com.splunk.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class RawdataJournalReaderTest {
	
	private static RawdataJournalReader reader(byte[] unzipped) {
		return new RawdataJournalReader(new ByteArrayInputStream(unzipped));
	}
	
	@Test
	public void decodesEventsAndEveryMetadataType() throws IOException {
		RawdataJournalReader reader = reader(JournalWriter.sample().unzipped());
		
		EventData first = reader.readEvent();
		assertEquals("GET /index.html 200 user=alice", new String(first.getRawContents(), RawdataJournalReader.UTF_8));
		assertEquals("1700000000", first.getTimeString());
		Map<String, Object> fields = first.getFields();
		assertEquals(200L, fields.get("status"));
		assertEquals("alice", fields.get("user"));
		assertEquals("GET", fields.get("action"));
		assertEquals("0.50", fields.get("ratio").toString());
		assertFalse(first.isIncludedPunctuation());
		
		EventData second = reader.readEvent();
		assertEquals("web02", second.getHost());
		assertEquals("/var/log/app.log", second.getSource());
		assertEquals("app_log", second.getSourcetype());
		// The encoded subseconds 25 << 1 | 1, that is 51, come back as .25 after the active time
		// 1700000005 set before this event.
		assertEquals("1700000005.25", second.getTimeString());
		assertEquals(1700000006L, second.getIndexTime());
		assertEquals(175L, second.getFileOffset());
		assertEquals(7L, second.getStreamId());
		assertEquals(100L, second.getStreamOffset());
		assertEquals(1L, second.getStreamSuboffset());
		// Flags 6 include the punctuation flag 4; the first event's flags 2 do not.
		assertTrue(second.isIncludedPunctuation());
		fields = second.getFields();
		assertEquals(-5L, fields.get("delta"));
		assertEquals("/login", fields.get("path"));
		assertEquals(2.5, ((Number) fields.get("load")).doubleValue(), 0);
		
		EventData third = reader.readEvent();
		assertEquals("web01", third.getHost());
		assertEquals(1, third.getHash()[0]);
		assertNull(reader.readEvent());
	}
	
	@Test
	public void unsignedFieldsAboveLongMaxComeBackAsBigIntegers() throws IOException {
		JournalWriter w = new JournalWriter().string(3, "h").string(4, "s").string(5, "st").string(6, "big");
		w.active(7, 1).active(8, 1).active(9, 1).event(0, "x", 0, 0, new long[] {1 << 4, -1}, null, null);
		
		Map<String, Object> fields = reader(w.unzipped()).readEvent().getFields();
		
		// Code 1 names the first opcode-6 string, big; the unsigned value -1 is read as its 64-bit
		// pattern, 2^64 - 1, which does not fit a long.
		assertEquals(new BigInteger("18446744073709551615"), fields.get("big"));
	}
	
	@Test
	public void iteratesOverEveryEventAndResetsTheHash() throws IOException {
		int count = 0;
		for (EventData event : reader(JournalWriter.sample().unzipped())) {
			count++;
			// The one EventData is reset for each event, so the first two events, written without
			// flag 1, show a zero hash byte and only the third shows 1.
			assertEquals(count == 3 ? 1 : 0, event.getHash()[0]);
		}
		assertEquals(3, count);
	}
	
	@Test
	public void unknownOpcodeIsAnIOExceptionNamingItAndItsOffset() {
		byte[] journal = new JournalWriter().string(3, "h").varint(99).unzipped();
		try {
			reader(journal).readEvent();
			fail();
		} catch (IOException e) {
			// The string record for h takes three bytes (opcode, length, one byte), so opcode 99
			// sits at offset 3.
			assertEquals("Unknown opcode 99 at offset 3", e.getMessage());
		}
	}
	
	@Test(expected = EOFException.class)
	public void journalCutInsideAnEventIsAnEOFException() throws IOException {
		byte[] journal = JournalWriter.sample().unzipped();
		// The first event starts at offset 108, and 150 bytes end just after its count of 11
		// meta-info codes, so the cut falls inside a record.
		reader(Arrays.copyOf(journal, 150)).readEvent();
	}
}
