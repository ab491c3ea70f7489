package com.splunk.journal;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.zip.GZIPInputStream;

/**
 * Reads the events of a journal one at a time. The same {@link EventData} object is returned for
 * every event, so a caller reads what it needs from it before asking for the next one.
 *
 * <h2>Journal format</h2>
 *
 * <p>
 * A journal.gz is a gzip stream. Unzipped, it is a series of records, each starting with one
 * opcode byte. Numbers are unsigned LEB128 varints (7 bits a byte, low bits first, high bit set on
 * every byte but the last); a varint carries all 64 bits of a long, so a negative value is its
 * two's-complement pattern. A byte string is a varint length, then that many bytes.
 * </p>
 * <ul>
 * <li>Opcodes 3, 4, 5, 6: a byte string, a new host, source, sourcetype or other string, handed to
 * {@link FieldDecoder#addCode(byte, byte[])}.</li>
 * <li>Opcodes 7, 8, 9: a varint, the 1-based index of the active host, source, sourcetype.
 * Opcode 10: a varint, the active event time in seconds.</li>
 * <li>Opcodes 32 to 39: one event. The low three bits are flags: 1 = a 20-byte hash follows,
 * 2 = an extended-storage byte string follows, 4 = the raw text includes punctuation. In order:
 * raw text (byte string); index time; encoded subseconds (as
 * {@link EventData#getTimeString()} decodes them); stream id; stream offset; stream suboffset
 * (varints); a varint count N, then N varints, the meta-info code list that
 * {@link FieldDecoder#convertMetainfo} reads; the hash if flag 1; the extended storage if
 * flag 2.</li>
 * </ul>
 * <p>
 * {@link EventData#getFileOffset()} is the offset, in the unzipped stream, of the event's opcode
 * byte. Any other opcode is an IOException naming it and its offset. The end of the stream between
 * records ends the journal; inside a record it is an EOFException.
 * </p>
 */
public class RawdataJournalReader implements Iterable<EventData>, Closeable {
	public static final Charset UTF_8 = Charset.forName("UTF-8");
	
	private static final int EVENT_HAS_HASH = 1;
	private static final int EVENT_HAS_ESTORAGE = 2;
	private static final int EVENT_INCLUDES_PUNCTUATION = 4;
	
	private final PositionTrackingInputStream in;
	private final FieldDecoder fieldDecoder = new FieldDecoder();
	private final EventData eventData = new EventData(fieldDecoder);
	private final PrimitiveLongList metaInfo = new PrimitiveLongList();
	private final byte[] hash = new byte[20];
	
	/**
	 * @param in the unzipped journal
	 */
	RawdataJournalReader(InputStream in) {
		this.in = new PositionTrackingInputStream(in);
	}
	
	public static RawdataJournalReader getReaderForFile(File journalFile) throws IOException {
		return getReaderForGzipCompressedStream(new FileInputStream(journalFile));
	}
	
	/**
	 * The reader owns the stream: it is closed by {@link #close()}, or here if its gzip header can't
	 * be read.
	 */
	public static RawdataJournalReader getReaderForGzipCompressedStream(InputStream in) throws IOException {
		try {
			return new RawdataJournalReader(new BufferedInputStream(new GZIPInputStream(in)));
		} catch (IOException e) {
			in.close();
			throw e;
		}
	}
	
	/**
	 * Reads records up to and including the next event.
	 * 
	 * @return the next event, or null at the end of the journal
	 */
	public EventData readEvent() throws IOException {
		while (true) {
			// The offset is taken before the opcode byte, so getFileOffset and the unknown-opcode
			// message both point at the start of the record.
			long offset = in.getCurrentOffset();
			byte opcode = in.getNextByte();
			// The end of the stream before an opcode is the normal end of the journal, not an
			// error.
			if (in.isEndOfStreamReached()) {
				return null;
			}
			
			switch (opcode) {
			case 3:
			case 4:
			case 5:
			case 6:
				fieldDecoder.addCode(opcode, readByteString());
				break;
			case 7:
				// The cast keeps only the low 32 bits of the varint.
				fieldDecoder.setActiveHost((int) readVarint());
				break;
			case 8:
				fieldDecoder.setActiveSource((int) readVarint());
				break;
			case 9:
				fieldDecoder.setActiveSourcetype((int) readVarint());
				break;
			case 10:
				fieldDecoder.setActiveTime(readVarint());
				break;
			default:
				// opcode is a signed byte, so opcodes 128 to 255 are negative here and fall
				// through to the exception, which prints them unsigned.
				if (32 <= opcode && opcode <= 39) {
					return readEventRecord(opcode, offset);
				}
				throw new IOException("Unknown opcode " + (opcode & 0xFF) + " at offset " + offset);
			}
		}
	}
	
	private EventData readEventRecord(int opcode, long offset) throws IOException {
		// eventData and metaInfo are shared by every event, so both are cleared before each record
		// is read.
		eventData.reset();
		metaInfo.clear();
		// The flag bits of the opcode say which optional parts follow; the fixed fields below are
		// read in format order.
		eventData.setFileOffset(offset);
		eventData.setIncludedPunctuation((opcode & EVENT_INCLUDES_PUNCTUATION) != 0);
		eventData.setRawContents(readByteString());
		eventData.setIndexTime(readVarint());
		eventData.setEncodedSubseconds(readVarint());
		eventData.setStreamId(readVarint());
		eventData.setStreamOffset(readVarint());
		eventData.setStreamSuboffset(readVarint());
		
		long count = readVarint();
		for (long i = 0; i < count; i++) {
			metaInfo.add(readVarint());
		}
		eventData.setMetaInfo(metaInfo);
		
		if ((opcode & EVENT_HAS_HASH) != 0) {
			// Exactly 20 bytes; fewer left in the stream is an EOFException.
			readFully(hash);
			eventData.setHash(hash);
		}
		if ((opcode & EVENT_HAS_ESTORAGE) != 0) {
			eventData.setEstorage(readByteString());
		}
		return eventData;
	}
	
	/**
	 * Each byte adds its low 7 bits at the next 7-bit position. Example: bytes 0xAC 0x02 give 0x2C
	 * | 2 << 7 = 44 + 256 = 300.
	 */
	private long readVarint() throws IOException {
		long value = 0;
		for (int shift = 0; ; shift += 7) {
			byte datum = in.getNextByte();
			// A varint is always inside a record, so the end of the stream here is an EOFException
			// rather than the end of the journal.
			if (in.isEndOfStreamReached()) {
				throw new EOFException("Journal ends inside a record at offset " + in.getCurrentOffset());
			}
			value |= (long) (datum & 0x7F) << shift;
			if ((datum & 0x80) == 0) {
				return value;
			}
		}
	}
	
	private byte[] readByteString() throws IOException {
		// The length varint is cut to its low 32 bits by the cast.
		byte[] value = new byte[(int) readVarint()];
		readFully(value);
		return value;
	}
	
	private void readFully(byte[] dest) throws IOException {
		// in.readFully returns how many bytes it read; fewer than asked means the stream ended
		// inside the record.
		if (in.readFully(dest) < dest.length) {
			throw new EOFException("Journal ends inside a record at offset " + in.getCurrentOffset());
		}
	}
	
	/**
	 * The iterator reads one event ahead of the caller only when hasNext is called, so the event
	 * last returned stays valid until then. A read failure is thrown as a RuntimeException.
	 */
	@Override
	public Iterator<EventData> iterator() {
		return new Iterator<EventData>() {
			private EventData next;
			private boolean fetched = false;
			
			@Override
			public boolean hasNext() {
				// The event is read at most once per call to next, so calling hasNext repeatedly
				// does not skip events.
				if (!fetched) {
					try {
						next = readEvent();
					} catch (IOException e) {
						// Iterator methods cannot throw checked exceptions, so the IOException is
						// wrapped.
						throw new RuntimeException(e);
					}
					fetched = true;
				}
				return null != next;
			}
			
			@Override
			public EventData next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				// Clearing fetched makes the next hasNext read the following event into the same
				// EventData.
				fetched = false;
				return next;
			}
		};
	}
	
	@Override
	public void close() throws IOException {
		in.close();
	}
}
