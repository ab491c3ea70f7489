package com.splunk.util;

/**
 * Wrapper for <code>Double</code> for displaying the value according to the
 * Splexicon definition of "precision" (as used in verb formatting specs).
 */
public class DoubleWithSigFigsAndPrecision extends Number {
	double value;

	int sigfigs;

	int precision;

	public DoubleWithSigFigsAndPrecision(double value, final int sigfigs,
			final int precision) {
		this.value = value;
		this.sigfigs = sigfigs;
		this.precision = precision;
	}

	@Override
	public int intValue() {
		return (int) value;
	}

	@Override
	public long longValue() {
		return (long) value;
	}

	@Override
	public float floatValue() {
		return (float) value;
	}

	@Override
	public double doubleValue() {
		return value;
	}

	private int numDigitsLeftOfDot() {
		// Magnitudes below 1 count as one whole digit.
		if ((long) value == 0) {
			return 1;
		} else {
			// For example, 123.4 and -123.4 give log10(123) = 2.09, so 3 digits.
			return (int) Math.log10(Math.abs((long) value)) + 1;
		}
	}

	@Override
	public String toString() {
		if (Double.isNaN(value))
			return Double.toString(value);

		// Integer.MAX_VALUE in either field means unspecified.
		if (precision == Integer.MAX_VALUE || sigfigs == Integer.MAX_VALUE) {
			// Return quickly for values for which sigfig &
			// precision are unspecified
			boolean showAsLong = value == Math.floor(value);
			if (showAsLong) {
				return Long.toString((long) value);
			} else {
				return Double.toString(value);
			}
		} else {
			final int numWholeDigits = numDigitsLeftOfDot();
			// Whole digits are never cut: 12345.6 with 3 sigfigs keeps 5 digits.
			final int sigFigsToDisplay = Math.max(numWholeDigits, sigfigs);
			final double rounded = roundOffTo(value, sigFigsToDisplay
					- numWholeDigits);
			// For example, 3.14159 with 3 sigfigs and precision 2 gives "%3.2f" and "3.14". trim
			// drops the padding added by the width.
			return String.format("%" + sigFigsToDisplay + "." + precision + "f",
					rounded).trim();
		}
	}

	private double roundOffTo(double exact, final int maxDigitsRightOfDot) {
		double shifter = Math.pow(10, maxDigitsRightOfDot);
		double shifted = (exact * shifter);
		// Rounds half away from zero, so a negative value mirrors its positive: 1.239 to 2 digits
		// gives 1.24.
		double rounded = Math.signum(shifted) * Math.floor(Math.abs(shifted) + 0.5) / shifter;
		return rounded;
	}
}
