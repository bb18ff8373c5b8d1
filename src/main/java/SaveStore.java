/*
 * Persists up to three save slots in MIDP record stores. Each store holds a single record: a
 * 16-byte player name, a 2298-byte game image, plus one shared 2-byte options store.
 * selectGameSlot sets currentSlot and reads that slot into gameData. saveGameState packs the live
 * game into gameData, and saveGameData writes it to the slot's store. loadGameState unpacks
 * gameData into GameState and GameCanvas. Multi-byte integers are stored big-endian.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class SaveStore {
	/**
	 * Three 16-byte name buffers, created lazily by loadNames.
	 */
	private static byte nameSlots[][];
	/**
	 * -1 means no slot is selected, and the save methods then do nothing.
	 */
	private static int currentSlot = -1;
	/**
	 * Byte layout: 0 is the level. Bytes 3–6 hold the score. Bytes 7–996 hold the board, 990
	 * cells. Bytes 997–2276 hold currentState, 640 shorts. Bytes 2277–2287 hold layout, block
	 * counts, boardLevel, mtx, seconds and tile count. Bytes 2291–2294 hold elReg, 2296 the fast
	 * flag and 2297 the sound flag.
	 */
	public static byte[] gameData = new byte[2298];
	private static byte[] optionsData;

	/**
	 * Copies the first record into data, up to data.length bytes. Returns false when the store is
	 * missing or empty, and data is then left untouched.
	 */
	public static boolean readRecord(String fileName, byte[] data) {
		RecordStore recordStore = null;
		boolean success = false;
		try {
			recordStore = RecordStore.openRecordStore(fileName, false);
			RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
			if(enumeration.hasNextElement()){
				ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(enumeration.nextRecord());
				arrayInputStream.read(data, 0, data.length);
				arrayInputStream.close();
				success = true;
			}
			enumeration.destroy();
			recordStore.closeRecordStore();
		}catch (RecordStoreNotFoundException notFound){
		}catch (Exception e) {
			System.err.println(e);
			try {
				if(recordStore != null) {
					recordStore.closeRecordStore();
				}
			}catch (Exception e1){}
		}
		return success;
	}
	public static void writeRecord(String fileName, byte[] data, int length){
		RecordStore recordStore = null;
		try {
			// Deleting first means the store always ends up holding exactly one record.
			RecordStore.deleteRecordStore(fileName);
		} catch (Exception e) {}
		try {
			recordStore = RecordStore.openRecordStore(fileName, true);
			recordStore.addRecord(data, 0, length);
		}catch (Exception e) {
			System.err.println(e);
		}finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception e) {}
		}
		System.gc(); // libero memoria que usamos
	}

	public static byte[][] loadNames() {
		// Missing name stores leave their buffers all zero.
		if(nameSlots == null) {
			nameSlots = new byte[3][];
			for (int i = 0; i < 3; i++) {
				nameSlots[i] = new byte[16];
			}
			readRecord("name0", nameSlots[0]);
			readRecord("name1", nameSlots[1]);
			readRecord("name2", nameSlots[2]);
		}
		return nameSlots;
	}
	public static boolean hasSavedNames(){
		loadNames();
		boolean ok = true;
		// Returns false only when the first byte of all three names is zero.
		if(loadNames()[0][0] == 0 && loadNames()[1][0] == 0 && loadNames()[2][0]== 0) {
			ok = false;
		}
		return ok;
	}
	/**
	 * Any index outside -1..2 is turned into -1 without a read. When a slot has no record,
	 * gameData keeps whatever it held before.
	 */
	public static void selectGameSlot(int i){
		currentSlot = i;
		switch (currentSlot) {
			case -1:
				break;
			case 0:
				readRecord("game0", gameData); break;
			case 1:
				readRecord("game1", gameData); break;
			case 2:
				readRecord("game2",gameData); break;
			default: currentSlot = -1;
		}
		// A level byte of 0 is raised to 1, so a fresh slot starts at level 1.
		if(gameData[0] == 0) {
			gameData[0] = 1;
		}
	}
	public static int getOption(int index) {
		if(optionsData == null) {
			optionsData = new byte[2];
			readRecord("gameoptions", optionsData);
		}
		return optionsData[index];
	}
	public static int getLevel(){
		return gameData[0];
	}
	public static boolean isSoundOn() {
		boolean soundOn = false;
		if(gameData[2297]==1) soundOn = true;
		return soundOn;
	}
	public static boolean isFastMode() {
		boolean fastMode = false;
		if(gameData[2296]==1) fastMode = true;
		return fastMode;
	}
	public static void setOption(int index, int value){
		// This needs getOption to have run first, because it is the only place optionsData is
		// created.
		optionsData[index] = (byte)value;
		writeRecord("gameoptions", optionsData, 2);
	}
	public static void setScore(int pnts){
		// Example: 300 is stored as 0, 0, 1, 44.
		gameData[3] = (byte)(pnts >> 24);
		gameData[4] = (byte)((pnts >> 16) & 0xff);
		gameData[5] = (byte)((pnts >> 8) & 0xff);
		gameData[6] = (byte)(pnts & 0xff);
	}
	public static void saveGameState(int tileCnt, int secs, int elReg, int luckyNumber, byte[][][] sBoard, short[] currentState,
			int score, int layout_index, int added_blocks, int blocks_taken, int boardLevel, int mtx, boolean soundOn, boolean fastMode){
		// i begins right after the four score bytes.
		int i = 7;
		gameData[0] = (byte)luckyNumber; 
		setScore(score);
		gameData[2283] = (byte)(secs >> 24);
		gameData[2284] = (byte)((secs >> 16) & 0xff);
		gameData[2285] = (byte)((secs >> 8) & 0xff);
		gameData[2286] = (byte)(secs & 0xff);
		gameData[2291] = (byte)(elReg >> 24);
		gameData[2292] = (byte)((elReg >> 16) & 0xff);
		gameData[2293] = (byte)((elReg >> 8) & 0xff);
		gameData[2294] = (byte)(elReg & 0xff);
		gameData[2277] = (byte)(layout_index >> 8);
		gameData[2278] = (byte)(layout_index & 0xff);
		gameData[2279] = (byte)(added_blocks);
		gameData[2280] = (byte)(blocks_taken);
		gameData[2281] = (byte)(boardLevel);
		gameData[2282] = (byte)(mtx);
		gameData[2287] = (byte)(tileCnt);
		gameData[2297] = soundOn? (byte)1: (byte)0;
		gameData[2296] = fastMode? (byte)1: (byte)0;
		for(int z = 0; z < 6; z++){
			for(int y = 0; y < 11; y++){
				for(int x = 0; x < 15; x++){
					// x varies fastest, then y, then z. Cell (x, y, z) is therefore at 7 + x +
					// 15·y + 165·z.
					gameData[i++] = sBoard[x][y][z];
				}
			}
		}
		// 997 is 7 + 990, the first byte after the board.
		i = 997;
		for(int x = 0; x < 640; x++){
			gameData[i] = (byte)(currentState[x] >> 8);
			gameData[i+1] = (byte)(currentState[x] & 0xff);
			i+=2;
		}
	}
	public static void loadGameState(){
		int i = 7;
		GameState.layoutIndex = (gameData[2277] & 0xff) << 8;
		GameState.layoutIndex |= (gameData[2278]) & 0xff;
		// These single bytes are read back signed, so a value above 127 returns negative.
		GameState.addedBlocks = gameData[2279];
		GameState.blocksTaken = gameData[2280];
		GameState.level = (gameData[0]);
		GameState.score = (gameData[3] & 0xff) << 24;
		GameState.score |= (gameData[4] & 0xff) << 16;
		GameState.score |= (gameData[5] & 0xff) << 8;
		GameState.score |= gameData[6] & 0xff;
		GameState.seconds = (gameData[2283] & 0xff) << 24;
		GameState.seconds |= (gameData[2284] & 0xff) << 16;
		GameState.seconds |= (gameData[2285] & 0xff) << 8;
		GameState.seconds |= gameData[2286] & 0xff;
		GameState.elReg = (gameData[2291] & 0xff) << 24;
		GameState.elReg |= (gameData[2292] & 0xff) << 16;
		GameState.elReg |= (gameData[2293] & 0xff) << 8;
		GameState.elReg |= (gameData[2294]) & 0xff;
		GameState.tileCount = gameData[2287];
		// The mirrored flag is taken from byte 2297, the same byte that isSoundOn reads.
		if(gameData[2297]==1) GameCanvas.setMirrored(true);
		else GameCanvas.setMirrored(false);
		if(gameData[2296]==1) GameCanvas.fastMode = true;
		else GameCanvas.fastMode = false;
		for(int z = 0; z < 6; z++){
			for(int y = 0; y < 11; y++){
				for(int x = 0; x < 15; x++){
					GameState.board[x][y][z] = gameData[i++];
				}
			}
		}
		i = 997;
		for(int x = 0; x < 640; x++){
			GameState.currentState[x] = (short) ((gameData[i] & 0xff) << 8);
			GameState.currentState[x] |= gameData[i + 1] & 0xff;
			i+=2;
		}
	}

	public static int getSlot(){
		return currentSlot;
	}
	public static void saveNameRecord(byte[] name) {
		// This must follow loadNames. The name must be at most 16 bytes long.
		if (currentSlot == -1) {
			return;
		}
		System.arraycopy(name, 0, nameSlots[currentSlot], 0, name.length);
		switch (currentSlot) {
			case 0: writeRecord("name0", nameSlots[0], 16); break;
			case 1: writeRecord("name1", nameSlots[1], 16); break;
			case 2: writeRecord("name2", nameSlots[2], 16); break;
		}
	}
	public static void saveGameData() {
		// Slot -1 and any other unselected value write nothing.
		switch (currentSlot) {
			case -1:
				break;
			case 0:
				writeRecord("game0", gameData, 2298); break;
			case 1:
				writeRecord("game1", gameData, 2298); break;
			case 2:
				writeRecord("game2",gameData, 2298); break;
		}
	}
}
