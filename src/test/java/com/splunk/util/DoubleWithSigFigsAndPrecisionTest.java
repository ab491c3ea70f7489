/*
 * Checks how DoubleWithSigFigsAndPrecision prints a value rounded to significant figures and shown
 * with a set number of decimals.
 */
package com.splunk.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DoubleWithSigFigsAndPrecisionTest {
	
	private static String show(double value, int sigfigs, int precision) {
		return new DoubleWithSigFigsAndPrecision(value, sigfigs, precision).toString();
	}
	
	@Test
	public void roundsToTheSigFigsAndShowsThePrecision() {
		// 1.239 rounds to 1.24 at three figures, then shows three decimals as 1.240.
		assertEquals("1.240", show(1.239, 3, 3));
		assertEquals("123.0", show(123.456, 2, 1));
	}
	
	@Test
	public void negativeValuesMirrorPositiveOnes() {
		assertEquals("-1.23", show(-1.231, 3, 2));
		assertEquals("-123.0", show(-123.456, 2, 1));
	}
	
	@Test
	public void unspecifiedSigFigsOrPrecisionShowTheValueAsItIs() {
		// Integer.MAX_VALUE leaves that setting unapplied.
		assertEquals("42", show(42.0, Integer.MAX_VALUE, 2));
		assertEquals("2.5", show(2.5, 3, Integer.MAX_VALUE));
	}
}
