/*
 * Wraps native game lifecycle calls with an initialized flag, so InitGame runs at most once per
 * instance and graphic assets reload only after it. Every method is synchronized on the instance,
 * which keeps calls from different threads from overlapping. PauseHandler forwards pause requests
 * to the instance in instanceOf: a nonzero arg1 pauses and zero resumes.
 */
package selberel.kme;

import android.os.Handler;
import android.os.Message;

public class GameInterface {
	
	private boolean initialized;
	
    static GameInterface instanceOf = null;
        
    public GameInterface()
    {
    	initialized = false;
    	
    	instanceOf = this;
    }    
    
    
    public static Handler PauseHandler = new Handler(){
	     @Override
	     public void handleMessage(Message msg) {
	    	 instanceOf.pause(msg.arg1 != 0);
	     }
    };     
    
    private synchronized native void InitGame();
    private synchronized native void nativePause(boolean pausing);
    private synchronized native void nativeDestroyGame();
    private synchronized native void nativeReloadGraphicAssets();
    public synchronized native void nativeBatteryAlert();   
    public synchronized native boolean nativeBack();
    
    
    private synchronized void pause(boolean paused)
    {
    	nativePause(paused);
    	
    }
    
    public synchronized boolean IsInitialized()
    {
    	return initialized;
    }
    
    public synchronized void Initialize()
    {
    	// The flag is set only after InitGame returns, so a second call does nothing.
    	if(!initialized)
    	{
    		InitGame();    		
    		initialized = true;
    	}    	
    }
    
    public synchronized void ReloadGraphicAssets()
    {
    	// Does nothing before Initialize, because there are no assets to reload yet.
    	if(initialized)
    	{
    		nativeReloadGraphicAssets();
    	}
    }
    
    public synchronized void DestroyGame()
    {
    	nativeDestroyGame();    	
    }    
    
}
