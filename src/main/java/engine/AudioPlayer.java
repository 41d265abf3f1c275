package engine;

import java.io.BufferedInputStream;
import java.util.HashMap;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

/**
 *
 *When using the methods that play SFX, please note that SFX cannot overlap each other.
 */


public class AudioPlayer 
{
	public static final int SFXBANK = 0;
	public static final int MUSBANK = 1;
	
	private static HashMap<String, Clip> sfx;
	private static HashMap<String, Clip> music;
	private static Clip currentTrack;
	private static Clip sfxClip;
	
	private static boolean mute = false;

	private static int gap;
	/**
	 * Must run before any other method, because every lookup goes through these maps.
	 */
	public static void init()
	{
		sfx = new HashMap<String, Clip>();
		music = new HashMap<String, Clip>();
		gap = 0;
	}
	public static void loadAudio(String path, String name, int bank)
	{
		try 
		{
			
			AudioInputStream AIS;
			// Paths should start with "/" to resolve from the classpath root.
			AIS = AudioSystem.getAudioInputStream(new BufferedInputStream(AudioPlayer.class.getResourceAsStream(path)));
			AudioFormat baseFormat = AIS.getFormat();
			// Converts to 16-bit little-endian PCM at the source rate; the frame size is 2 bytes
			// per channel, so stereo gives 4-byte frames.
			AudioFormat decodeFormat = new AudioFormat(
					AudioFormat.Encoding.PCM_SIGNED,
					baseFormat.getSampleRate(),
					16, 
					baseFormat.getChannels(),
					baseFormat.getChannels() * 2,
					baseFormat.getSampleRate(),
					false
					);
			AudioInputStream DAIS = AudioSystem.getAudioInputStream(decodeFormat, AIS);
			Clip tempClip = AudioSystem.getClip();
			tempClip.open(DAIS);
			AIS.close();
			// An unknown bank still opens the clip but stores it nowhere.
			switch(bank)
			{
			case SFXBANK: sfx.put(name, tempClip); break;
			case MUSBANK: music.put(name, tempClip); break;
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
	}
	
	public static void playMusic (String name)
	{
		playMusic(name, gap);
	}

	public static boolean running ()
	{
		if(currentTrack == null)
		{
			return  false;
		} else
		{
			return currentTrack.isRunning();
		}
	}
	public static void playMusic (String name, int frame)
	{
		if (music.get(name) == null) return;
		// Asking for the track already current does nothing, so it is not restarted from the
		// frame.
		if (music.get(name).equals(currentTrack))return;
		// Stopping comes before the mute check, so a muted call still silences the old track.
		stop();
		if(mute) return;
		currentTrack = music.get(name);
		if (currentTrack == null) return;
		currentTrack.setFramePosition(frame);
		// Repeats start() until the clip reports running.
		while (!currentTrack.isRunning())
		{
			currentTrack.start();
		}
	}
	
	/**
	 * <p align="left">Please don't overlap sounds with the same name, it causes no end of problems.</p>
	 * <p align="left">Also, SFX cannot overlap each other, so if the current sound is running, it will be stopped and the new sound will be started.</p>
	 * 
	 * @param name The sound effect's name 
	 */
	public static void playSFX (String name )
	{
		if(mute)
		{
			return;
		}
		// The clip is rewound to frame 0, so replaying the same name restarts it from the
		// beginning.
		sfxClip = sfx.get(name);
		if (sfxClip == null)
		{
			return;
		}
		if (sfxClip.isRunning())
		{
			sfxClip.stop();
		}
		sfxClip.setFramePosition(0);
		while (!sfxClip.isRunning())
		{
			sfxClip.start();
		}
	}
	
	/**
	 * Immediately stops <strong>all</strong> music and sfx currently playing along with any loops.
	 */
	public static void stop ()
	{	
		// The frame position is kept, which is what resume() continues from.
		if (currentTrack != null && currentTrack.isRunning())
		{
			currentTrack.stop();
		}
		
		if (sfxClip != null && sfxClip.isRunning())
		{
			sfxClip.stop();
		}
	}
	
	/**
	 * Resumes music from position saved by stop().
	 */
	public static void resume ()
	{
		if(mute)
			return;
		if (currentTrack == null) return;
		if (!currentTrack.isRunning())
		{
			currentTrack.start();
		}
	}
	public static void loop (String name)
	{
		// The loop end is the last frame, frameLength - 1; start and end must lie inside the clip
		// or setLoopPoints rejects them.
		if (music.get(name) == null) return;
		loop(name, gap, gap, music.get(name).getFrameLength() - 1);
	}
	public static void loop (String name, int start)
	{
		if (music.get(name) == null) return;
		loop(name, gap, start, music.get(name).getFrameLength() - 1);
		System.out.println(music.get(name).getFrameLength());
	}
	public static void loop (String name, int start, int end)
	{
		loop(name, gap, start, end);
	}
	/**
	 * 
	 * @param name The name of the track.
	 * @param frame The frame from which to start
	 * @param start The point in the track that it will loop to
	 * @param end The loop end point; the shorter overloads use the track's last frame.
	 */
	public static void loop (String name, int frame, int start, int end)
	{
		if (music.get(name) == null) return;
		if (music.get(name).equals(currentTrack))return;
		stop();
		if(mute) return;
		currentTrack = music.get(name);
		if (currentTrack == null) return;
		currentTrack.setLoopPoints(start, end);
		currentTrack.setFramePosition(frame);
		currentTrack.loop(Clip.LOOP_CONTINUOUSLY);
	}
	public static void setPosition(int frame)
	{
		currentTrack.setFramePosition(frame);
	}
	public static void close()
	{
		stop();
		if (currentTrack == null) return;
		currentTrack.close();
	}
	public static void closeTrack(String name)
	{
		if(music.get(name)==null)return;
		if(music.get(name).isRunning())
			music.get(name).stop();
		music.get(name).close();
		// The name stays mapped to null, so later play and loop calls with it return early.
		music.put(name, null);
	}
	public static void closeSFX(String name)
	{
		if(sfx.get(name)==null)return;
		if(sfx.get(name).isRunning())
			sfx.get(name).stop();
		sfx.get(name).close();
		sfx.put(name, null);
	}
	public static void mute()
	{
		mute = true;
	}
	public static void unmute()
	{
		mute = false;
	}
}
