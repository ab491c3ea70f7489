package com.splunk.journal;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * An {@link InputStream} class that can rollback characters that were read
 * and tracks the current offset in the stream.
 */
public class PositionTrackingInputStream extends PushbackInputStream {
	long currentOffset = 0;
	boolean endOfStream = false;
	
	/**
	 * Creates an input stream that can track the current where we are in a file and
	 * doesn't use a pushback buffer larger than a single byte.
	 * 
	 * @param in input stream to wrap
	 */
	public PositionTrackingInputStream(InputStream in) {
		super(in);
	}
	
	/**
	 * Creates a new input stream that tracks the current file offset and uses
	 * a large push back buffer.
	 * 
	 * @param in input stream to wrap
	 * @param size the size of the pushback buffer
	 */
	public PositionTrackingInputStream(InputStream in, int size) {
		super(in, size);
	}
	
	/**
	 * @return the last position that was read out of this stream
	 */
	public long getCurrentOffset() {
		return currentOffset;
	}
	
	/**
	 * @return true if we've reach the final end of the file
	 */
	public boolean isEndOfStreamReached() {
		return endOfStream;
	}
	
	/**
	 * At end of stream returns (byte)-1, which cannot be told apart from a real 0xFF byte; check
	 * isEndOfStreamReached.
	 */
	public byte getNextByte() throws IOException {
		int datum = read();
		if (-1 == datum) {
			endOfStream = true;
		}
		return (byte) datum;
	}
	
	/**
	 * Loops until dest is full or the stream ends, returning bytes actually read, which is less
	 * than dest.length only at end of stream.
	 */
	public int readFully(byte[] dest) throws IOException {
		int offset = 0;
		int numRead;
		while (offset < dest.length) {
			numRead = read(dest, offset, dest.length - offset);
			if (-1 == numRead) {
				return offset;
			}
			
			offset += numRead;
		}
		return offset;
	}
	
	@Override
	public int read() throws IOException {
		// The offset counts only bytes actually returned; end of stream sets the flag without
		// moving it.
		int val = super.read();
		if (val == -1) {
			endOfStream = true;
		} else {
			currentOffset += 1;
		}
		return val;
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int numRead = super.read(b, off, len);
		if (-1 == numRead) {
			endOfStream = true;
		} else {
			currentOffset += numRead;
		}
		
		return numRead;
	}
	
	@Override
	public void unread(int b) throws IOException {
		super.unread(b);
		// Unreading moves the offset back so it stays equal to bytes logically consumed.
		currentOffset -= 1;
	}

	@Override
	public void unread(byte[] b, int off, int len) throws IOException {
		super.unread(b, off, len);
		currentOffset -= len;
	}
	
	@Override
	public void unread(byte[] b) throws IOException {
		super.unread(b);
		currentOffset -= b.length;
	}
	
}
