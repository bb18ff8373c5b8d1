package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

/**
 * Stand-in for the handset's sound API, which no registry serves: only the members SoundPlayer
 * calls. WAV bytes are played through javax.sound.sampled; where the machine has no audio line
 * the sound stays silent.
 */
public class Sound
{
    private Clip clip;

    public Sound(byte[] data, int type)
    {
        try
        {
            clip = AudioSystem.getClip();
            clip.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(data)));
        }
        catch (Exception e)
        {
            clip = null;
        }
    }

    /** Gain from 0 (silent) to 255 (full). */
    public void setGain(int gain)
    {
        if (clip != null && clip.isControlSupported(FloatControl.Type.MASTER_GAIN))
        {
            FloatControl control = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
            float db = gain <= 0 ? control.getMinimum() : (float) (20 * Math.log(gain / 255.0) / Math.log(10));
            control.setValue(Math.max(control.getMinimum(), Math.min(control.getMaximum(), db)));
        }
    }

    /** Plays the sound the given number of times; 0 loops until stop. */
    public void play(int loop)
    {
        if (clip != null)
        {
            clip.stop();
            clip.setFramePosition(0);
            clip.loop(loop == 0 ? Clip.LOOP_CONTINUOUSLY : loop - 1);
        }
    }

    public void stop()
    {
        if (clip != null)
        {
            clip.stop();
        }
    }

    public void release()
    {
        if (clip != null)
        {
            clip.close();
            clip = null;
        }
    }
}
