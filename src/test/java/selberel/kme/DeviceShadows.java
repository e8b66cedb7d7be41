package selberel.kme;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Debug;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

/** The device's sound and heap figures, which Robolectric neither records nor lets a test set. */
public class DeviceShadows
{
	/** A media player that, like the device's, fails to prepare a file that is not an Ogg stream and to start one it hasn't prepared. */
	@Implements(MediaPlayer.class)
	public static class Player extends ShadowMediaPlayer
	{
		private final ByteBuffer head = ByteBuffer.allocate(4);

		@Implementation
		protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException
		{
			new FileInputStream(fd).getChannel().read(head, offset);
			super.setDataSource(fd, offset, length);
		}

		@Implementation
		protected void prepare()
		{
			if (!"OggS".equals(new String(head.array(), StandardCharsets.US_ASCII)))
				Player.<RuntimeException>raise(new IOException("not an Ogg stream"));
			super.prepare();
		}

		@Implementation
		protected void start()
		{
			if (getState() == State.INITIALIZED)
				throw new IllegalStateException("start() before prepare()");
			super.start();
		}

		/** Throws a checked exception from a method whose shadowed signature declares none. */
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> void raise(Throwable e) throws T
		{
			throw (T) e;
		}
	}

	/** A sound pool that records each call that the sound code makes on it. */
	@Implements(SoundPool.class)
	public static class Pool extends ShadowSoundPool
	{
		public final List<String> calls = new ArrayList<String>();
		private int loaded;

		@Implementation
		protected int _load(FileDescriptor fd, long offset, long length, int priority)
		{
			return ++loaded;
		}

		@Implementation
		protected int _play(int id, float left, float right, int priority, int loop, float rate, int player)
		{
			calls.add("play " + id + " " + left + " " + loop);
			return 100 + id;
		}

		@Implementation
		protected void _setVolume(int stream, float left, float right)
		{
			calls.add("volume " + stream + " " + left);
		}

		@Implementation
		protected boolean unload(int id)
		{
			calls.add("unload " + id);
			return true;
		}

		@Implementation
		protected void pause(int stream)
		{
			calls.add("pause " + stream);
		}

		@Implementation
		protected void resume(int stream)
		{
			calls.add("resume " + stream);
		}

		@Implementation
		protected void stop(int stream)
		{
			calls.add("stop " + stream);
		}

		@Implementation
		protected void autoPause()
		{
			calls.add("autoPause");
		}

		@Implementation
		protected void autoResume()
		{
			calls.add("autoResume");
		}
	}

	/** Native heap figures that a test sets. */
	@Implements(Debug.class)
	public static class Heap
	{
		public static long size, free, allocated;

		@Resetter
		public static void reset()
		{
			size = free = allocated = 0;
		}

		@Implementation
		protected static long getNativeHeapSize()
		{
			return size;
		}

		@Implementation
		protected static long getNativeHeapFreeSize()
		{
			return free;
		}

		@Implementation
		protected static long getNativeHeapAllocatedSize()
		{
			return allocated;
		}
	}
}
