/*
 * Loads images into an ImageCache by numeric slot and frees them again by the same slot numbers.
 * It also reads level layouts from numbered .dat resources into GameState.board and builds the
 * static SoundPlayer clip bank. The level reader asks GameCanvas.isMirrored() which direction to
 * fill the board in. initSoundBank both stores the bank in soundBank and returns it.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
	
	/**
	 * Images are held here by slot number, and the load and release methods below name those same
	 * numbers.
	 */
	public ImageCache imageCache =  new ImageCache(100);
	/**
	 * Holds the last idx passed to playSound.
	 */
	public int soundIndex;
	public static SoundPlayer soundBank;
	
	ResourceLoader(){
	}
	
	/**
	 * Retries createImage while it returns null. The first exception ends the loop, and then null
	 * is returned.
	 */
	public static Image loadImage(String name) {
		Image image = null;
		try {
			while (image == null) {
				image = Image.createImage(name);
			}
		} catch (Exception e) {}
		return image;
	}

	// Aqui se cargan los diferentes recursos de imagenes
	public final void loadSlideImages(){
		// The same arguments also appear at the end of loadTileImages.
		imageCache.loadImages("/updown.png", 73, 2);
		imageCache.loadImages("/leftright.png", 87, 2);
	}
	public final void loadTitleImage(){
		imageCache.loadImage("/title.png", 64);
	}
	public final void loadBackgroundImages(){
		try {
			// The short sleeps between loads hand time to other threads. Any exception ends the
			// remaining loads silently.
			Thread.sleep(10L);
			imageCache.loadImage("/bh.png", 66);
			Thread.sleep(10L);
			imageCache.loadImage("/th.png", 65);
			Thread.sleep(10L);
			imageCache.loadImage("/bg.png", 77);
			Thread.sleep(10L);
			// A NullPointerException here skips only this image, so the loading continues with
			// bar.png.
			try {
				imageCache.loadImage("/psd.png", 68);
				Thread.sleep(10L);
			} catch (NullPointerException e1) {}
			imageCache.loadImage("/bar.png", 75);
			Thread.sleep(10L);
		}catch (Exception e) {}
	}
	public final void loadTileImages(){
		try {
			Thread.sleep(10L);
			imageCache.loadImages("/bb.png", 1, 9);
			Thread.sleep(10L);
			imageCache.loadImages("/chars.png", 10, 9);
			Thread.sleep(10L);
			imageCache.loadImages("/cc.png", 19, 9);
			Thread.sleep(10L);
			imageCache.loadImages("/others.png", 28, 17);
			Thread.sleep(10L);
			// No sleep separates this load from the magnet.png load.
			imageCache.loadImages("/special.png", 46, 6);
			imageCache.loadImage("/magnet.png", 59);
			Thread.sleep(10L);
			imageCache.loadImage("/swap.png", 55);
			Thread.sleep(10L);
			imageCache.loadImage("/wand.png", 58);
			Thread.sleep(10L);
			imageCache.loadImage("/cu.png", 63);
			Thread.sleep(10L);
			imageCache.loadImages("/updown.png", 73, 2);
		}catch (Exception e) {}
	}

	public final void playSound(String fileName, int idx){
		// Passes slot 89 and idx to loadImages in the same argument positions that the other image
		// loads use.
		imageCache.loadImages(fileName, 89, idx);
		soundIndex=idx;
	}
	public final void loadEffectSounds(){
		// Frees the slots filled by loadBackgroundImages, plus slot 79.
		imageCache.release(66);
		imageCache.release(65);
		imageCache.release(77);
		imageCache.release(68);
		imageCache.release(79);
		imageCache.release(75);
	}
	
	public final void releaseSprites() {
		// The releaseRange calls repeat the argument pairs given to loadImages in loadTileImages.
		imageCache.releaseRange(1, 9);
		imageCache.releaseRange(10, 9);
		imageCache.releaseRange(28, 17);
		imageCache.releaseRange(19, 9);
		imageCache.release(49);
		imageCache.release(46);
		imageCache.release(59);
		imageCache.release(51);
		imageCache.release(50);
		imageCache.release(55);
		imageCache.release(48);
		imageCache.release(47);
		imageCache.release(58);
		imageCache.release(63);
	}
	public final void releaseTitleImage() { imageCache.release(64);}
	public final void releaseSounds() {
		imageCache.release(78);
		imageCache.release(73);
		imageCache.release(74);
		imageCache.release(87);
		imageCache.release(88);

		// Requests collection after the references are dropped.
		System.gc();
	}

	public final void loadEndImages(){
		imageCache.loadImage("/iplay.png", 60);
		imageCache.loadImage("/iwin.png", 61);
	}
	public final void releaseEndImages(){
		imageCache.release(60);
		imageCache.release(61);
		System.gc();
	}

	public final void loadLevel(int idFile){
		
		// The name has no leading slash, so Class.getResourceAsStream resolves it relative to this
		// class's package.
		String fileName = idFile + ".dat";
		try {
			InputStream is = getClass().getResourceAsStream(fileName);
			int tempByte;
			// Here i runs along 15 columns, j along 11 rows and k across layers. The loop stops
			// after 990 characters, which is 15 × 11 × 6.
			int i=0,j=0,k=0,cnt=0;
			if(!GameCanvas.isMirrored()) {
				while (cnt < 990) {

					// Line breaks are skipped without being counted. At end of stream read()
					// returns -1, which is still counted, so the loop ends.
					if((tempByte= is.read()) != 13 && tempByte != 10) { // 13 and 10 are carriage return/line feed
						// Only bytes at or above '0' are stored, as their offset from '0'. For
						// example, '3' becomes 3. Lower bytes are counted but leave the cell
						// unchanged and do not advance i.
						if((tempByte-48)>-1 || (tempByte-48)==0){
							GameState.board[i][j][k] = (byte)(tempByte-48);
							i++;
							if(i>14){
								i=0; j++;
								if(j>10){
									j=0; k++;
								}
							}
						}
						// every character except line breaks counts toward the 990 cells
						cnt++;
					}
				}
			}else {
				// The mirrored fill starts at the far corner of each layer. The first digit goes
				// to board[14][10][0], which flips both x and y, while layers still advance
				// upward.
				i = 14; j = 10; k=0; cnt = 0;
				while (cnt < 990) {

					if((tempByte= is.read()) != 13 && tempByte != 10) { // 13 and 10 are carriage return/line feed
						if((tempByte-48)>-1 || (tempByte-48)==0){
							GameState.board[i][j][k] = (byte)(tempByte-48);
							i--;
							if(i<0){
								i=14; j--;
								if(j<0){
									j=10; k++;
								}
							}
						}
						cnt++;
					}
				}
			}
			is.close();
		} catch (IOException ex) {
			// A read failure leaves the board only partly filled.
			System.err.println(ex);
		}
	}

	public static SoundPlayer initSoundBank() {
		soundBank = new SoundPlayer();
		// Fourteen slots are allocated, one for each loadClip index 0 to 13.
		soundBank.resizeClips(14);
		// Each name is passed without an extension, and loadClip tries .ton and then .wav.
		soundBank.loadClip(0, "/BoardComplete1");
		soundBank.loadClip(1, "/Copy1");
		soundBank.loadClip(2, "/DownArrow1");
		soundBank.loadClip(3, "/Firecracker1");
		soundBank.loadClip(4, "/MagicWand1");
		soundBank.loadClip(5, "/Magnet1");
		soundBank.loadClip(6, "/MahJongMenu1");
		soundBank.loadClip(7, "/PairMatched1");
		soundBank.loadClip(8, "/PairMatched2");
		soundBank.loadClip(9, "/Select1");
		soundBank.loadClip(10, "/Swap1");
		soundBank.loadClip(11, "/Typhoon1");
		soundBank.loadClip(12, "/UpArrow1");
		soundBank.loadClip(13, "/Click");
		return soundBank;
	}
}
