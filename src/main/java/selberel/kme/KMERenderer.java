package selberel.kme;

import android.opengl.GLSurfaceView;
import android.os.Message;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView callbacks run on the render thread. Surface setup and resize are held back until
 * MobileEngine reports that it is initialized.
 */
class KMERenderer implements GLSurfaceView.Renderer 
{
	MobileEngine m_MobileEngine;
    /**
     * Whether doSurfaceCreated() is deferred until the engine is initialized.
     */
    private boolean mPendingDoSurfaceCreated = false;
    /**
     * Whether or not mScreenWidth and mScreenHeight are valid, if not then
     * a call to nativeResize() will be pending.
     */
    private boolean mPendingNativeResize = false;    
    
    /**
     * The values passed to the last call to onSurfaceChanged. These values
     * are used when a nativeResize is pending.
     */
    private int mScreenWidth = 1280;
    private int mScreenHeight = 736;
	
	SoundManager mSoundMan;
	GameInterface mGameMan;
	KMERendererSurfaceView mSurface;
	
	boolean isRecreate = false;
	Assets mAssets;
	
	KMERenderer(MobileEngine mobEngine, KMERendererSurfaceView surface, Assets assets, GameInterface gameMan, SoundManager sndMan)
	{
		m_MobileEngine = mobEngine;
		
		mSurface = surface;		
		mAssets = assets;
		mGameMan = gameMan;
		mSoundMan = sndMan;
		
	}
	
    public synchronized void onResume() {        
        Log.i("KMERenderer", "onResume");
    }

    public synchronized void onPause() {
        Log.i("KMERenderer", "onPause");
        Log.i("Camera", "Clearing delete texture list.");

    	
    }    
	
	@Override
	public synchronized void onSurfaceCreated(GL10 gl, EGLConfig config) 
	{
		Log.i("KMERenderer", "onSurfaceCreated");
		// The flag is picked up by the first onDrawFrame that runs after the engine is
		// initialized.
		if(!MobileEngine.instanceOf.IsInitialized()) // Defer until the engine is initialized
		{
			
			mPendingDoSurfaceCreated = true;
		}
		else
		{
			doSurfaceCreated();
		}		
		
	}
	
	private synchronized void doSurfaceCreated() 
	{
		
		nativeInitGraphics();	
		
		// The first surface initializes the game and starts the Java update loop. Any later
		// surface only reloads graphic assets.
		if(!isRecreate)
		{
			Log.i("KMERenderer", "onSurfaceCreated - first time");
			//We're now ready to play the game
			mGameMan.Initialize();			
			Message msg = Message.obtain();
			MobileEngine.JavaUpdateHandler.sendMessage(msg);
			
		}
		else 
		{
			mGameMan.ReloadGraphicAssets();
		}
	
		
		isRecreate = true;
		
		
	}

	
	@Override
	public synchronized void onSurfaceChanged(GL10 gl, int w, int h)
	{
        Log.i("KMERenderer", "onSurfaceChanged: " + Integer.toString(w) + ", " + Integer.toString(h));
        mScreenWidth = w;
        mScreenHeight = h;
        // Resize now if the engine is ready and the surface set up, otherwise on the next drawn frame
        if (MobileEngine.instanceOf.IsInitialized() && !mPendingDoSurfaceCreated)
            nativeResize(w, h);
        else
        	mPendingNativeResize = true;
    }
	
	@Override
	public synchronized void onDrawFrame(GL10 gl) {
        // Nothing to draw until the engine is initialized.
        if (!MobileEngine.instanceOf.IsInitialized())
            return;
        // Run the surface setup and resize that were deferred before initialization.
        if (mPendingDoSurfaceCreated) {
            // Must run before the pending resize, so that nativeResize acts on an initialized
            // graphics state.
            doSurfaceCreated();
            mPendingDoSurfaceCreated = false;
        }
        // Uses the size stored by the last onSurfaceChanged.
        if (mPendingNativeResize) {
            nativeResize(mScreenWidth, mScreenHeight);
            mPendingNativeResize = false;
        }
        // The engine can be ready before the game is, so frames stay empty until then.
        if(mGameMan.IsInitialized())
        	nativeRender();
    }
	
    // OpenGL ES functions below. Must be called from the rendering thread.
    private static native void nativeInitGraphics();
    private static native boolean nativeRender();
    private static native void nativeResize(int w, int h);
    private static native void nativeSetCameraTransform(float[] transformArray);
    private static native void nativeSetCameraFov(double fov, double aspect);
    private static native void nativeSetCameraWidthHeight(int width, int height);

}
