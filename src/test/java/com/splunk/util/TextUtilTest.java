/*
 * Checks that TextUtil.newText shares a byte array longer than 32 bytes with the new Text but
 * copies a shorter one.
 */
package com.splunk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.apache.hadoop.io.Text;
import org.junit.Test;

public class TextUtilTest {
	
	@Test
	public void wrapsArraysOver32BytesAndCopiesSmallerOnes() {
		byte[] large = StrUtil.string2Bytes("a value of more than thirty-two bytes");
		byte[] small = StrUtil.string2Bytes("short");
		
		Text wrapped = TextUtil.newText(large);
		Text copied = TextUtil.newText(small);
		
		// The 37-byte array is wrapped, not copied, so later writes to it would show through the
		// Text.
		assertSame(large, wrapped.getBytes());
		assertEquals("a value of more than thirty-two bytes", wrapped.toString());
		assertNotSame(small, copied.getBytes());
		assertEquals("short", copied.toString());
	}
}
