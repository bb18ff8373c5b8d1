/*
 * Fills shared stores with a game's images, board layouts and sound names. Image files are
 * registered in an ImageCache under integer slot numbers, some with an extra count, and the later
 * one-argument or two-integer load calls name those same slots. loadBoard reads a level's digit
 * file into the static BoardData.cells grid, and buildSounds fills the static SoundIndex with
 * fourteen resource names.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader {

	public ImageCache cache;
	public int currentLevel;
	public static SoundIndex sounds;

	ImageLoader() {
		cache = new ImageCache(100);
	}

	/**
	 * Repeats createImage until it returns an image; any exception ends the loop and null is
	 * returned.
	 */
	public static Image loadImage(String path) {
		Image img = null;
		try {
			while (img == null) {
				img = Image.createImage(path);
			}
		} catch (Exception e) {
		}
		return img;
	}

	public final void loadArrows() {
		cache.load("/updown.png", 73, 2);
		cache.load("/leftright.png", 87, 2);
	}

	public final void loadTitle() {
		cache.load("/title.png", 64);
	}

	public final void loadHud() {
		try {
			// The first exception in this outer block skips every later load, so a failure on
			// bg.png leaves psd.png and bar.png unloaded.
			cache.load("/bh.png", 66);
			try {
				// For language 1 this asks for "/thfr.png"; an ID outside 0 to 4 makes
				// languageCode return null, which StringBuffer appends as "null", and a throw here
				// falls back to "/th.png" in the same slot 65.
				cache.load(new StringBuffer().append("/th").append(languageCode(AppMain.language)).append(".png")
						.toString(), 65);
			} catch (Exception err) {
				cache.load("/th.png", 65);
			}

			cache.load("/bg.png", 77);
			try {
				cache.load("/psd.png", 68);
			} catch (NullPointerException npe) {
			}

			cache.load("/bar.png", 75);
		} catch (Exception err) {
			err.toString();
		}
	}

	private static String languageCode(int langID) {
		switch (langID) {
			case 0:
				return "en";
			case 1:
				return "fr";
			case 2:
				return "it";
			case 3:
				return "de";
			case 4:
				return "es";
		}
		return null;
	}

	public final void loadBoardSprites() {
		try {
			Thread.sleep(10L);
			this.cache.load("/bb.png", 1, 9);
			Thread.sleep(10L);
			this.cache.load("/chars.png", 10, 9);
			Thread.sleep(10L);
			this.cache.load("/cc.png", 19, 9);
			Thread.sleep(10L);
			this.cache.load("/others.png", 28, 17);
			Thread.sleep(10L);
			this.cache.load("/special.png", 46, 6);

			this.cache.load("/magnet.png", 59);
			Thread.sleep(10L);
			this.cache.load("/swap.png", 55);
			Thread.sleep(10L);
			this.cache.load("/wand.png", 58);
			Thread.sleep(10L);
			this.cache.load("/cu.png", 63);
			Thread.sleep(10L);
			this.cache.load("/updown.png", 73, 2);
		} catch (Exception err) {
		}
	}

	/**
	 * The level is recorded only after the load returns, so a throwing load leaves currentLevel
	 * unchanged.
	 */
	public final void loadNamed(String path, int level) {
		this.cache.load(path, 89, level);
		this.currentLevel = level;
	}

	public final void loadTileSet() {
		this.cache.load(66);
		this.cache.load(65);
		this.cache.load(77);
		this.cache.load(68);
		this.cache.load(79);
		this.cache.load(75);
	}

	public final void loadFontSet() {
		this.cache.load(1, 9);
		this.cache.load(10, 9);
		this.cache.load(28, 17);
		this.cache.load(19, 9);
		this.cache.load(49);
		this.cache.load(46);
		this.cache.load(59);
		this.cache.load(51);
		this.cache.load(50);
		this.cache.load(55);
		this.cache.load(48);
		this.cache.load(47);
		this.cache.load(58);
		this.cache.load(63);
	}

	public final void loadStatusImage() {
		this.cache.load(64);
	}

	public final void loadTileSetTwo() {
		this.cache.load(78);
		this.cache.load(73);
		this.cache.load(74);
		this.cache.load(87);
		this.cache.load(88);
		System.gc();
	}

	public final void loadEndImages() {
		this.cache.load("/iplay.png", 60);
		this.cache.load("/iwin.png", 61);
	}

	public final void releaseEndImages() {
		this.cache.load(60);
		this.cache.load(61);
		System.gc();
	}

	public final void loadBoard(int level) {
		// Level 3 gives the resource name "3.dat", resolved relative to this class's package.
		String boardFile = new StringBuffer().append("").append(level).append(".dat").toString();
		new StringBuffer().append("Loading ").append(boardFile).toString();

		try {
			InputStream in = getClass().getResourceAsStream(boardFile);
			int x = 0;
			int y = 0;
			int z = 0;

			if (!AppMain.isReversed()) {
				// 990 counted characters fill 6 layers of 15 by 11 cells; carriage returns and
				// line feeds are uncounted by undoing the increment.
				for (int count = 0; count < 990; ++count) {
					int ch;
					if ((ch = in.read()) == 13 || ch == 10) {
						--count;
					} else if (ch - 48 > -1 || ch - 48 == 0) {
						BoardData.cells[x][y][z] = (byte) (ch - 48);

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
			} else {
				// Reversed order starts each layer at x 14, y 10 and walks backward, mirroring the
				// layer on both axes while z still rises.
				x = 14;
				y = 10;
				for (int count = 0; count < 990; ++count) {
					int ch;
					if ((ch = in.read()) == 13 || ch == 10) {
						--count;
					} else if (ch - 48 > -1 || ch - 48 == 0) {
						BoardData.cells[x][y][z] = (byte) (ch - 48);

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
			}
			in.close();
		} catch (IOException ex) {
			System.err.println(ex);
		}
	}

	public static SoundIndex buildSounds() {

		sounds = new SoundIndex();
		// Room for 14 entries is reserved before slots 0 to 13 are filled.
		sounds.allocate(14);

		sounds.add(0, "/BoardComplete1");
		sounds.add(1, "/Copy1");
		sounds.add(2, "/DownArrow1");
		sounds.add(3, "/Firecracker1");
		sounds.add(4, "/MagicWand1");
		sounds.add(5, "/Magnet1");
		sounds.add(6, "/MahJongMenu1");
		sounds.add(7, "/PairMatched1");
		sounds.add(8, "/PairMatched2");
		sounds.add(9, "/Select1");
		sounds.add(10, "/Swap1");
		sounds.add(11, "/Typhoon1");
		sounds.add(12, "/UpArrow1");
		sounds.add(13, "/Click");

		return sounds;

	}

}
