/*
 * Loads game assets: images into numbered slots of an ImageLibrary, the 14 sound clips into a
 * static SoundPlayer, and board layouts into GameBoard.board. loadAllImages fills the menu, title,
 * language text, UI, game and splash slots. unloadAllImages releases them and clears
 * gameImagesLoaded. Boards are read as 990 digit characters and stored in reversed x and y order
 * in expert mode. The lifecycle hooks here have empty bodies.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class GameLoader
{
    public ImageLibrary images;
    /**
     * Frame count of the last strip loaded by loadAnimation.
     */
    public int animationFrames;
    /**
     * Set before the game images load and cleared when they unload. It does not record whether
     * each load succeeded.
     */
    public boolean gameImagesLoaded;
    public static SoundPlayer sounds;
    
    GameLoader() {
        this.images = new ImageLibrary(100);
    }
    
    /**
     * Returns null when Image.createImage throws. The loop only repeats while the result is null,
     * and the first exception ends it.
     */
    public static Image loadImage(final String imageUrl) {
        Image myImage = null;
        try {
            while (myImage == null) {
                myImage = Image.createImage(imageUrl);
            }
        }
        catch (Exception e) {}
        return myImage;
    }
    
    public void onCreate() {
        
    }
    
    public void onDestroy() {
        
    }
    
    public void onShow() {
        
    }
    
    /**
     * Loads the title image for GameCanvas.language into slot 65, falling back to /th.png if that
     * load throws.
     */
    public void loadLanguageTitle() {
        try {
            this.images.loadImage(new StringBuffer().append("/th").append(this.languageCode(GameCanvas.language)).append(".png").toString(), 65);
        }
        catch (Exception e) {
            this.images.loadImage("/th.png", 65);
        }
    }
    
    /**
     * Maps language indexes 0 to 4 to two-letter codes; any other index gives null.
     */
    public String languageCode(final int i) {
        switch (i) {
            case 0: {
                return "en";
            }
            case 1: {
                return "fr";
            }
            case 2: {
                return "it";
            }
            case 3: {
                return "de";
            }
            case 4: {
                return "es";
            }
            default: {
                return null;
            }
        }
    }
    
    public void onHide() {
        
    }
    
    /**
     * Loads the strip into slot 89 and records its frame count.
     */
    public void loadAnimation(final String name, final int frames) {
        this.images.loadImageStrip(name, 89, frames);
        this.animationFrames = frames;
    }
    
    public void onResume() {
        
    }
    
    public void onPause() {
        
    }
    
    public void onStart() {
        
    }
    
    public void onStop() {
        
    }
    
    public void onReset() {
        
    }
    
    public void onUpdate() {
        
    }
    
    public void onRender() {
        
    }
    
    /**
     * Reads digit characters into GameBoard.board[x][y][z]. x runs 0 to 14 fastest, then y 0 to
     * 10, then z, so the 990 cells cover six layers of 165. CR and LF are not counted. Other bytes
     * at or above 48 store their value minus 48. Any other byte, including -1 at end of stream, is
     * counted but stored nowhere.
     */
    public void loadBoard(final int index) {
        // The name has no leading slash, so getResourceAsStream resolves it relative to this
        // class's package.
        final String boardFile = new StringBuffer().append("").append(index).append(".dat").toString();
        Logger.log(new StringBuffer().append("Loading ").append(boardFile).toString());
        try {
            final InputStream boardData = this.getClass().getResourceAsStream(boardFile);
            if (!GameCanvas.isExpertMode()) {
                int z = 0;
                int y = 0;
                int x = 0;
                int i = 0;
                while (i < 990) {
                    final int c = boardData.read();
                    if (c != 13 && c != 10) {
                        // Both tests together reduce to c >= 48.
                        if (c - 48 > -1 || c - 48 == 0) {
                            GameBoard.board[x][y][z] = (byte)(c - 48);
                            ++x;
                            if (x > 14) {
                                x = 0;
                                ++y;
                                if (y > 10) {
                                    y = 0;
                                    ++z;
                                }
                            }
                        }
                    }
                    else {
                        // Undoes the increment below, so line breaks do not use up one of the 990
                        // cells.
                        --i;
                    }
                    ++i;
                }
            }
            else {
                // Same layout, filled in mirrored order
                int x = 14;
                int y = 10;
                int z = 0;
                int i = 0;
                while (i < 990) {
                    final int c = boardData.read();
                    if (c != 13 && c != 10) {
                        if (c - 48 > -1 || c - 48 == 0) {
                            // Counting down from x 14, y 10 puts the first digit at [14][10][0]
                            // instead of [0][0][0], and the last digit of each layer at [0][0][z].
                            GameBoard.board[x][y][z] = (byte)(c - 48);
                            --x;
                            if (x < 0) {
                                x = 14;
                                --y;
                                if (y < 0) {
                                    y = 10;
                                    ++z;
                                }
                            }
                        }
                    }
                    else {
                        --i;
                    }
                    ++i;
                }
            }
            boardData.close();
        }
        catch (IOException e) {
            System.err.println(e);
        }
    }
    
    /**
     * Creates the shared player, fills clip slots 0 to 13 in the order listed, stores it in the
     * static field and returns it.
     */
    public static SoundPlayer loadSounds() {
        GameLoader.sounds = new SoundPlayer();
        GameLoader.sounds.resizeClips(14);
        GameLoader.sounds.loadClip(0, "/BoardComplete1");
        GameLoader.sounds.loadClip(1, "/Copy1");
        GameLoader.sounds.loadClip(2, "/DownArrow1");
        GameLoader.sounds.loadClip(3, "/Firecracker1");
        GameLoader.sounds.loadClip(4, "/MagicWand1");
        GameLoader.sounds.loadClip(5, "/Magnet1");
        GameLoader.sounds.loadClip(6, "/MahJongMenu1");
        GameLoader.sounds.loadClip(7, "/PairMatched1");
        GameLoader.sounds.loadClip(8, "/PairMatched2");
        GameLoader.sounds.loadClip(9, "/Select1");
        GameLoader.sounds.loadClip(10, "/Swap1");
        GameLoader.sounds.loadClip(11, "/Typhoon1");
        GameLoader.sounds.loadClip(12, "/UpArrow1");
        GameLoader.sounds.loadClip(13, "/Click");
        return GameLoader.sounds;
    }
    
    /**
     * A NullPointerException from psd.png is caught on its own, so bar.png still loads. Any
     * exception in the game group skips the rest of that group but not the splash images.
     */
    public void loadAllImages() {
        Logger.log("----> MENU IMAGES");
        this.images.loadImageStrip("/updown.png", 73, 2);
        this.images.loadImageStrip("/leftright.png", 87, 2);
        Logger.log("----> TITLE IMAGE");
        this.images.loadImage("/title.png", 64);
        Logger.log("----> TITLE TEXT IMAGE");
        this.images.loadImage("/en_text.png", 90);
        this.images.loadImage("/de_text.png", 93);
        this.images.loadImage("/fr_text.png", 91);
        this.images.loadImage("/it_text.png", 92);
        this.images.loadImage("/es_text.png", 94);
        Logger.log("----> UI IMAGES");
        try {
            this.images.loadImage("/bh.png", 66);
            this.images.loadImage("/bg.png", 77);
            try {
                this.images.loadImage("/psd.png", 68);
            }
            catch (NullPointerException e) {
                Logger.log("There is no psd.png");
            }
            this.images.loadImage("/bar.png", 75);
        }
        catch (Exception e2) {
            Logger.log(e2.toString());
        }
        Logger.log("----> GAME IMAGES");
        // Set before the loads below, so it stays true even if one of them fails.
        this.gameImagesLoaded = true;
        try {
            // An InterruptedException from these pauses lands in the catch below and ends the
            // game-image group.
            Thread.sleep(10L);
            this.images.loadImageStrip("/bb.png", 1, 9);
            Thread.sleep(10L);
            this.images.loadImageStrip("/chars.png", 10, 9);
            Thread.sleep(10L);
            this.images.loadImageStrip("/cc.png", 19, 9);
            Thread.sleep(10L);
            this.images.loadImageStrip("/others.png", 28, 17);
            Thread.sleep(10L);
            this.images.loadImageStrip("/special.png", 46, 6);
            this.images.loadImage("/magnet.png", 59);
            Thread.sleep(10L);
            this.images.loadImage("/swap.png", 55);
            Thread.sleep(10L);
            this.images.loadImage("/wand.png", 58);
            Thread.sleep(10L);
            this.images.loadImage("/cu.png", 63);
            Thread.sleep(10L);
            this.images.loadImageStrip("/updown.png", 73, 2);
        }
        catch (Exception exeption) {
            Logger.log("Failed to load game image");
        }
        Logger.log("----> SPLASH IMAGES");
        this.images.loadImage("/iplay.png", 60);
        this.images.loadImage("/iwin.png", 61);
    }
    
    /**
     * Releases image slots group by group and clears gameImagesLoaded. The language title in slot
     * 65 is released with the UI group.
     */
    public void unloadAllImages() {
        Logger.log("<--- UI IMAGES");
        this.images.unloadImage(66);
        this.images.unloadImage(65);
        this.images.unloadImage(52);
        this.images.unloadImage(53);
        this.images.unloadImage(54);
        this.images.unloadImage(56);
        this.images.unloadImage(77);
        this.images.unloadImage(68);
        this.images.unloadImage(79);
        this.images.unloadImage(75);
        Logger.log("<---- GAME IMAGES");
        this.gameImagesLoaded = false;
        this.images.unloadRange(1, 9);
        this.images.unloadRange(10, 9);
        this.images.unloadRange(28, 17);
        this.images.unloadRange(19, 9);
        this.images.unloadImage(49);
        this.images.unloadImage(46);
        this.images.unloadImage(59);
        this.images.unloadImage(51);
        this.images.unloadImage(50);
        this.images.unloadImage(55);
        this.images.unloadImage(48);
        this.images.unloadImage(47);
        this.images.unloadImage(58);
        this.images.unloadImage(63);
        Logger.log("<---- TITLE IMAGES");
        this.images.unloadImage(64);
        Logger.log("<---- TITLE TEXT IMAGES");
        this.images.unloadImage(90);
        this.images.unloadImage(93);
        this.images.unloadImage(91);
        this.images.unloadImage(92);
        this.images.unloadImage(94);
        Logger.log("<---- MENU IMAGES");
        this.images.unloadImage(78);
        this.images.unloadImage(73);
        this.images.unloadImage(74);
        this.images.unloadImage(87);
        this.images.unloadImage(88);
        Logger.log("<---- SPLASH IMAGES");
        this.images.unloadImage(60);
        this.images.unloadImage(61);
    }
}
