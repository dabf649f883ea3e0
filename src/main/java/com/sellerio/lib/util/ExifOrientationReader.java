/*
 * Reads the EXIF orientation value from the start of a JPEG stream and puts the stream back where
 * it started. readOrientation saves the position, runs the scan within 65536 bytes, and resets to
 * the saved position once the scan returns. findExifOrientation walks marker segments until it
 * finds one with the expected header, reads a 4-byte byte-order value, jumps to the first
 * directory and scans its 12-byte entries for the orientation tag. A malformed length, an unknown
 * byte order or a missing tag yields 0; readIntBytes does every multi-byte read in the chosen byte
 * order.
 */
package com.sellerio.lib.util;

import android.util.Log;

import java.io.IOException;

public final class ExifOrientationReader {


    public static int readOrientation(MarkableInputStream stream) throws IOException {
        // The same 65536 is passed as the scan's bound, so the scan's offset limit matches the
        // span given here.
        long mark = stream.savePosition(65536);

        int orientation = findExifOrientation(stream, 65536);
        stream.reset(mark);
        return orientation;
    }

    private static int findExifOrientation(MarkableInputStream stream, int maxSize) throws IOException {
        int b;
        int magic;
        int offset = 0;
        int size = 0;
        // Each segment has to start with a 0xFF byte; any other byte ends the walk with size still
        // 0, which returns 0. offset counts the bytes consumed so far and keeps the walk inside
        // maxSize.
        while (offset + 3 < maxSize && (stream.read() & 0xFF) == 0xFF) {
            b = stream.read() & 0xFF;
            offset += 2;
            // These marker bytes carry no length field in this walk, so only the two marker bytes
            // are consumed.
            if (b == 0xFF || b == 0xD8 || b == 0x01) {
                continue;
            }
            // These markers stop the walk without a match, so size stays 0 and the method returns
            // 0.
            if (b == 0xD9 || b == 0xDA) {
                break;
            }
            // Big-endian segment length that includes its own two bytes; a value under 2, or one
            // reaching past maxSize, is rejected.
            magic = readIntBytes(stream, 2, false);
            if (magic < 2 || offset + magic > maxSize) {
                Log.e("CameraExif", "Invalid length");
                return 0;
            }
            int item;
            // For this marker with room for a header, 4 bytes and then a 2-byte value that must be
            // zero are checked; on a match size becomes the length minus the 8 bytes read, e.g.
            // length 1000 gives size 992.
            if (b == 0xE1 && magic >= 8) {
                item = readIntBytes(stream, 4, false);
                if (item == 0x45786966 && readIntBytes(stream, 2, false) == 0) {
                    Log.e("CameraExif", "APP1");
                    offset += 8;
                    size = magic - 8;
                    break;
                }
            } else {
                // Other segments read no header, so item is set to the match value only to steer
                // the skip below to magic - 2.
                item = 0x45786966;
            }
            offset += magic;
            // Skips the rest of the segment: 6 bytes were read when the 4-byte header did not
            // match, 8 when it matched but the 2-byte value was nonzero, and 2 for any other
            // segment.
            if (b == 0xE1 && magic >= 8) {
                if(item != 0x45786966) {
                    stream.skip(magic - 6);
                } else {
                    stream.skip(magic - 8);
                }
            } else {
                stream.skip(magic - 2);
            }
        }

        // Also reached with size 0 when no segment matched.
        if (size <= 8) {
            return 0;
        }
        magic = readIntBytes(stream, 4, false);
        if ((magic != 0x49492A00) && (magic != 0x4D4D002A)) {
            Log.e("CameraExif", "Invalid byte order");
            return 0;
        }
        // The first accepted value selects little-endian; the other means big-endian.
        boolean little = magic == 0x49492A00;
        // Adding 2 makes count the position just past the directory's 2-byte entry count, measured
        // from the byte-order field; a stored value of 8 gives count 10, so the skip below is 0.
        int count = readIntBytes(stream, 4, little) + 2;

        if(count < 10 || count > size) {
            Log.e("CameraExif", "Invalid offset " + count + " , " + size);
            return 0;
        }
        stream.skip(count - 10); // 10 = 8-byte header + 2 more bytes.

        int orientation;
        int tagCount = readIntBytes(stream, 2, little);

        // size now holds the bytes left in the segment after the entry count, and each entry needs
        // 12 of them.
        offset += count;
        size -= count;
        // Each entry is 12 bytes: a 2-byte tag and 10 more; for tag 274, 6 bytes are skipped and
        // the next 2 are read as the orientation.
        while (tagCount-- > 0 && size >= 12) {
            b = readIntBytes(stream, 2, little);
            if (b == 274) {
                stream.skip(6);
                orientation = readIntBytes(stream, 2, little);
                // Values 0 through 8 are returned as read; anything else is logged and gives 0.
                switch(orientation) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        return orientation;
                    default:
                        Log.i("CameraExif", "Unsupported orientation");
                        return 0;
                }
            }
            stream.skip(10); //  10 = 2 + 8
            offset += 12;
            size -= 12;
        }
        return 0;
    }

    // Reads an integer of the given byte count in the given byte order.
    private static int readIntBytes(MarkableInputStream stream, int bytes, boolean isLittleEndian) throws IOException {
        int reg = 0;
        int shift = isLittleEndian ? 0 : 8;
        int offsetFactor = isLittleEndian ? 1 : 0;
        for(int i = 0; i < bytes; i++) {
            // Example for bytes 0x12 then 0x34: big-endian shifts reg left 8 each step, giving
            // 0x1234; little-endian shifts each byte left by 8 times its index, giving 0x3412.
            reg = reg << shift | (stream.read() & 0xFF) << (offsetFactor * i * 8);
        }

        return reg;
    }
}
