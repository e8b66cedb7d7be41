/*
 * Connects native game code to a Google Mobile Ads banner and interstitial. The static request,
 * show and ChangeBannerState methods post codes 0 to 3 to adHandler, so the ad calls run on the
 * thread of that handler's Looper. The listeners report results back through the native Event
 * methods. OnViewLoad and AssignView must run before any request, as they supply the Context,
 * request builder and parent view. While an interstitial is open, sound is paused and the banner
 * hidden, and both are restored when it closes.
 */
package selberel.kme;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class Advertisement
{
	/**
	 * Set by the constructor; every static handler and listener reaches the ads state through it.
	 */
	public static Advertisement instanceOf;

	/**
	 * Listener for the banner; the interstitial uses interstitialAdListener below.
	 */
	public static AdListener adListener = new AdListener() {
		public void onAdLoaded() {
			  instanceOf.EventBannerAdLoaded();
        }

        public void onAdFailedToLoad(int errorCode) {
			  instanceOf.EventBannerAdLoadFailed(errorCode);
		}

        public void onAdOpened() {
        }

        public void onAdClosed() {
        }

        public void onAdLeftApplication() {

        }
    };
	
	@SuppressLint("HandlerLeak")
	public static Handler adHandler = new Handler() {

		  public void handleMessage(Message msg) 
		  {
              // Codes: 0 loads an interstitial, 1 shows it, 2 creates the banner, and 3 sets
              // banner visibility from the bHidden extra.
              switch(msg.what)
              {
					case 0:
						instanceOf.InternalRequestAd();
						break;

					case 1:
						instanceOf.InternalShowAd();
						break;
					case 2:
						instanceOf.InternalRequestBannerAd();
						break;
					case 3:
					{
			            Bundle Info = msg.getData();  
						// Banner creation and onAdClosed pass it back as bHidden.
						instanceOf.m_bBannerHidden = Info.getBoolean("bHidden");

						instanceOf.InternalChangeBannerState(Info.getBoolean("bHidden"));

						break;
					}
              }
		  }
	};
	
	public static AdListener interstitialAdListener = new AdListener() {
		
		@Override
        public void onAdLoaded() 
        {
			instanceOf.EventOnAdSucceedToLoaded();
        }
		
		@Override
        public void onAdClosed() 
        {
			SoundManager.instanceOf.Resume();
			instanceOf.EventOnAdClosed();

			// restore the banner's requested state.
			instanceOf.InternalChangeBannerState(instanceOf.m_bBannerHidden);
        }
		
		@Override
        public void onAdLeftApplication() 
        {
			instanceOf.EventOnAdLeftApplication();
        }
		
		@Override
        public void onAdOpened() 
        {
			SoundManager.instanceOf.Pause();
			instanceOf.EventOnAdOpened();
			// hide the banner while the interstitial is shown.
			instanceOf.InternalChangeBannerState(true);
        }
		
		@Override
        public void onAdFailedToLoad(int errorCode) 
        {
			instanceOf.EventOnAdFailedToLoad(errorCode);
        }
	};
	
	/**
	 * Calls nativeJavaAdUpdate and posts itself again with a 100 ms delay. Once the constructor
	 * sends the first message, the update repeats about ten times a second, and nothing in this
	 * class stops it.
	 */
	public static Handler AdUpdateHandler = new Handler() 
	{
		  public void handleMessage(Message msg)
		  {
			  instanceOf.nativeJavaAdUpdate();
			    Message m = Message.obtain();
			    AdUpdateHandler.sendMessageDelayed(m, 100);
              
		  }
	};
	
    public AdRequest.Builder mAdBuilder = null;
    
    private InterstitialAd mInterstitialAd = null;
    private AdView mBannerAd = null;
    private Context mContext = null;
    private ViewGroup mView = null;
    
    /**
     * The visibility last asked for through ChangeBannerState; a newly created banner and the
     * close of an interstitial both reapply it.
     */
    private boolean m_bBannerHidden = false;
    
    Advertisement()
    {
    	instanceOf = this;
    	Message m = Message.obtain();
	    AdUpdateHandler.sendMessage(m);
    }
    
    private void InternalRequestBannerAd()
    {
    	// Only the first request builds a banner; later ones do nothing, even if the first load
    	// failed.
    	if(mBannerAd == null)
    	{
	    	mBannerAd = new AdView(mContext);
	    	mBannerAd.setAdUnitId("ca-app-pub-0000000000000000/0000000001");
	    	mBannerAd.setAdSize(AdSize.BANNER);
	    	mBannerAd.setAdListener(adListener);
	    	
	    	RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
	    	    RelativeLayout.LayoutParams.WRAP_CONTENT,       // Width of the banner
	    	    RelativeLayout.LayoutParams.WRAP_CONTENT);      // Height of the banner
	    	// These rules place the banner at the top left and take effect only when mView is a
	    	// RelativeLayout.
	    	adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    	adParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    	mView.addView(mBannerAd, adParams);
	    	// Applied before loading, so a banner requested hidden is never shown.
	    	this.InternalChangeBannerState(this.m_bBannerHidden);
	    	
	    	// mAdBuilder and mView come from OnViewLoad and AssignView; without them this method
	    	// throws a NullPointerException.
	    	mBannerAd.loadAd(mAdBuilder.build());
    	}
    }

	private void InternalChangeBannerState(boolean bHidden)
	{
		if(mBannerAd != null)
		{
			if(bHidden)
				mBannerAd.setVisibility(AdView.GONE);
			else
				mBannerAd.setVisibility(AdView.VISIBLE);
		}
	}
    
    public void OnViewLoad(Context context)
    {
    	this.mContext = context;
    	mAdBuilder = new AdRequest.Builder();
    	mInterstitialAd = new InterstitialAd(context);
    	mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000002");
        mInterstitialAd.setAdListener(interstitialAdListener);
    }

    private void InternalRequestAd()
    {
    	// Before OnViewLoad both are null and the request is silently dropped.
    	if(mInterstitialAd != null)
    	{
            if(mAdBuilder != null)
            {
            	// Start loading the ad in the background.
            	mInterstitialAd.setAdListener(interstitialAdListener);
            	mInterstitialAd.loadAd(mAdBuilder.build());
            }
    	}
    }
	private void InternalShowAd()
	{
		if(mInterstitialAd != null)
		{
	        if(mInterstitialAd.isLoaded())
            	mInterstitialAd.show();
	        else
        	{
        		// Showing before a load has finished is reported through the load-failure event,
        		// with -2 in place of an ads library error code.
        		EventOnAdFailedToLoad(-2);
        	}
		}
	}
	
	/**
	 * Posts to adHandler and returns at once; the result arrives later through
	 * EventOnAdSucceedToLoaded or EventOnAdFailedToLoad.
	 */
	public static void RequestInterstitialAd()
	{
		Message m = Message.obtain();
		m.what = 0;
		adHandler.sendMessage(m);
	}
	
	public static void ShowInterstitialAd()
	{
		Message m = Message.obtain();
		m.what = 1;
		adHandler.sendMessage(m);
	}

	public static void RequestBannerAd()
	{
		Message m = Message.obtain();
		m.what = 2;
		adHandler.sendMessage(m);
	}
	
	/**
	 * The flag goes through a Bundle so the handler both stores it in m_bBannerHidden and applies
	 * it. A call made before the banner exists is remembered and applied when the banner is
	 * created.
	 */
	public static void ChangeBannerState(boolean bHidden)
	{
		Message m = Message.obtain();
		m.what = 3;
		Bundle b = new Bundle();
		b.putBoolean("bHidden",  bHidden);
		m.setData(b);
		adHandler.sendMessage(m); 
	}
	
    
    // EVENTS
    private synchronized native void EventOnAdSucceedToLoaded();
    private synchronized native void EventOnAdClosed();
    private synchronized native void EventOnAdLeftApplication();
    private synchronized native void EventOnAdOpened();
    private synchronized native void EventOnAdFailedToLoad(int errorCode);
    
    private synchronized native void EventBannerAdLoaded();
    private synchronized native void EventBannerAdLoadFailed(int errorCode);
    private synchronized native void EventBannerAdClosed();
    
    private synchronized native void nativeJavaAdUpdate();

	public void AssignView(ViewGroup mView) 
	{
		this.mView = mView;
	}
}
