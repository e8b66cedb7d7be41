/*
 * Gives native code access to packaged assets, private save files and sounds. OnViewLoad passes
 * the AssetManager to native code and creates the SoundManager pool. The static LoadSound and
 * LoadEngine then open sounds/<name>.wav and report the SoundManager id through a native callback.
 * OpenFile and OpenSaveFile read into one shared buffer and pass it, with the byte count, to
 * FileloadCallback. SaveFile copies the data and queues the write on saveHandler. The static
 * methods depend on assetManager from OnViewLoad and on the buffer allocated by the constructor.
 */
package selberel.kme;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class Assets
{
	public static Assets instanceOf;
	
	// Static Variables
	private static AssetManager assetManager;
	
	// Member variables.
	private float loadPercentage = 0.0f;
	
	// LOAD PERCENTAGE
	private final float loadPercentageTexture = 0.33f;
	private final float loadPercentageMeshes = 0.33f;
	private final float loadPercentageSounds = 0.33f;
	
	/**
	 * Reads 0 while OnViewLoad runs and 1 after it, with no value in between.
	 */
	public float getLoadPercentage() { return loadPercentage; }
	
	// SOUNDS
	private String[] soundFiles; 
	private int[] sounds;
	
	private int[] NativeToID;
	
	
	public int getSound(int i) { return sounds[i]; }
	public int getSoundNative(int i) { return sounds[NativeToID[i]]; }
	/**
	 * Keys are full listed names including the extension, such as a.wav. For an unknown name the
	 * map returns null, and unboxing it throws a NullPointerException.
	 */
	public int getSoundByName(String name) { return sounds[SoundNameToID.get(name)]; }
	public int getSoundID(String name) { return SoundNameToID.get(name); }
	private Map<String, Integer> SoundNameToID = new HashMap<String, Integer>();

	Assets()
	{
		// 1 MiB, shared by every read; one read call takes at most this many bytes and may return
		// fewer.
		fileLoadBuffer = new byte[1048576];
		instanceOf = this;
	}
	
	public synchronized void OnViewLoad(Context mContext)
	{
		loadPercentage = 0.0f;
    	assetManager = mContext.getAssets();
    	
		Log.i("Startup", "Before SetAssetManager");
    	SetAssetManager(assetManager);
		Log.i("Startup", "After SetAssetManager");
		
		SoundManager.instanceOf.CreatePool(mContext);
		
		
		loadPercentage = 1.0f;
	}
	
	public static void LoadEngine(String path)
	{
        try 
        {
        	if(SoundManager.instanceOf != null)
        	{
        		// For path "loop" this opens sounds/loop.wav; on IOException the error is logged
        		// and no callback is made.
        		int ID = SoundManager.instanceOf.LoadEngine(assetManager.openFd("sounds/" + path + ".wav"));
        		EngineloadCallback(path, ID);
        	}
        	else
        		Log.e("Assets", "No Sound Manager");
        }
        catch(IOException excp)
        {
            Log.e("Assets", String.format("Error loading engine: %s", path));
            Log.e("Assets", excp.toString());
        }
	}
	public static void UnloadEngine(int SoundID)
	{
	    if(SoundManager.instanceOf != null)
	    	SoundManager.instanceOf.UnloadEngine(SoundID);
	    else
    		Log.e("Assets", "No Sound Manager");
	}
	
	public static void LoadSound(String path)
	{
        try 
        {
        	if(SoundManager.instanceOf != null)
        	{
        		int i = SoundManager.instanceOf.LoadSound(assetManager.openFd("sounds/" + path + ".wav"));

        		SoundloadCallback(path, i);
        	}
        	else
        		Log.e("Assets", "No Sound Manager");
        }
        catch(IOException excp)
        {
            Log.e("Assets", String.format("Error loading sound: %s", path));
            Log.e("Assets", excp.toString());
        }
	}
	public static void UnloadSound(int SoundID)
	{
	    if(SoundManager.instanceOf != null)
	    	SoundManager.instanceOf.UnloadSound(SoundID);
	    else
    		Log.e("Assets", "No Sound Manager");
	}
	
	/**
	 * Loads each .wav under sounds and keeps its list index as its id; other entries leave a 0 in
	 * sounds. Progress rises by 0.33 divided by the entry count for each sound, so three .wav
	 * files add 0.11 each. With no entries, sounds is left as it was.
	 */
	private void LoadSounds(Context mContext) throws IOException
	{
		SoundNameToID.clear();
		SoundManager.instanceOf.CreatePool(mContext);
		
		soundFiles = assetManager.list("sounds");
		NativeToID = new int[soundFiles.length];
		if(soundFiles.length != 0)
		{
			sounds = new int[soundFiles.length];
			
			float loadInc = loadPercentageSounds / soundFiles.length;
			
			for(int i = 0; i < soundFiles.length; ++i)
			{
				if(soundFiles[i].endsWith(".wav"))
				{
					loadPercentage += loadInc;
					
					sounds[i] = SoundManager.instanceOf.LoadSound(assetManager.openFd("sounds/" + soundFiles[i]));
					SoundNameToID.put(soundFiles[i], i);
				}
			}
		}
	}

	static byte [] fileLoadBuffer;
    
    /**
     * OpenFile and OpenSaveFile are static synchronized on the same class lock, so their reads
     * into fileLoadBuffer never overlap, and the callback also runs under that lock.
     */
    public static synchronized void OpenFile(String filename) throws IOException
    {
        InputStream is = null;
        int amountRead = 0;
        try
        {
            is = assetManager.open(filename);
            amountRead = is.read(fileLoadBuffer);
        }
        catch(IOException exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            if(is != null)
            {
                is.close();
            }
        }
        
        // Called even when opening failed, with length 0. For an empty asset it is called with -1,
        // since read returns -1 at end of stream.
        FileloadCallback(fileLoadBuffer, amountRead);
    }

    public static synchronized void OpenSaveFile(String filename) throws IOException
	{
		FileInputStream is = null;
    	try {
			is = MobileEngine.instanceOf.getApplicationContext().openFileInput(filename);
    	}
    	catch (FileNotFoundException e)
    	{
    		// A missing save file ends the call with no callback, so native code gets nothing
    		// rather than an empty buffer.
    		return;
    	}
    	
        int amountRead;
        try {
        	amountRead = is.read(fileLoadBuffer);
        }
        finally {
        	is.close();
        }
        
        if(amountRead > 0)
        	FileloadCallback(fileLoadBuffer, amountRead);
	}

	/**
	 * A length larger than dataBuffer makes the copy throw ArrayIndexOutOfBoundsException before
	 * anything is queued.
	 */
	public static synchronized void SaveFile(String filename, byte [] dataBuffer, int length) throws IOException
	{
		
		Message m = Message.obtain();
		m.what = 2;
		
		// The copy lets the caller reuse dataBuffer, since the write happens later on the
		// handler's thread. The message carries its own name and copy, so each save writes its own.
		byte [] fileBuffer = new byte[length];
		
		for(int i = 0; i < length; ++i)
		{
			fileBuffer[i] = dataBuffer[i];
		}
		Bundle b = new Bundle();
		b.putString("filename", filename);
		b.putByteArray("buffer", fileBuffer);
		m.setData(b);

		saveHandler.sendMessage(m);
	}
	
	/**
	 * Only code 2 does work: it opens the named private file, which MODE_PRIVATE truncates, and
	 * writes the whole buffer.
	 */
	public static Handler saveHandler = new Handler() {

		  public void handleMessage(Message msg) 
		  {
              switch(msg.what)
              {
					case 0:
						break;

					case 1:
						break;
					case 2:
					{
						FileOutputStream os = null;
				    	try {
							// If the file can't be opened, the error is printed and that save is
							// dropped.
							os = MobileEngine.instanceOf.getApplicationContext().openFileOutput(msg.getData().getString("filename"), Context.MODE_PRIVATE);
						} catch (FileNotFoundException e1) {
							e1.printStackTrace();
							break;
						}
				    	
				    	try {
				    		os.write(msg.getData().getByteArray("buffer"));
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								os.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						break;
					}
              }
		  }
	};
	
    private void printBuffer(String filename, byte[] buffer, int length)
    {
    	char [] temp2 = new char[length];
    	for(int i = 0; i < length; ++i)
    	{
    		// A cast byte is sign-extended, so 0x80 becomes the char 0xFF80.
    		temp2[i] = (char)buffer[i];
    	}
    	
		@SuppressWarnings("unused")
		String tempStr = String.copyValueOf(temp2, 0, length);
    }

    public static native void SetAssetManager(AssetManager manager);
    public static native void FileloadCallback(byte[] buffer, int length);
    public static native void SoundloadCallback(String path, int ID);
    public static native void EngineloadCallback(String path, int ID);
    
    public static native void SoundUnloadCallback();
}
