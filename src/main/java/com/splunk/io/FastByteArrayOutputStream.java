package com.splunk.io;

import java.io.ByteArrayOutputStream;

/**
 * A {@link ByteArrayOutputStream} sized up front by its caller.
 */
public class FastByteArrayOutputStream extends ByteArrayOutputStream {
	
	/**
	 * size is the initial capacity in bytes; the buffer still grows past it when more is written.
	 */
	public FastByteArrayOutputStream(int size) {
		super(size);
	}
}
