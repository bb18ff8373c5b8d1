/*
 * Keeps up to three player profiles in MIDP record stores: a 16-byte name per slot ("name0" to
 * "name2"), a 2298-byte game record per slot ("game0" to "game2"), and one shared 2-byte options
 * record. Each store holds a single record: writes delete and recreate the store, and reads take
 * the first record the enumeration returns. setProfile picks a slot and reads its game record into
 * the static gameData buffer. setSaveData packs game state into that buffer, saveGameData writes
 * it out, and loadSaveData copies it back into the GameBoard and GameCanvas static fields. Names
 * and options are read once, on first access, and then cached.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

// Static Profile data Functions.
public class SaveData
{
	/**
	 * Three 16-byte name buffers, one per profile slot, created and filled on the first
	 * getNameData call.
	 */
	private static byte nameData[][];

	/**
	 * Selected slot 0 to 2, or -1 for none; with -1, saveName and saveGameData write nothing.
	 */
	private static int profile = -1;
	/**
	 * Save layout: 0 level; 3-6 timeLeft; 7-996 board (15*11*6 = 990 bytes); 997-2276 move stack
	 * (640 shorts = 1280 bytes); 2277-2278 moveCount; 2279-2282 tiles and extras; 2283-2286
	 * levelScore; 2287 lives; 2291-2294 totalScore; 2296 all mastered; 2297 expert mode.
	 * Multi-byte values are big-endian.
	 */
	public static byte[] gameData = new byte[2298];

	/**
	 * Two option bytes, read lazily by getGameOption.
	 */
	private static byte[] gameOptions;

	public SaveData()
	{
	}

	// returns true if a record was read into data
	public static boolean readRecord(String storeName, byte[] data)
	{
		RecordStore rs = null;
		boolean retVal = false;
		Logger.log("Get " + storeName);

		try
		{
			// Passing false means a missing store is not created; it throws
			// RecordStoreNotFoundException, so data is left untouched and false is returned.
			rs = RecordStore.openRecordStore(storeName, false);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			if (re.hasNextElement())
			{
				ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
				// Copies at most data.length bytes; a shorter record fills only the start of data
				// and leaves the rest as it was.
				bais.read(data, 0, data.length);
				bais.close();
				retVal = true;
			}
			re.destroy();

			rs.closeRecordStore();
		} catch (RecordStoreNotFoundException rsnnfe)
		{
			// Expected when the store has not been written yet
			Logger.log("Not found");

		} catch (Exception e)
		{
			// Any other failure is printed, and the store is closed if it was opened.
			System.err.println(e);
			try
			{
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception f)
			{
			}
		}
		return retVal;
	}

	public static void writeRecord(String storeName, byte[] data, int size)
	{
		RecordStore rs = null;
		Logger.log("Set " + storeName);
		Logger.log("Byte0 " + data[0]);
		try
		{
			// Deleting first leaves the new store with only the record added below, so
			// readRecord's single-record read gets it; a missing store throws, and that is
			// ignored.
			RecordStore.deleteRecordStore(storeName);
		} catch (Exception e)
		{
		}

		try
		{
			rs = RecordStore.openRecordStore(storeName, true);
			// Only the first size bytes of data are stored.
			rs.addRecord(data, 0, size);
		} catch (Exception e)
		{
			System.err.println(e);
		} finally
		{
			try
			{
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception e)
			{
			}
		}

		rs = null;
		System.gc();
	}

	public static byte[][] getNameData()
	{
		// New arrays start zeroed, so a slot whose name record is missing keeps an all-zero
		// buffer.
		if (nameData == null)
		{
			nameData = new byte[3][];
			for (int i = 0; i < 3; i++)
				nameData[i] = new byte[16];
			readRecord("name0", nameData[0]);
			readRecord("name1", nameData[1]);
			readRecord("name2", nameData[2]);
		}

		return nameData;
	}

	public static boolean hasNameData()
	{
		// make sure the names are loaded
		getNameData();

		// A name counts as present when its first byte is nonzero, which only a record that was
		// read can cause.
		byte[][] names = getNameData();

		// check if we had success loading any values. If not, no name
		if ((names[0][0] == 0) && (names[1][0] == 0) && (names[2][0] == 0))
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	public static void setProfile(final int gameProfile)
	{
		profile = gameProfile;
		Logger.log("Profile is now " + profile);

		// Case -1 reads nothing and keeps the current gameData; values outside -1 to 2 are logged
		// and reset to -1.
		switch (profile)
		{
			case -1:
				break;
			case 0:
				readRecord("game0", gameData);
				break;
			case 1:
				readRecord("game1", gameData);
				break;
			case 2:
				readRecord("game2", gameData);
				break;
			default:
				Logger.log(" ERROR: invalid profile!");
				profile = -1;
				break;
		}
		// Level 0 means no level was stored, so a slot with no record starts at level 1.
		if (gameData[0] == 0)
		{
			gameData[0] = 1;
		}
	}
	
	public static int getGameOption(final int option)
	{
        // A missing options record leaves both options at 0.
        if (gameOptions == null)
        {
	        gameOptions = new byte[2];
	        readRecord("gameoptions", gameOptions);
        }

		// Only options 0 and 1 exist; any other index throws ArrayIndexOutOfBoundsException.
		return gameOptions[option];
	}
	
	// Level are numbered 1+
	public static int getCurrentLevel()
	{
		return gameData[0];
	}
	
	public static boolean isExpertMode()
	{
		if(gameData[2297]== 1)
        {
            return true;
        }
        else
        {
            return false;
        }
	}
	
	public static boolean isAllMastered()
	{
		if (gameData[2296] == 1)
		{
			return true;
		} 
		else
		{
			return false;
		}
		
	}
	public static void setGameOption(final int option, int value)
	{
		// The whole two-byte array is rewritten on every change.
		gameOptions[option] = (byte)value;
		writeRecord("gameoptions", gameOptions, 2);
	}

	public static void writeIntToHeader(final int num)
	{
		// Stored big-endian, e.g. 300 = 0x0000012C gives bytes 0, 0, 1, 44 at positions 3 to 6.
		gameData[3] = (byte)(num >>> 24);
		gameData[4] = (byte)((num >>> 16) & 0xFF);
		gameData[5] = (byte)((num >>> 8) & 0xFF);
		gameData[6] = (byte)(num & 0xFF);
	}
	
	public static void setSaveData(int lives, int levelScore, int totalScore, int currentLevel, byte[][][] board,
                                   short[] moveStack, int timeLeft, int moveCount, int lastTileA, int lastTileB,
                                   int extraA, int extraB, boolean expertMode, boolean allMastered)
	{
		Logger.log("SaveData::SetSaveData(...): Overwriting SaveData");
		// The level is cast to a byte, so only -128 to 127 survive the round trip.
		gameData[0] = (byte)currentLevel;

		writeIntToHeader(timeLeft);
		
		gameData[2283] = (byte)(levelScore >>> 24);
		gameData[2284] = (byte)((levelScore >>> 16) & 0xFF);
		gameData[2285] = (byte)((levelScore >>> 8) & 0xFF);
		gameData[2286] = (byte)(levelScore & 0xFF);
		
		gameData[2291] = (byte)(totalScore >>> 24);
		gameData[2292] = (byte)((totalScore >>> 16) & 0xFF);
		gameData[2293] = (byte)((totalScore >>> 8) & 0xFF);
		gameData[2294] = (byte)(totalScore & 0xFF);
		
		// Only the low 16 bits are kept, and loadSaveData reads them back unsigned, so counts
		// range from 0 to 65535.
		gameData[2277] = (byte)(moveCount >>> 8);
		gameData[2278] = (byte)(moveCount & 0xFF);
		
		gameData[2279] = (byte)lastTileA;
		gameData[2280] = (byte)lastTileB;
		gameData[2281] = (byte)extraA;
		gameData[2282] = (byte)extraB;
		gameData[2287] = (byte)lives;

        gameData[2297] = (expertMode) ? (byte) 1 : (byte) 0 ;
		gameData[2296] = (allMastered) ? (byte) 1 : (byte) 0 ;

		// Byte offset is 7 + i*165 + j*15 + k, e.g. board[2][1][0] goes to 7 + 0 + 15 + 2 = 24,
		// and the last cell goes to 996.
		int pos = 7;
		// copy board[15][11][6]
		for (int i = 0; i < 6; i++)
		{
			for (int j = 0; j < 11; j++)
			{
				for (int k = 0; k < 15; k++)
				{
					gameData[pos++] = board[k][j][i];
				}
			}
		}
		
		// save the move stack
		int stackHeader = 997;
		// Each short is stored high byte first at 997 + 2i, so entry 639 fills bytes 2275 and
		// 2276; moveStack needs at least 640 entries.
		for (int i = 0; i < 640; i++)
		{
			gameData[stackHeader] = (byte)(moveStack[i] >> 8);
			gameData[stackHeader+1] = (byte)(moveStack[i] & 0xFF);
			stackHeader += 2;
		}
	}

	// Loads the current profile's save data into the game board
	public static void loadSaveData()
	{
		// Masking with 0xFF stops sign extension: byte 0x80 would otherwise read as -128 and set
		// every high bit.
		GameBoard.moveCount = ((gameData[2277]&0xFF)<<8);
		GameBoard.moveCount |= (gameData[2278]&0xFF);

		// These single bytes, and lives below, are read back signed, unlike the masked multi-byte
		// fields.
		GameBoard.lastTileA = gameData[2279];
		GameBoard.lastTileB = gameData[2280];

		GameBoard.currentLevel = gameData[0];
		Logger.log("SaveData::GetSaveData(): GameBoard.CurrentLevel = " + GameBoard.currentLevel);

		// Rebuilds the big-endian value written by writeIntToHeader.
		GameBoard.timeLeft = ((gameData[3]&0xFF)<<24);
		GameBoard.timeLeft |= ((gameData[4]&0xFF)<<16);
		GameBoard.timeLeft |= ((gameData[5]&0xFF)<<8);
		GameBoard.timeLeft |= (gameData[6]&0xFF);
		
		GameBoard.levelScore = ((gameData[2283]&0xFF)<<24);
		GameBoard.levelScore |= ((gameData[2284]&0xFF)<<16);
		GameBoard.levelScore |= ((gameData[2285]&0xFF)<<8);
		GameBoard.levelScore |= (gameData[2286]&0xFF);
		
		GameBoard.totalScore = ((gameData[2291]&0xFF)<<24);
		GameBoard.totalScore |= ((gameData[2292]&0xFF)<<16);
		GameBoard.totalScore |= ((gameData[2293]&0xFF)<<8);
		GameBoard.totalScore |= (gameData[2294]&0xFF);

        GameBoard.lives = gameData[2287];

        // Only a stored value of exactly 1 turns the flag on.
        if (gameData[2297] == 1)
        {
            GameCanvas.setExpertMode(true);
        }
        else
        {
            GameCanvas.setExpertMode(false);
        }

		if (gameData[2296] == 1)
		{
			GameCanvas.allMastered = true;
		}
		else
		{
			GameCanvas.allMastered = false;
		}

		// Uses the same loop order as setSaveData, so each byte goes back to the cell it came
		// from.
		int pos = 7;
		// copy board[15][11][6]
		for (int i = 0; i < 6; i++)
		{
			for (int j = 0; j < 11; j++)
			{
				for (int k = 0; k < 15; k++)
				{
					GameBoard.board[k][j][i] = gameData[pos++];
				}
			}
		}

		// load the move stack
		int stackHeader = 997;
		for (int i = 0; i < 640; i++)
		{
			// Example: bytes 0xFF and 0x38 give 0xFF38, which the short holds as -200.
			GameBoard.moveStack[i] = (short)((gameData[stackHeader]&0xFF) << 8);
			GameBoard.moveStack[i] |= (gameData[stackHeader+1]&0xFF);
			stackHeader += 2;
		}
	}

	public static int getProfile()
	{
		return profile;
	}

	public static void saveName(final byte data[])
	{
		Logger.log("Saving Name profile = " + profile);
		if (profile == -1)
		{
			return;
		}

		// Needs nameData already loaded by getNameData, and data at most 16 bytes long.
		System.arraycopy(data, 0, nameData[profile], 0, data.length);

		switch (profile)
		{
			case 0:
				writeRecord("name0", nameData[0], 16);
				break;
			case 1:
				writeRecord("name1", nameData[1], 16);
				break;
			case 2:
				writeRecord("name2", nameData[2], 16);
				break;
		}
	}

	public static void saveGameData()
	{
		// With profile -1 no case matches, so nothing is written, but the log line still runs.
		switch (profile)
		{
			case 0:
				writeRecord("game0", gameData, 2298);
				break;
			case 1:
				writeRecord("game1", gameData, 2298);
				break;
			case 2:
				writeRecord("game2", gameData, 2298);
			default:
				break;
		}
		Logger.log("Saving data in slot " + profile);
	}
}
