/*
 * Plays sound effects, two looping music tracks and a looping engine sound for the native game
 * layer, turning each public static request into a numbered message on soundHandler so MediaPlayer
 * and SoundPool calls run on that handler's thread. CreatePool must run before playback: it stores
 * the Context used for asset lookup, builds both SoundPools and sets the init flag that Pause,
 * Resume and Close check. The constructor publishes instanceOf, which every handler case
 * dereferences, and starts a 100 ms polling loop into native code. Pause saves which music tracks
 * were enabled so that Resume can restore them.
 */
package selberel.kme;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

public class SoundManager
{
	/**
	 * Stream limit of the effects pool; the engine pool is built with its own limit of 2.
	 */
	static final int MAX_SOUNDS_PLAYING = 20;
	
	public MediaPlayer musicMP, secondaryMP;
	public SoundPool sounds, enginePool;
	public int currentEngineID;
	/**
	 * Handler cases dereference this without a null check, so no sound message may be handled
	 * before a SoundManager has been constructed.
	 */
	public static SoundManager instanceOf = null;
	
	SoundManager()
	{
		// Assigned before the polling message is posted because the polling handler calls
		// nativeSoundJavaUpdate on instanceOf.
		instanceOf = this;
		soundsQueue = new byte[80];
		Message m = Message.obtain();
        SoundJavaUpdateHandler.sendMessage(m);
	}

	private AudioManager man;

	private boolean m_bMusicMpEnabled = true;
	private boolean m_bSecondaryMPEnabled = true;
	
	/**
	 * Base volumes, where 1 is full. Effect and engine volumes are read only when a sound starts,
	 * so a change affects later plays; the two music volumes are also pushed to a running player
	 * by message 10 or 11.
	 */
	private static float m_fBaseEffectVolume = 1;
	private static float m_fBaseMusicVolume = 1;
	private static float m_fBaseEngineVolume = 1;
	private static float m_fBaseSecondaryMusicVolume = 1;
	
	/**
	 * Enabled states saved by Pause and restored by Resume.
	 */
	private boolean m_bPreviouslyMusicMpEnabled = true;
	private boolean m_bPreviouslySecondaryMPEnabled = true;
	/**
	 * Guards Pause so a second call cannot overwrite the saved flags with the false values the
	 * first call set.
	 */
	private boolean m_bPauseCalled = false;
	private boolean m_bEnginePaused = false;
	
	/*
	 * Secondary music
	 */
	private void InternalSecondaryPlayMusic( String filename )
	{
	    // Releases any current player first, so a new track replaces the old one and a fresh
	    // MediaPlayer is created below.
	    InternalSecondaryStopMusic();
		AssetFileDescriptor afd;
		try
		{
			// The name is given without folder or extension, e.g. "menu" opens sounds/menu.ogg
			// from the assets.
			afd = mContext.getAssets().openFd("sounds/" + filename + ".ogg");
		}
		catch( IOException e )
		{
			Log.e("Sound",String.format("Error loading %s sound", filename));
			return;
		}
		if(secondaryMP==null)
		{
			secondaryMP = new MediaPlayer();
		}
		try
		{
			// The start offset and length pick out the asset's bytes within the descriptor's file.
			secondaryMP.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		}
		catch( IOException e )
		{
			Log.e("Sound",String.format("Error setting %s sound", filename));
			return;
		}
		finally
		{
			try
			{
				afd.close();
			}
			catch( IOException e )
			{
			}
		}
		try
		{
			// On a prepare failure the player is released and nulled, so the next play call builds
			// a new one.
			secondaryMP.prepare();
		}
		catch( IOException e )
		{
			Log.e("Sound","Error preparing mediaplayer");
			secondaryMP.release();
			secondaryMP = null;
			return;
		}
		secondaryMP.setLooping( true );
		secondaryMP.setVolume( m_fBaseSecondaryMusicVolume, m_fBaseSecondaryMusicVolume );
		// When disabled the track stays prepared and looping but silent until the enable call
		// starts it.
		if( m_bSecondaryMPEnabled )
		{
			secondaryMP.start();
		}
	}
	/**
	 * Unlike the stop method, keeps the player object; reset returns it to the idle state so a new
	 * data source can be set.
	 */
	private void InternalSecondaryMusicReset()
	{
		if(secondaryMP!=null)
		{
			secondaryMP.stop();
			secondaryMP.reset();
		}
	}
	private void InternalSecondaryStopMusic()
	{
		if(secondaryMP!=null)
		{
			secondaryMP.stop();
			secondaryMP.reset();
			secondaryMP.release();
			secondaryMP = null;
		}
	}
	private void InternalSecondarySetMusicEnabled(boolean enabled)
    {
        // Stored even with no player, so a later play call honours it. The isPlaying checks make a
        // repeated call with the same value do nothing.
        m_bSecondaryMPEnabled = enabled;
        if(secondaryMP!=null)
        {
			if(secondaryMP.isPlaying()&&!enabled)
			{
				secondaryMP.pause();
			}
			else if(!secondaryMP.isPlaying()&&enabled)
			{
				secondaryMP.start();
			}
        }
    }
	/*
	 * Music
	 */
	private void InternalPlayMusic( String filename )
	{
	    // Same sequence as the secondary track, using musicMP, its own enabled flag and
	    // m_fBaseMusicVolume.
	    InternalStopMusic();
		AssetFileDescriptor afd;
		try
		{
			afd = mContext.getAssets().openFd("sounds/" + filename + ".ogg");
		}
		catch( IOException e )
		{
			Log.e("Sound",String.format("Error loading %s sound", filename) );
			return;
		}
		if(musicMP==null)
		{
			musicMP = new MediaPlayer();
		}
		try
		{
			musicMP.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		}
		catch( IOException e )
		{
			Log.e("Sound",String.format("Error setting %s sound", filename));
			return;
		}
		finally
		{
			try
			{
				afd.close();
			}
			catch( IOException e )
			{
			}
		}
		try
		{
			musicMP.prepare();
		}
		catch( IOException e )
		{
			Log.e("Sound","Error preparing mediaplayer");
			musicMP.release();
			musicMP = null;
			return;
		}
		musicMP.setLooping( true );
		musicMP.setVolume( m_fBaseMusicVolume, m_fBaseMusicVolume );
		if( m_bMusicMpEnabled )
		{
			musicMP.start();
		}
	}
	private void InternalMusicReset()
	{
		if(musicMP!=null)
		{
			musicMP.stop();
			musicMP.reset();
		}
	}
	private void InternalStopMusic()
	{
		if(musicMP!=null)
		{
			musicMP.stop();
			musicMP.reset();
			musicMP.release();
			musicMP = null;
		}
	}
	private void InternalSetMusicEnabled(boolean enabled)
    {
        m_bMusicMpEnabled = enabled;
        if(musicMP!=null)
        {
			if(musicMP.isPlaying()&&!enabled)
			{
				musicMP.pause();
			}
			else if(!musicMP.isPlaying()&&enabled)
			{
				musicMP.start();
			}
        }
    }

	/*
	 * Engine Sound
	 */
	private void InternalPlayEngineSound( int id )
	{
		if(enginePool!=null)
		{
			// Loop -1 repeats forever, priority 1, rate 1; the returned stream ID is what stop,
			// pause, resume and setVolume target.
			currentEngineID = enginePool.play(id, m_fBaseEngineVolume, m_fBaseEngineVolume, 1, -1, 1);
		}
	}
	private void InternalStopEngineSound()
	{
		enginePool.stop(currentEngineID);
	}
	private void InternalSetEngineEnabled(boolean enabled)
    {
		// The flag is true while the engine is disabled. Pause and Resume skip autoPause and
		// autoResume on the engine pool while it is true.
		m_bEnginePaused = !enabled;
		// While Pause is in effect only the flag changes; Resume then reads it, so an engine
		// disabled during a pause stays paused after Resume.
		if( enginePool != null && !m_bPauseCalled )
		{
			if(enabled)
			{
				// Reapplies the base volume so a SetEngineVolume change made since the sound
				// started takes effect.
				enginePool.setVolume(currentEngineID, m_fBaseEngineVolume, m_fBaseEngineVolume);
				enginePool.resume(currentEngineID);
			}
			else
			{
				enginePool.pause(currentEngineID);
			}
		}
    }
	public synchronized void Pause()
    {
	    // Before CreatePool there are no pools or context to act on. These calls run on the
	    // caller's thread, not through soundHandler.
	    if(!init)
	    {
	    	return;
	    }
        if( !m_bPauseCalled )
        {
            // Saved before the next two calls set both flags to false.
            m_bPreviouslyMusicMpEnabled = m_bMusicMpEnabled;
            m_bPreviouslySecondaryMPEnabled = m_bSecondaryMPEnabled;
            
            InternalSetMusicEnabled(false);
            InternalSecondarySetMusicEnabled(false);
            
            if( enginePool != null && !m_bEnginePaused )
            {
                enginePool.autoPause();
            }
            if( sounds != null )
            {
                sounds.autoPause();
            }
            m_bPauseCalled = true;
        }
    }
	public synchronized void Resume()
    {
	    if(!init)
	    {
	    	return;
	    }
        // No check that Pause ran first: Resume without Pause restores the initial true flags and
        // so starts any prepared music.
        m_bPauseCalled = false;
        InternalSetMusicEnabled(m_bPreviouslyMusicMpEnabled);
        InternalSecondarySetMusicEnabled(m_bPreviouslySecondaryMPEnabled);
        if( enginePool != null && !m_bEnginePaused )
        {
            enginePool.autoResume();
        }
        if( sounds != null )
        {
            sounds.autoResume();
        }
    }
	public void Close()
	{
	    // Done before the init check, so the 100 ms polling loop ends even if CreatePool never
	    // ran.
	    SoundJavaUpdateHandler.removeCallbacksAndMessages(null);
	    if(!init)
	    {
	    	return;
	    }
	    InternalStopMusic();
		InternalSecondaryStopMusic();	
		
		if(enginePool != null)
		{
			enginePool.release();
			enginePool=null;
		}
		if(sounds != null)
		{
			sounds.release();
			sounds=null;
		}
	}
	public int LoadSound( AssetFileDescriptor path )
	{
		// Returns the pool sound ID that PlaySound later expects; priority 1.
		return sounds.load(path, 1);
	}
	public void UnloadSound( int soundID )
	{
		sounds.unload(soundID);
	}
	public void CreatePool(Context c)
	{
		mContext = c;
		man=(AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
		// Both pools use the music stream with quality 0; the engine pool allows two streams.
		sounds = new SoundPool(MAX_SOUNDS_PLAYING, AudioManager.STREAM_MUSIC, 0);
		enginePool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		
		init = true;
	}
	
	/*
	 * Static wrapper methods
	 */
	private static boolean init = false;
	private Context mContext = null;
	
	public synchronized static void PlaySound( int id, int priority, int loopcount )
	{	 
	    // The effect volume is read when the message is handled, not when it is queued.
	    Message m = Message.obtain();
	    m.what = 0;
	    Bundle b = new Bundle();
	    b.putInt("id",id);
	    b.putInt("loop",loopcount);
	    b.putInt("priority",priority);
	    m.setData(b);
	    soundHandler.sendMessage(m);
	}

	public synchronized static void SetSoundVolume( float volume ) 
	{		
		// Set directly without a message; only effects started afterwards use it.
		m_fBaseEffectVolume = volume;
	}

	public synchronized static void PlayMusic( String filename )
	{
	    Message m = Message.obtain();
        m.what = 1;
        Bundle b = new Bundle();
        b.putString("filename",filename);
        m.setData(b);
        soundHandler.sendMessage(m);
	}

	public synchronized static void StopMusic()
	{
	    Message m = Message.obtain();
        m.what = 2;
        soundHandler.sendMessage(m);
	}

	public synchronized static void SetMusicEnabled(boolean enabled)
	{
	    Message m = Message.obtain();
        m.what = 3;
        Bundle b = new Bundle();
        b.putBoolean("enabled", enabled);
        m.setData(b);
        soundHandler.sendMessage(m);
	}
	public synchronized static void SetMusicVolume( float volume )
	{		
		// Sent as message 11 so the handler can also apply it to a running music player.
		Message m = Message.obtain();
		m.what = 11;
		Bundle b = new Bundle();
		b.putFloat("volume", volume);
		m.setData(b);
		soundHandler.sendMessage(m);
	}
	
	public synchronized static void PlaySecondaryMusic(String filename)
	{
	    Message m = Message.obtain();
        m.what = 7;
        Bundle b = new Bundle();
        b.putString("filename",filename);
        m.setData(b);
        soundHandler.sendMessage(m);
	}
	
	public synchronized static void StopSecondaryMusic()
	{
	    Message m = Message.obtain();
        m.what = 8;
        soundHandler.sendMessage(m);
	}
	
	public synchronized static void SetSecondaryMusicEnabled(boolean enabled)
	{
	    Message m = Message.obtain();
        m.what = 9;
        Bundle b = new Bundle();
        b.putBoolean("enabled", enabled);
        m.setData(b);
        soundHandler.sendMessage(m);
	}
	public synchronized static void SetSecondaryMusicVolume( float volume )
	{		
		Message m = Message.obtain();
		m.what = 10;
		Bundle b = new Bundle();
		b.putFloat("volume", volume);
		m.setData(b);
		soundHandler.sendMessage(m);
	}
	
	public synchronized static void PlayEngineSound( int id )
	{
	    Message m = Message.obtain();
        m.what = 4;
        // Engine ID travels in arg1 rather than a Bundle.
        m.arg1 = id;
        soundHandler.sendMessage(m);
	}

	public synchronized static void StopEngineSound() 
	{
	    Message m = Message.obtain();
        m.what = 5;
        soundHandler.sendMessage(m);
	}

	public synchronized static void SetEngineEnabled( boolean enabled ) 
	{
	    Message m = Message.obtain();
        m.what = 6;
        Bundle b = new Bundle();
        b.putBoolean("enabled", enabled);
        m.setData(b);
        soundHandler.sendMessage(m);
	}
	
	public synchronized static void SetEngineVolume( float volume ) 
	{		
		m_fBaseEngineVolume = volume;
	}
	
	public int LoadEngine(AssetFileDescriptor path) 
	{
		return enginePool.load(path, 1);
	}
	public void UnloadEngine(int soundID) 
	{
		enginePool.unload(soundID);
	}
	
	public native void GetSoundQueue( byte b[] );
	
	private byte [] soundsQueue;
	
	private native void loopingId(int id);
	
	private native void nativeSoundJavaUpdate();

	// Polls the native side every 100 ms
	public static Handler SoundJavaUpdateHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Each message calls into native code and then reposts itself 100 ms later; the
			// constructor's message starts the loop and Close's removeCallbacksAndMessages stops
			// it.
			SoundManager.instanceOf.nativeSoundJavaUpdate();
			Message m = Message.obtain();
			SoundJavaUpdateHandler.sendMessageDelayed(m, 100);
		}
	};

    public static Handler soundHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Codes: 0 effect, 1–3 music play, stop and enable, 4–6 engine play, stop and enable,
            // 7–9 secondary music play, stop and enable, 10 secondary volume, 11 music volume.
            switch(msg.what)
            {
            case 0:
                Bundle playsound = msg.getData();
                int sound = playsound.getInt("id");
                int loopcount = playsound.getInt("loop");

                // The same base volume is used for left and right; rate 1 plays at normal speed.
                SoundManager.instanceOf.sounds.play(sound, SoundManager.m_fBaseEffectVolume, SoundManager.m_fBaseEffectVolume, playsound.getInt("priority"), loopcount, 1);
                break;
            case 1:
                SoundManager.instanceOf.InternalPlayMusic(msg.getData().getString("filename"));
                break;
            case 2:
                SoundManager.instanceOf.InternalStopMusic();
                break;
            case 3:
                SoundManager.instanceOf.InternalSetMusicEnabled(msg.getData().getBoolean("enabled"));
                break;
            case 4:
                SoundManager.instanceOf.InternalPlayEngineSound(msg.arg1);
                break;
            case 5:
                SoundManager.instanceOf.InternalStopEngineSound();
                break;
            case 6:
                SoundManager.instanceOf.InternalSetEngineEnabled(msg.getData().getBoolean("enabled"));
                break;
            case 7:
                SoundManager.instanceOf.InternalSecondaryPlayMusic(msg.getData().getString("filename"));
                break;
            case 8:
                SoundManager.instanceOf.InternalSecondaryStopMusic();
                break;
            case 9:
                SoundManager.instanceOf.InternalSecondarySetMusicEnabled(msg.getData().getBoolean("enabled"));
                break;
            case 10:
                // Stored even when no player exists, so the next play call picks it up when it
                // sets the volume after prepare.
                m_fBaseSecondaryMusicVolume = msg.getData().getFloat("volume");
                if(SoundManager.instanceOf.secondaryMP!=null)
                {
                    SoundManager.instanceOf.secondaryMP.setVolume( m_fBaseSecondaryMusicVolume, m_fBaseSecondaryMusicVolume);
                }
                break;
            case 11:
                m_fBaseMusicVolume = msg.getData().getFloat("volume");
                if(SoundManager.instanceOf.musicMP!=null)
                {
                    SoundManager.instanceOf.musicMP.setVolume( m_fBaseMusicVolume, m_fBaseMusicVolume);
                }
                break;
            }
        }
    };

}
