package selberel.kme;

import android.opengl.GLSurfaceView;

/**
 * The GL view of MobileEngine. It creates the managers that the rest of the code reaches through
 * their instanceOf, and the KMERenderer that draws with them.
 */
public class KMERendererSurfaceView extends GLSurfaceView
{
	private SoundManager mSoundMan;
	private Assets mAssets;
	private GameInterface mGameMan;
	private FacebookManager mFacebookMan;
	private Advertisement mAdvertisement;
	private KMERenderer mRenderer;

	public KMERendererSurfaceView(MobileEngine context)
	{
		super(context);

		mSoundMan = new SoundManager();
		mAssets = new Assets();
		mGameMan = new GameInterface();
		mFacebookMan = new FacebookManager();
		mAdvertisement = new Advertisement();

		mRenderer = new KMERenderer(context, this, mAssets, mGameMan, mSoundMan);
		setRenderer(mRenderer);
	}

	public void InitializeGame()
	{
		mAssets.OnViewLoad(getContext());
		mAdvertisement.OnViewLoad(getContext());
		mFacebookMan.OnViewLoad(getContext());
	}

	public GameInterface GetGameMan()
	{
		return mGameMan;
	}

	public SoundManager GetSoundMan()
	{
		return mSoundMan;
	}

	public FacebookManager GetFacebookMan()
	{
		return mFacebookMan;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		mRenderer.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mRenderer.onResume();
	}
}
