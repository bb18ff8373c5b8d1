/**
 * Keeps a ten-entry high-score list, highest first, with names held as font glyph codes, and
 * persists it as the 160-byte record "HighScores". Each entry takes 16 bytes there: 12 name bytes,
 * then the score as four big-endian bytes. The constructor loads at once, and every insertScore
 * call saves, whether or not the score placed.
 */
public class HighScoreTable
{
    public int maxEntries;
    public byte[][] entryNames;
    public int[] entryScores;
    
    public HighScoreTable() {
        this.maxEntries = 10;
        this.entryNames = new byte[10][16];
        this.entryScores = new int[10];
        this.load();
    }
    
    /**
     * Places score before the first strictly lower entry, so ties rank below older ones; later
     * entries shift down and the last drops off. Returns the slot, or -1. Example: with the
     * default scores 10000 to 1000, 5500 lands in slot 5. name must hold at least 16 bytes.
     */
    public int insertScore(final byte[] name, final int score) {
        int insert = -1;
        for (int i = 0; i < this.entryScores.length; ++i) {
            if (score > this.entryScores[i]) {
                insert = i;
                break;
            }
        }
        if (insert >= 0) {
            for (int i = this.entryScores.length - 1; i > insert; --i) {
                this.entryScores[i] = this.entryScores[i - 1];
                System.arraycopy(this.entryNames[i - 1], 0, this.entryNames[i], 0, 16);
            }
            this.entryScores[insert] = score;
            System.arraycopy(name, 0, this.entryNames[insert], 0, 16);
        }
        this.save();
        return insert;
    }

    public void load() {
        final byte[] buffer = new byte[160];
        final boolean success = SaveData.readRecord("HighScores", buffer);
        for (int i = 0; i < 10; ++i) {
            final int base = i * 16;
            final char[] name = new char[13];
            if (!success) {
                // With no saved record, each name is built from text entry 29 without its
                // terminator, then cut to three copies of the code for char 66. Scores fall 10000,
                // 9000, and so on down to 1000.
                final byte[] placeholder = GameCanvas.fontMain.getText(29);
                System.arraycopy(placeholder, 0, this.entryNames[i], 0, placeholder.length - 1);
                this.entryNames[i][0] = GameCanvas.fontMain.charToCode[66];
                this.entryNames[i][1] = GameCanvas.fontMain.charToCode[66];
                this.entryNames[i][2] = GameCanvas.fontMain.charToCode[66];
                this.entryNames[i][3] = 0;
                this.entryScores[i] = 10000 - 1000 * i;
            }
            else {
                for (int charIndex = 0; charIndex < 12; ++charIndex) {
                    this.entryNames[i][charIndex] = buffer[charIndex + base];
                }
                // Rebuilds the big-endian score; bytes 00 00 27 10 give 10000.
                this.entryScores[i] = (buffer[base + 12] & 0xFF) << 24;
                this.entryScores[i] |= (buffer[base + 13] & 0xFF) << 16;
                this.entryScores[i] |= (buffer[base + 14] & 0xFF) << 8;
                this.entryScores[i] |= (buffer[base + 15] & 0xFF);
            }
        }
    }

    public void save() {
        Logger.log("GOT TO THE SAVE");
        final byte[] buffer = new byte[160];
        for (int i = 0; i < 10; ++i) {
            final int base = i * 16;
            // Only the first 12 of each name's 16 bytes are stored.
            for (int charIndex = 0; charIndex < 12; ++charIndex) {
                buffer[charIndex + base] = this.entryNames[i][charIndex];
            }
            buffer[base + 12] = (byte)((this.entryScores[i] & 0xFF000000) >>> 24);
            buffer[base + 13] = (byte)((this.entryScores[i] & 0xFF0000) >>> 16);
            buffer[base + 14] = (byte)((this.entryScores[i] & 0xFF00) >>> 8);
            buffer[base + 15] = (byte)(this.entryScores[i] & 0xFF);
        }
        SaveData.writeRecord("HighScores", buffer, buffer.length);
    }
}
