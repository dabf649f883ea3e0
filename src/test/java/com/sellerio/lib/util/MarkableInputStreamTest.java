/*
 * Tests MarkableInputStream with a hand-built 40-byte JPEG. Reading the Exif orientation through
 * it must leave the stream replayable from its first byte. A saved position must be refused once
 * reading has gone past the limit given when it was saved.
 */
package com.sellerio.lib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarkableInputStreamTest {
  // SOI, an APP1 segment holding a big-endian TIFF with one Orientation (0x0112) entry of 6, EOI.
  private static final byte[] JPEG = bytes(0xFF, 0xD8, 0xFF, 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
      'M', 'M', 0, 0x2A, 0, 0, 0, 8, 0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0, 0xFF, 0xD9);

  @Test
  public void orientationIsReadAndTheStreamReplaysFromItsStart() throws IOException {
    MarkableInputStream in = new MarkableInputStream(new ByteArrayInputStream(JPEG));
    assertEquals(6, ExifOrientationReader.readOrientation(in));

    ByteArrayOutputStream rest = new ByteArrayOutputStream();
    // A 7-byte buffer does not divide the image evenly (40 = 5 × 7 + 5), so the last read is a
    // partial one.
    byte[] buffer = new byte[7];
    for (int n; (n = in.read(buffer, 0, buffer.length)) != -1; ) {
      rest.write(buffer, 0, n);
    }
    // The whole image comes back, header included, so reading the orientation left the stream at
    // its start.
    assertArrayEquals(JPEG, rest.toByteArray());
  }

  @Test
  public void resetFailsOnceMoreThanTheReadLimitWasRead() throws IOException {
    MarkableInputStream in = new MarkableInputStream(new ByteArrayInputStream(JPEG));
    // Saves the position at byte 0 with a limit of 4; skipping 5 goes one byte past it, so reset
    // must throw.
    long start = in.savePosition(4);
    in.skip(5);
    try {
      in.reset(start);
      fail();
    } catch (IOException expected) {
      // the bytes before the limit are no longer kept
    }
  }

  private static byte[] bytes(int... values) {
    byte[] result = new byte[values.length];
    for (int i = 0; i < values.length; i++) {
      result[i] = (byte) values[i];
    }
    return result;
  }
}
