/*
 * Reads the whole stream into memory, then walks a TrueType file's table directory to the name
 * table. In that table it finds the first record for the full font name on the Mac or Windows
 * platform and decodes it. Any offset past the end, or any read error, ends the search with null.
 */
package com.optimizely;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/** Reads a font's name from the name table of a TrueType file. */
public class TTFAnalyzer {
    /**
     * TRUETYPE and TRUETYPE_MAC are the two accepted values of the 4-byte version at offset 0.
     * NAME_TABLE is compared with each table's 4-byte tag.
     */
    private static final int TRUETYPE = 0x00010000, TRUETYPE_MAC = 0x74727565, NAME_TABLE = 0x6E616D65;
    private static final int FULL_NAME = 4, PLATFORM_MAC = 1, PLATFORM_WINDOWS = 3;

    /** The font's full name, or null when the stream holds no TrueType font. Closes the stream. */
    public String getTtfFontName(InputStream inputStream) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream; the loop also stops on a read of 0 bytes.
            for (int n; (n = inputStream.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            inputStream.close();
            ByteBuffer font = ByteBuffer.wrap(bytes.toByteArray());
            if (font.getInt(0) != TRUETYPE && font.getInt(0) != TRUETYPE_MAC) {
                return null;
            }
            // The table directory starts at byte 12, with one 16-byte entry per table and the
            // count at offset 4. Ten tables give entries at 12, 28, … 156.
            for (int table = 12; table < 12 + 16 * font.getShort(4); table += 16) {
                if (font.getInt(table) != NAME_TABLE) {
                    continue;
                }
                // Bytes 8 to 11 of a directory entry hold the table's offset from the start of the
                // file.
                int names = font.getInt(table + 8);
                // The name table's string storage offset at +4 is relative to the table's start.
                // The & 0xFFFF reads these shorts as unsigned.
                int strings = names + (font.getShort(names + 4) & 0xFFFF);
                // Name records are 12 bytes each and start at +6; their count is at +2.
                for (int name = names + 6; name < names + 6 + 12 * (font.getShort(names + 2) & 0xFFFF); name += 12) {
                    int platform = font.getShort(name);
                    // Each record holds platform at +0 and name id at +6. The first record that
                    // matches both wins.
                    if (font.getShort(name + 6) == FULL_NAME && (platform == PLATFORM_MAC || platform == PLATFORM_WINDOWS)) {
                        byte[] text = new byte[font.getShort(name + 8) & 0xFFFF];
                        // The record's offset at +10 is relative to the string storage, and its
                        // length at +8 is in bytes.
                        font.position(strings + (font.getShort(name + 10) & 0xFFFF));
                        font.get(text);
                        // Windows names are stored as big-endian UTF-16; Mac names here are read
                        // as single-byte ISO-8859-1.
                        return new String(text, platform == PLATFORM_WINDOWS ? "UTF-16BE" : "ISO-8859-1");
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // Unreadable or cut short: no TrueType font.
        }
        return null;
    }
}
