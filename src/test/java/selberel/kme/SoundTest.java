/*
 * Tests of SoundManager's static controls. Each call queues its work, so tests idle() before
 * asserting. Effect and engine pools are checked through the strings their DeviceShadows.Pool
 * shadow records, and music players through ShadowMediaPlayer's left volume.
 */
package selberel.kme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

public class SoundTest extends EngineTestBase
{
	private static List<String> calls(SoundPool pool)
	{
		return ((DeviceShadows.Pool) Shadow.extract(pool)).calls;
	}

	private static float volume(MediaPlayer player)
	{
		return ((ShadowMediaPlayer) Shadow.extract(player)).getLeftVolume();
	}

	@Test
	public void playsEffectsAtTheEffectVolume()
	{
		SoundManager.SetSoundVolume(0.5f);
		SoundManager.PlaySound(3, 1, 2);
		idle();
		// The recorded play call must carry the effect volume of 0.5 set just before.
		assertEquals("play 3 0.5 2", calls(SoundManager.instanceOf.sounds).get(0));
	}

	@Test
	public void playsMusicLoopingAndControlsIt()
	{
		SoundManager.SetMusicVolume(0.25f);
		SoundManager.PlayMusic("theme");
		idle();
		MediaPlayer music = SoundManager.instanceOf.musicMP;
		assertTrue(music.isPlaying() && music.isLooping());
		// A delta of 0 demands exact float equality with the set volume.
		assertEquals(0.25f, volume(music), 0);
		SoundManager.SetMusicVolume(0.75f);
		SoundManager.SetMusicEnabled(false);
		idle();
		// A volume change made while music is disabled still reaches the player.
		assertEquals(0.75f, volume(music), 0);
		assertFalse(music.isPlaying());
		SoundManager.SetMusicEnabled(true);
		idle();
		assertTrue(music.isPlaying());
		SoundManager.StopMusic();
		idle();
		assertNull(SoundManager.instanceOf.musicMP);
	}

	@Test
	public void playsSecondaryMusicLoopingAndControlsIt()
	{
		// Disabling before playing should leave the player prepared and looping but not started.
		SoundManager.SetSecondaryMusicEnabled(false);
		SoundManager.PlaySecondaryMusic("wind");
		idle();
		MediaPlayer wind = SoundManager.instanceOf.secondaryMP;
		assertTrue(wind.isLooping() && !wind.isPlaying());
		SoundManager.SetSecondaryMusicVolume(0.5f);
		SoundManager.SetSecondaryMusicEnabled(true);
		idle();
		assertEquals(0.5f, volume(wind), 0);
		assertTrue(wind.isPlaying());
		SoundManager.StopSecondaryMusic();
		idle();
		assertNull(SoundManager.instanceOf.secondaryMP);
	}

	@Test
	public void musicThatFailsToPrepareIsDropped()
	{
		// "broken" is expected to fail preparing. Both player fields must then be null, and a
		// later valid PlayMusic must still play.
		SoundManager.PlayMusic("broken");
		SoundManager.PlaySecondaryMusic("broken");
		idle();
		assertNull(SoundManager.instanceOf.musicMP);
		assertNull(SoundManager.instanceOf.secondaryMP);
		SoundManager.SetMusicEnabled(true);
		SoundManager.PlayMusic("theme");
		idle();
		assertTrue(SoundManager.instanceOf.musicMP.isPlaying());
	}

	@Test
	public void playsTheEngineOnItsOwnPool()
	{
		SoundManager.SetEngineVolume(0.5f);
		SoundManager.PlayEngineSound(7);
		SoundManager.SetEngineEnabled(false);
		idle();
		SoundManager.SetEngineVolume(0.25f);
		SoundManager.SetEngineEnabled(true);
		SoundManager.StopEngineSound();
		idle();
		// Disabling pauses the engine stream, a volume set while paused is applied to that stream,
		// and enabling resumes it before the stop.
		assertEquals(List.of("play 7 0.5 -1", "pause 107", "volume 107 0.25", "resume 107", "stop 107"),
				calls(SoundManager.instanceOf.enginePool));
	}

	@Test
	public void pauseStopsAllAndResumeBringsBackWhatWasEnabled()
	{
		SoundManager.PlayMusic("theme");
		SoundManager.PlaySecondaryMusic("wind");
		SoundManager.SetSecondaryMusicEnabled(false);
		SoundManager.PlayEngineSound(1);
		SoundManager.SetEngineEnabled(true);
		idle();
		SoundManager sound = SoundManager.instanceOf;
		sound.Pause();
		// A second Pause must not undo the first.
		sound.Pause();
		assertFalse(sound.musicMP.isPlaying());
		assertTrue(calls(sound.enginePool).contains("autoPause"));
		assertTrue(calls(sound.sounds).contains("autoPause"));
		sound.Resume();
		assertTrue(sound.musicMP.isPlaying());
		// Resume restarts only what was enabled, so the disabled secondary music stays stopped.
		assertFalse(sound.secondaryMP.isPlaying());
		assertTrue(calls(sound.enginePool).contains("autoResume"));
		// Close must release and null every player and pool.
		sound.Close();
		assertNull(sound.musicMP);
		assertNull(sound.secondaryMP);
		assertNull(sound.sounds);
		assertNull(sound.enginePool);
	}
}
