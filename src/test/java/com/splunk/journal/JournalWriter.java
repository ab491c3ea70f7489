package com.splunk.journal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Writes journals in the format that RawdataJournalReader reads, for the tests.
 */
public class JournalWriter {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	
	/** Opcodes 3 to 6: a new host, source, sourcetype or other string. */
	public JournalWriter string(int opcode, String value) {
		// write(int) writes the low 8 bits, so the opcode takes one byte.
		out.write(opcode);
		return bytes(value.getBytes(RawdataJournalReader.UTF_8));
	}
	
	/** Opcodes 7 to 10: the active host, source, sourcetype or time. */
	public JournalWriter active(int opcode, long value) {
		out.write(opcode);
		return varint(value);
	}
	
	/**
	 * Opcodes 32 to 39; the hash and extended storage follow where flags 1 and 2 are set.
	 */
	public JournalWriter event(int flags, String raw, long indexTime, long subseconds, long[] meta,
			byte[] hash, byte[] estorage) {
		out.write(32 | flags);
		bytes(raw.getBytes(RawdataJournalReader.UTF_8));
		// Stream id 7, offset 100 and suboffset 1 are the same for every event, which the reader
		// test checks.
		varint(indexTime).varint(subseconds).varint(7).varint(100).varint(1).varint(meta.length);
		for (long code : meta) {
			varint(code);
		}
		// The hash is written raw with no length, so the caller passes exactly 20 bytes.
		if ((flags & 1) != 0) {
			out.write(hash, 0, hash.length);
		}
		return (flags & 2) != 0 ? bytes(estorage) : this;
	}
	
	public JournalWriter varint(long value) {
		// Loops while bits remain above the low 7; the unsigned shift lets negative values end: -1
		// takes 10 bytes, nine 0xFF then 0x01.
		while ((value & ~0x7FL) != 0) {
			out.write((int) (value & 0x7F) | 0x80);
			value >>>= 7;
		}
		out.write((int) value);
		return this;
	}
	
	public JournalWriter bytes(byte[] value) {
		varint(value.length);
		out.write(value, 0, value.length);
		return this;
	}
	
	public byte[] unzipped() {
		return out.toByteArray();
	}
	
	public File writeTo(File file) throws IOException {
		try (GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(file))) {
			gz.write(unzipped());
		}
		return file;
	}
	
	/**
	 * Three events over two hosts with an unsigned, a string, an offset/length, a 32-bit float, a
	 * signed, an offset/length with encoding and a 64-bit float field; the third event has a hash.
	 */
	public static JournalWriter sample() {
		JournalWriter w = new JournalWriter();
		w.string(3, "web01").string(3, "web02").string(4, "/var/log/app.log").string(5, "app_log");
		// The field names and the value "alice" share the opcode-6 list, 1-based: status is 1,
		// user 3, alice 4, load 8.
		for (String s : new String[] {"status", "delta", "user", "alice", "action", "path", "ratio", "load"}) {
			w.string(6, s);
		}
		// Active indexes are 1-based: host 1 is web01, the first opcode-3 string.
		w.active(7, 1).active(8, 1).active(9, 1).active(10, 1700000000L);
		// status=200 (unsigned), user=alice (string), action=GET (offset/length), ratio=0.5 (float32)
		w.event(2, "GET /index.html 200 user=alice", 1700000001L, 0,
				new long[] {1 << 4, 200, 3 << 4 | 4, 4, 5 << 4 | 5, 3, 0, 7 << 4 | 2, 0, 3, 2},
				null, new byte[] {0, 0, 0, 0x3F});
		// delta=-5 (signed), path=/login (offset/length with encoding), load=2.5 (float64)
		w.active(7, 2).active(10, 1700000005L);
		// Flags 6: extended storage and punctuation, no hash.
		w.event(6, "POST /login 500 user=bob", 1700000006L, 25 << 1 | 1,
				new long[] {2 << 4 | 1, -5, 6 << 4 | 8, 0, 6, 5, 8 << 4 | 15, 0},
				null, new byte[] {0, 0, 0, 0, 0, 0, 4, 0x40});
		w.active(7, 1);
		byte[] hash = new byte[20];
		hash[0] = 1;
		// Flags 1: hash only. Only hash[0] is set, so a test can tell the third event by it.
		return w.event(1, "GET /about 404", 1700000007L, 0, new long[] {1 << 4, 404}, hash, null);
	}
}
