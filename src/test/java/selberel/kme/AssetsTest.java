/*
 * Drives the static load, unload, open and save calls of Assets, then checks the native callbacks
 * logged under KME and the calls recorded by the shadow sound pools. Missing sounds are expected
 * to log errors without calling back, and saves are expected to read back byte for byte.
 */
package selberel.kme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

public class AssetsTest extends EngineTestBase
{
	private static List<String> calls(android.media.SoundPool pool)
	{
		// Reads the call list kept by the Pool shadow behind this pool.
		return ((DeviceShadows.Pool) Shadow.extract(pool)).calls;
	}

	@Test
	public void loadsAndUnloadsSoundsAndEngines()
	{
		// The shadow pool numbers loads from 1, so both callbacks carry id 1, and that id is then
		// unloaded.
		Assets.LoadSound("shot");
		Assets.LoadEngine("engine");
		assertTrue(kme().contains("Assets.SoundloadCallback(shot, 1)"));
		assertTrue(kme().contains("Assets.EngineloadCallback(engine, 1)"));
		Assets.UnloadSound(1);
		Assets.UnloadEngine(1);
		assertTrue(calls(SoundManager.instanceOf.sounds).contains("unload 1"));
		assertTrue(calls(SoundManager.instanceOf.enginePool).contains("unload 1"));
	}

	@Test
	public void aMissingSoundLogsAnErrorAndCallsBackNothing()
	{
		Assets.LoadSound("missing");
		Assets.LoadEngine("missing");
		// Expects the sound error as the first Assets entry and the engine error as the third.
		assertEquals("Error loading sound: missing", ShadowLog.getLogsForTag("Assets").get(0).msg);
		assertEquals("Error loading engine: missing", ShadowLog.getLogsForTag("Assets").get(2).msg);
		assertFalse(String.join("\n", kme()).contains("loadCallback"));
	}

	@Test
	public void opensAssetsAndSaves() throws Exception
	{
		Assets.OpenFile("level.txt");
		// The 12 is the length of "hello engine".
		assertTrue(kme().contains("Assets.FileloadCallback(12, hello engine)"));
		byte[] save = "level 3".getBytes(StandardCharsets.US_ASCII);
		Assets.SaveFile("slot1", save, save.length);
		// Changing the array after the first save checks that slot1 still reads back "level 3".
		// The second save writes only 5 bytes, which gives "Level".
		save[0] = 'L';
		Assets.SaveFile("slot2", save, 5);
		// A directory named "taken" occupies the save path. The test only requires that this save
		// does not break the others.
		new File(engine.getFilesDir(), "taken").mkdirs();
		Assets.SaveFile("taken", save, save.length);
		idle();
		Assets.OpenSaveFile("slot1");
		assertTrue(kme().contains("Assets.FileloadCallback(7, level 3)"));
		Assets.OpenSaveFile("slot2");
		assertTrue(kme().contains("Assets.FileloadCallback(5, Level)"));
		int before = kme().size();
		Assets.OpenSaveFile("slot3");
		// An unsaved slot is expected to produce no native callback at all.
		assertEquals(before, kme().size());
	}
}
