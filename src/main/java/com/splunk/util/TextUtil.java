package com.splunk.util;

import java.lang.reflect.Field;

import org.apache.hadoop.io.Text;

/**
 * Utilities for Hadoop Text objects
 */
public class TextUtil {


  /**
   * Reflective handles to the internal buffer and length of a Text object.
   */
  private static Field TEXT_BYTES;
  private static Field TEXT_LENGTH;

  static {
    try {
      TEXT_BYTES = Text.class.getDeclaredField("bytes");
      TEXT_BYTES.setAccessible(true);
      TEXT_LENGTH = Text.class.getDeclaredField("length");
      TEXT_LENGTH.setAccessible(true);
    }
    catch (Exception ignore) {
      // Silently ignore
      TEXT_LENGTH = null;
      // With both handles null, the reflective set throws a NullPointerException below, which is
      // caught, so every call copies.
      TEXT_BYTES = null;
    }
  }

  /**
   * Create a new Text object and set its internal buffer to the given byte array directly using
   * unsafe techniques to avoid having to allocate a buffer and perform a copy. This is only safe
   * if you fully understand the lifecycle of the array on which this object is built.
   */
  public static Text newText(byte[] val) {
    Text text = new Text();
    setTextInternals(text, val);
    return text;
  }
  
  /**
   * @see #newText(byte[])
   */
  public static void setTextInternals(Text obj, byte[] val) {
   // The whole array is taken as the text.
   setTextInternals(obj, val, val.length);
  }

  /**
   * @see #newText(byte[])
   */
  public static void setTextInternals(Text obj, byte[] val, int len) {
    try {
      // NOTE: Very small buffers are copied.
      if (len > 32) {
        // Above 32 bytes the Text wraps the caller's array without a copy, so later writes to val
        // show through obj.
        TEXT_BYTES.set(obj, val);
        // The length is set alongside the array, so only the first len bytes of a larger array
        // count.
        TEXT_LENGTH.set(obj, len);
      }
      else
        obj.set(val, 0, len);
    } catch (Exception e) {
      // Fall back to copying the buffer
      obj.set(val, 0, len);
    }
  }
}
