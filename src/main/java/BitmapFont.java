/*
 * Draws text from one strip image of glyphs, using per-glyph offsets, widths and advances read
 * from a binary header, plus a character map that turns chars into small glyph codes. Strings are
 * zero-terminated byte arrays of these codes: 0 ends the text, 1 breaks a line, 2 is a space, and
 * each code from 4 up selects glyph code minus 4. Text is either encoded on the fly into a shared
 * 50-byte scratch buffer or taken from entries of a loaded text table (textData indexed by
 * textOffsets). Measuring and drawing walk the same codes, so centered drawing measures first and
 * then shifts x left by half the width.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont
{
    private Image glyphImage;
    /**
     * Per-glyph pen advance. When the header's advance count is 0, this is the same array object
     * as glyphWidths.
     */
    private byte[] advances;
    public byte spaceWidth;
    private int firstGlyphCode;
    /**
     * X position of each glyph inside glyphImage. Drawing shifts the whole image left by this
     * amount so the glyph lands at the pen position.
     */
    private short[] glyphOffsets;
    private byte baseline;
    private byte[] glyphWidths;
    public byte glyphHeight;
    public byte[] textData;
    public short[] textOffsets;
    /**
     * Indexed by char value and gives that char's glyph code. Entries left at 0 make a char act as
     * a terminator. Chars must be below 255 to index it.
     */
    public byte[] charToCode = new byte[255];
    /**
     * Reverse of charToCode, filled by the constructor alongside it.
     */
    private byte[] codeToChar = new byte[255];
    /**
     * Shared encoding buffer for the String and StringBuffer methods. It holds at most 49 chars
     * plus the terminator, and each call overwrites what the previous one left.
     */
    private byte[] scratch = new byte[50];
    /**
     * Place values for up to seven digits, largest first, walked in order by writeNumber.
     */
    private static final int[] digitPlaceValues = {1000000, 100000, 10000, 1000, 100, 10, 1};

    public BitmapFont(final String imagePath, final String dataPath, final String mapPath) {
        try {
            this.glyphImage = GameLoader.loadImage(imagePath);
            final DataInputStream glyphData = new DataInputStream(this.getClass().getResourceAsStream(dataPath));
            try {
                // Header bytes come in this order: glyph count, baseline, width count, glyph
                // height, advance count, space width, the code writeNumber adds to digit values,
                // then one ignored byte. Counts are read unsigned.
                this.glyphOffsets = new short[glyphData.readByte() & 0xFF];
                this.baseline = glyphData.readByte();
                this.glyphWidths = new byte[glyphData.readByte() & 0xFF];
                this.glyphHeight = glyphData.readByte();
                final int advanceCount = glyphData.readByte() & 0xFF;
                // An advance count of 0 means glyphs advance by their own width, so both fields
                // share one array.
                if (advanceCount == 0) {
                    this.advances = this.glyphWidths;
                }
                else {
                    this.advances = new byte[advanceCount];
                }
                this.spaceWidth = glyphData.readByte();
                this.firstGlyphCode = glyphData.readByte() & 0xFF;
                glyphData.skipBytes(1);
                // The body follows the header: one big-endian short offset per glyph, then the
                // widths, then the advances only when they were counted separately.
                for (int i = 0; i < this.glyphOffsets.length; ++i) {
                    this.glyphOffsets[i] = glyphData.readShort();
                }
                glyphData.readFully(this.glyphWidths);
                if (advanceCount != 0) {
                    glyphData.readFully(this.advances);
                }
            }
            finally {
                glyphData.close();
            }
            final DataInputStream mapData = new DataInputStream(this.getClass().getResourceAsStream(mapPath));
            try {
                // Codes 0 to 3 are reserved, so the map file's bytes take codes 4, 5, 6 and so on
                // in stream order, and byte k of the file selects glyph k. Space and newline are
                // pinned to codes 2 and 1 before the loop.
                int nextCode = 4;
                this.charToCode[32] = 2;
                this.codeToChar[2] = 32;
                this.codeToChar[1] = 10;
                int c;
                while ((c = mapData.read()) != -1) {
                    this.charToCode[c] = (byte)nextCode;
                    this.codeToChar[nextCode] = (byte)c;
                    ++nextCode;
                }
            }
            finally {
                mapData.close();
            }
        }
        catch (IOException ex) {
            // A failure is only printed, and the font keeps whatever fields were set before the
            // error.
            System.err.println(ex);
        }
    }

    /**
     * Shares rather than copies: both fonts then reference the same text arrays.
     */
    public void copyDataFrom(final BitmapFont other) {
        this.textData = other.textData;
        this.textOffsets = other.textOffsets;
    }
    /**
     * Scans from the entry's start to its zero terminator and returns a copy that includes the
     * terminator. The result is therefore one byte longer than the visible text; for example, a
     * 3-char entry returns 4 bytes.
     */
    public byte[] getText(final int entry){
    	int offset = 0;
    	int s=0;
    	do {
 	       s = (textData[this.textOffsets[entry]+offset]) & 255;
 	       offset++;
    	}while (s != 0);
    	byte[] t = new byte[offset];
    	System.arraycopy(textData, this.textOffsets[entry], t, 0, offset);
    	return t;
    }
    
    /**
     * Resource layout: 4 ignored bytes, a short text byte count, a short entry count, the text
     * bytes, then one short start offset per entry.
     */
    public void loadText(final String resourcePath) {
        try {
            final DataInputStream data = new DataInputStream(this.getClass().getResourceAsStream(resourcePath));
            try {
                data.skipBytes(4);
                final short textDataSize = data.readShort();
                final short textOffsetsSize = data.readShort();
                this.textData = new byte[textDataSize];
                data.readFully(this.textData);
                this.textOffsets = new short[textOffsetsSize];
                for (short i = 0; i < this.textOffsets.length; ++i) {
                    this.textOffsets[i] = data.readShort();
                }
            }
            finally {
                data.close();
            }
            Logger.log(new StringBuffer().append("Read ").append(resourcePath).append(" successfully.").toString());
        }
        catch (IOException e) {
            Logger.log(new StringBuffer().append("IOE: Couldn't read ").append(resourcePath).toString());
            return;
        }
        catch (NullPointerException e2) {
            // getResourceAsStream returns null for a missing resource, so the first read fails
            // with NullPointerException, which is logged on its own branch.
            Logger.log(new StringBuffer().append("NPE: Couldn't read ").append(resourcePath).toString());
        }
    }

    /**
     * Writes n as glyph codes starting at buffer[index], with the minus sign's code first if n is
     * negative, then a zero terminator. It returns the terminator's index so callers can append.
     * Leading zeros are skipped because print stays 0 until the first non-zero digit; the last
     * place forces output, so 0 prints as one digit. Example: 305 skips the first four places,
     * then writes 3, 0 and 5, each plus firstGlyphCode, and returns index+3.
     */
    public int writeNumber(int n, final byte[] buffer, int index) {
        int print = 0;
        if (n < 0) {
            n = -n;
            buffer[index] = this.charToCode[45];
            ++index;
        }
        // Values of 10,000,000 or more need more than seven places. Nothing but a possible minus
        // sign is written, and no terminator.
        if (n >= BitmapFont.digitPlaceValues[0] * 10) {
            System.err.println("num too big");
            return index;
        }
        for (int i = 0; i < BitmapFont.digitPlaceValues.length; ++i) {
            // The digit is counted by repeated subtraction directly in the buffer slot. While
            // print is 0, index does not advance, so the next place overwrites that slot.
            buffer[index] = 0;
            if (n >= BitmapFont.digitPlaceValues[i]) {
                while (n >= BitmapFont.digitPlaceValues[i]) {
                    ++buffer[index];
                    n -= BitmapFont.digitPlaceValues[i];
                }
                print = 1;
            }
            else if (i == BitmapFont.digitPlaceValues.length - 1) {
                print = 1;
            }
            if (print != 0) {
                buffer[index] += (byte)this.firstGlyphCode;
                ++index;
            }
        }
        buffer[index] = 0;
        return index;
    }

    /**
     * Encodes a String into a new code array with a trailing 0. Unmapped chars become 0 and end
     * the text early when it is drawn.
     */
    public byte[] encodeText(final String text) {
        final byte[] numArray = new byte[text.length() + 1];
        int i = 0;
        while (i < text.length()) {
            numArray[i] = this.charToCode[text.charAt(i)];
            ++i;
        }
        numArray[i] = 0;
        return numArray;
    }

    /**
     * Draws from text[offset] until it meets a terminator, newline or code 3, reaches the array
     * end, or x reaches GameCanvas.screenWidth. Each glyph is drawn by clipping to its
     * width-by-height box at the pen, then blitting the whole strip shifted by the glyph's offset
     * and the baseline, so only that glyph shows. The caller's clip is saved first and restored at
     * the end.
     */
    public void drawText(final Graphics g, int x, final int y, final byte[] text, final int offset) {
        final int originalClipX = g.getClipX();
        final int originalClipY = g.getClipY();
        final int originalClipW = g.getClipWidth();
        final int originalClipH = g.getClipHeight();
        for (int i = offset; x < GameCanvas.screenWidth && i < text.length; ++i) {
            final int charCode = text[i] & 0xFF;
            if (charCode >= 4) {
                final int glyphIndex = charCode - 4;
                g.setClip(x, y, this.glyphWidths[glyphIndex], this.glyphHeight);
                g.drawImage(this.glyphImage, x - this.glyphOffsets[glyphIndex], y - this.baseline, 0);
                x += this.advances[glyphIndex];
            }
            else {
                if (charCode != 2) {
                    break;
                }
                x += this.spaceWidth;
            }
        }
        g.setClip(originalClipX, originalClipY, originalClipW, originalClipH);
    }

    public void drawText(final Graphics g, final int x, final int y, final byte[] text) {
        this.drawText(g, x, y, text, 0);
    }

    /**
     * Returns the pixel width of s after encoding it into scratch; s must be at most 49 chars.
     */
    public int measureBuffer(final StringBuffer s) {
        int i = 0;
        while (i < s.length()) {
            this.scratch[i] = this.charToCode[s.charAt(i)];
            ++i;
        }
        this.scratch[i] = 0;
        return this.measure(this.scratch);
    }

    public void drawCenteredString(final Graphics g, final int x, final int y, final String text) {
        int i = 0;
        while (i < text.length()) {
            this.scratch[i] = this.charToCode[text.charAt(i)];
            ++i;
        }
        this.scratch[i] = 0;
        // Centers on x by subtracting half the measured width. For example, width 40 at x 66
        // starts drawing at 46.
        this.drawText(g, x - (this.measure(this.scratch) >> 1), y, this.scratch, 0);
    }

    public void drawCenteredBuffer(final Graphics g, final int x, final int y, final StringBuffer buffer) {
        int i = 0;
        while (i < buffer.length()) {
            this.scratch[i] = this.charToCode[buffer.charAt(i)];
            ++i;
        }
        this.scratch[i] = 0;
        this.drawText(g, x - (this.measure(this.scratch) >> 1), y, this.scratch, 0);
    }

    /**
     * Measures and draws the entry in place inside textData, without copying it.
     */
    public void drawCenteredEntry(final Graphics g, final int x, final int y, final int entry) {
        this.drawText(g, x - (this.measureEntryAt(entry, 0) >> 1), y, this.textData, this.textOffsets[entry]);
    }

    public void drawCenteredBytes(final Graphics g, final int x, final int y, final byte[] bytes) {
        this.drawText(g, x - (this.measure(bytes) >> 1), y, bytes, 0);
    }

    public void drawEntry(final Graphics g, final int x, final int y, final int entry) {
        this.drawText(g, x, y, this.textData, this.textOffsets[entry]);
    }

    public int drawEntryWrapped(final Graphics g, final int x, final int y, final int lineWidth, final int entry, final int startOffset, final boolean centered, final int lineHeight) {
        final int end = this.drawSegmentFrom(g, x, y, lineWidth, this.textData, startOffset + this.textOffsets[entry], centered, lineHeight);
        if (end == 0) {
            return 0;
        }
        return end - this.textOffsets[entry];
    }

    /**
     * Works like drawEntryWrapped, but first skips startLine lines before drawing up to endLine.
     */
    public int drawEntryRange(final Graphics g, final int x, final int y, final int startLine, final int endLine, final int entry, final int startOffset, final boolean centered, final int lineHeight) {
        final int end = this.drawSegment(g, x, y, startLine, endLine, this.textData, startOffset + this.textOffsets[entry], centered, lineHeight);
        if (end == 0) {
            return 0;
        }
        return end - this.textOffsets[entry];
    }

    /**
     * Skips startLine newline codes, then draws until endLine newlines have been consumed or a
     * terminator is read. Each new line adds lineHeight to y and restarts at the original x,
     * re-centered by measuring from the byte after the newline. Returns 0 when the text has ended;
     * otherwise it returns the index just past the last consumed byte, for a later call.
     */
    public int drawSegment(final Graphics g, int x, int y, final int startLine, final int endLine, final byte[] text, final int startOffset, final boolean centered, final int lineHeight) {
        // Starting at -1 lets the draw loop begin even when no lines are skipped.
        int charCode = -1;
        int i = startOffset;
        final int originalX = x;
        int currentLine = 0;
        final int originalClipX = g.getClipX();
        final int originalClipY = g.getClipY();
        final int originalClipW = g.getClipWidth();
        final int originalClipH = g.getClipHeight();
        // Skipping needs at least startLine newlines before the text ends.
        while (currentLine < startLine) {
            charCode = (text[i] & 0xFF);
            if (charCode == 1) {
                ++currentLine;
            }
            ++i;
        }
        if (centered) {
            x -= this.measureFrom(text, i) >> 1;
        }
        while (currentLine < endLine && charCode != 0) {
            charCode = (text[i] & 0xFF);
            if (charCode >= 4) {
                final int glyphIndex = charCode - 4;
                g.setClip(x, y, this.glyphWidths[glyphIndex], this.glyphHeight);
                g.drawImage(this.glyphImage, x - this.glyphOffsets[glyphIndex], y - this.baseline, 0);
                x += this.advances[glyphIndex];
            }
            else if (charCode == 2) {
                x += this.spaceWidth;
            }
            else if (charCode == 1) {
                ++currentLine;
                y += lineHeight;
                x = originalX;
                if (centered) {
                    x -= this.measureFrom(text, i + 1) >> 1;
                }
            }
            ++i;
        }
        g.setClip(originalClipX, originalClipY, originalClipW, originalClipH);
        // The text counts as finished if the last byte read was the terminator or the next byte
        // is.
        if (charCode == 0 || (charCode != 0 && text[i] == 0)) {
            return 0;
        }
        return i;
    }

    public int drawSegmentFrom(final Graphics g, final int x, final int y, final int lineWidth, final byte[] text, final int startOffset, final boolean centered, final int lineHeight) {
        return this.drawSegment(g, x, y, 0, lineWidth, text, startOffset, centered, lineHeight);
    }

    public int measure(final byte[] buffer) {
        return this.measureFrom(buffer, 0);
    }

    /**
     * Sums the width of one line: the first char counts its glyph width, later chars their
     * advance, and spaces spaceWidth. It stops at 0, a newline or code 3. Example: codes 5, 2, 6,
     * 0 give glyphWidths[1] + spaceWidth + advances[2]. An offset at or past the array end returns
     * 0.
     */
    public int measureFrom(final byte[] text, final int offset) {
        int width = 0;
        if (text.length - offset > 0) {
            final int charCode = text[offset] & 0xFF;
            if (charCode >= 4) {
                width += this.glyphWidths[charCode - 4];
            }
            else {
                if (charCode != 2) {
                    return width;
                }
                width += this.spaceWidth;
            }
        }
        for (int i = offset + 1; i < text.length; ++i) {
            final int charCode = text[i] & 0xFF;
            if (charCode >= 4) {
                width += this.advances[charCode - 4];
            }
            else {
                if (charCode != 2) {
                    return width;
                }
                width += this.spaceWidth;
            }
        }
        return width;
    }

    public int measureEntryAt(final int id, final int offset) {
        return this.measureFrom(this.textData, this.textOffsets[id] + offset);
    }

    public int measureEntry(final int id) {
        return this.measureEntryAt(id, 0);
    }

    /**
     * Returns the index of the first 0 code, or the full length when there is none.
     */
    public int lengthOf(final byte[] buffer) {
        int i = 0;
        while (i < buffer.length) {
            if (buffer[i] == 0) {
                return i;
            }
            ++i;
        }
        return buffer.length;
    }
}
