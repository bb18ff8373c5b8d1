/*
 * Holds a table of sound clips as raw bytes and plays one at a time through the Nokia Sound API.
 * loadClip fills a slot from a .ton resource, or from .wav if that fails, and records its format
 * code. playOnce stops any current sound and builds a new Sound only when the index differs from
 * loadedIndex. Disabling stops and releases the player. Every public method is synchronized on the
 * instance.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class SoundPlayer
{
	Sound player = null;
    private byte[][] clips;
    private byte[] clipTypes;
    private int clipCount;
    /**
     * Index of the clip now wrapped in player, or -1 when there is none.
     */
    private int loadedIndex;
    public boolean enabled;
    public boolean playing = false;

    public SoundPlayer() {
        enabled = true;
        loadedIndex = -1;
        clipTypes = null;
        clips = null;
        clipCount = 0;
    }

    public final synchronized void resizeClips(int count)
    {
        byte oldClips[][] = clips;
        byte oldTypes[] = clipTypes;
        // Clips and types below the new count are kept; new slots start empty with type 0.
        clips = new byte[count][];
        clipTypes = new byte[count];
        if(oldClips != null) {
            for(int j = 0; j < clipCount && j < count; j++){
                clips[j] = oldClips[j];
                clipTypes[j] = oldTypes[j];
            }
        }
        // When the table shrinks this loop does not run, because clipCount is already at least
        // count.
        for(int k = clipCount; k < count; k++){
            clips[k] = null;
            clipTypes[k] = 0;
        }
        clipCount = count;
    }

    public final synchronized void setEnabled(boolean enab) {
        if(!enab) {
            // This runs before enabled is cleared, because stopClip returns early when disabled.
            stopAndRelease();
        }
        enabled = enab;
    }

    private synchronized void stopAndRelease(){
        stopClip();
        loadedIndex = -1;
        playing = false;
		if (player != null) {
			player.release();
			player = null;
		}
    }
    
    public final synchronized boolean loadClip(int idx, String clipName){
        if(idx >= clipCount) {
            return false;
        }

        clips[idx] = null;
        byte data[];
        if((data = readResource(clipName + ".ton")) != null)
        {
            clips[idx] = data;
            // The values 1 and 5 become the format argument of the Sound constructor.
            clipTypes[idx] = 1;
            return true;
        }
        clips[idx] = null;
        if((data = readResource(clipName + ".wav")) != null)
        {
            clips[idx] = data;
            clipTypes[idx] = 5;
            return true;
        } else
        {
            return false;
        }
    }

    private synchronized void prepareClip(int idx)
    {
        // Asking again for the already loaded clip reuses the existing player without rebuilding
        // it.
        if(enabled && clips[idx] != null && loadedIndex != idx)
        {
            stopAndRelease();
			player = new Sound(clips[idx], clipTypes[idx]);
			player.setGain(255);
            loadedIndex = idx;
        }
    }

    private synchronized void playClip(int idx, boolean be_loop)
    {
        try {
            if(!enabled)
                return;
            if(clips[idx] == null)
                return;
            stopClip();
            prepareClip(idx);
   			if (player != null) {
				// A play count of 0 repeats with no end, and 1 plays the clip once.
				if (be_loop == true) player.play(0);
				else player.play(1);
                playing = true;
			}
		}
        catch(NullPointerException e)
        {
            return;
        }
    }

    public final synchronized void playOnce(int idx)
    {
        playClip(idx, false);
    }

    public final synchronized void stopClip()
    {
        try
        {
            if(!enabled)
                return;
            if(playing){
				if (player != null) {
					player.stop();
				}
                playing = false;
            }
        }
        catch(NullPointerException e)
        {
            return;
        }
    }

	/**
	 * A missing resource makes the stream null. The resulting NullPointerException is caught and
	 * null is returned, which lets loadClip fall back to .wav.
	 */
	private byte[] readResource(String filename) {
		byte data[] = null;
		InputStream input = null;
		try {
			input = getClass().getResourceAsStream(
					filename);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// Reads one byte at a time until read() returns -1.
			for (int i = input.read(); i >= 0; i = input.read()) {
				output.write(i);
			}

			data = output.toByteArray();
		} catch (Exception e) {

		}
		try {
			input.close();
		} catch (Exception e) {

		}
		return data;
	}
}
