/*
 * Connects the Facebook SDK session to native game code. Static entry points post a message with a
 * code from 0 to 4 to fbHandler, which runs the matching private method on the instance in
 * instanceOf. Every session open and state change comes back through callback into
 * onSessionStateChange, which reports the result by calling native Event methods. The constructor
 * must run first: it sets instanceOf, builds and activates the session, and starts the loop that
 * calls nativeJavaFBUpdate every 100 ms until onDestroy. OnViewLoad or onPause must set m_Context
 * before any dialog is shown or any session is rebuilt.
 */
package selberel.kme;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.widget.WebDialog;

import java.util.Arrays;
import java.util.List;

public class FacebookManager {
	/**
	 * Calls into native code; each session change, post or invite outcome ends in one or more of
	 * these.
	 */
	private native void EventReady();
	private native void EventUserLoggedIn();
	private native void EventUserLoggedOut();
	private native void EventUserLoginFailed(int error);
	private native void EventUserLoggedOutWithError(int error);
	private native void EventUnknownSessionError(int error);
	private native void nativeJavaFBUpdate();
	private native void EventUserPostedSuccess();
	private native void EventUserPostedFailed(int error);
	private native void EventUserInviteSuccess();	
	private native void EventUserInviteFailed(int error);	
	
	/**
	 * Null until OnViewLoad or onPause runs; used to rebuild closed sessions and to build both
	 * WebDialogs.
	 */
	private Context m_Context;
	/**
	 * Replaced whenever it is found null or closed, and each replacement is also set as the SDK's
	 * active session, so Session.getActiveSession() in onDestroy and the logging refer to the same
	 * object.
	 */
	private Session m_Session;
	private List<String> permissions;
	/**
	 * Only index 0 is read, in onSessionStateChange, to check and request publishing after a
	 * session opens.
	 */
	private List<String> publishPermissions;
	private final String appID = "xxxxxxxxxxxxxxxxxx";

	/**
	 * Set by the constructor; both static handlers dereference it, so a message handled before
	 * construction throws NullPointerException.
	 */
	public static FacebookManager instanceOf;
	
	FacebookManager()
	{
		 permissions = Arrays.asList("public_profile", "user_friends");
		 publishPermissions = Arrays.asList("publish_actions");
		 // Assigned before the first update message is posted so the handler finds an instance
		 // when it runs.
		 instanceOf = this;
	
	
		 // Built from MobileEngine's base context because m_Context is not set yet;
		 // MobileEngine.instanceOf must already exist.
		 m_Session = new Session.Builder(MobileEngine.instanceOf.getBaseContext()).setApplicationId(appID).build();
		 Settings.setApplicationId(appID);
		 Session.setActiveSession(m_Session);
		 // Start the periodic native update loop
		Message msg = Message.obtain();
		// Starts the update loop: this first message is handled as soon as the queue reaches it,
		// and each handling schedules the next one.
		FBJavaUpdateHandler.sendMessage(msg);		 
	}
	
	public void onDestroy()
	{
		Session session = Session.getActiveSession();
		session.close();
		// A null token removes every pending update message, which ends the loop; messages already
		// queued on fbHandler are not removed.
		FBJavaUpdateHandler.removeCallbacksAndMessages(null);
			
	}
	
	public void OnViewLoad(Context c)
	{
		m_Context = c;
	}
	
	/**
	 * Rebuilds the session and starts an interactive read login if it is null or closed; then, if
	 * a cached token was loaded, reopens silently with it, and otherwise just reports EventReady.
	 * Results of either open arrive later through callback.
	 */
	private void internalCheckStatus()
	{
		Log.e("FBMan", "internal status");
		if (m_Session == null || m_Session.isClosed()) {
			m_Session = new Session.Builder(m_Context).setApplicationId(appID).build();
			Session.setActiveSession(m_Session);		
			
			
			if(m_Session != null && !m_Session.isOpened())
			{            
				Log.e("FACEBOOK", String.format("Session App Id: %s", Session.getActiveSession().getApplicationId()));
				
				// Tied to the MobileEngine activity; setCallback routes the open result into
				// onSessionStateChange.
				Session.OpenRequest openRequest = new Session.OpenRequest(MobileEngine.instanceOf).setCallback(callback);	            
				
				if (openRequest != null) 
				{
					openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
				 	openRequest.setPermissions(permissions);
				 	// Tries single sign-on first and falls back to a web login.
				 	openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
				 	m_Session.openForRead(openRequest);
				}				
			}
		}		
		
		// This state means a token saved by an earlier login was loaded when the session was
		// built, so it can be reopened without showing login UI.
		if (m_Session.getState() == SessionState.CREATED_TOKEN_LOADED) {
	       AccessToken accessToken = AccessToken.createFromExistingAccessToken(m_Session.getAccessToken(), null, null, AccessTokenSource.WEB_VIEW, null);
	       m_Session.open(accessToken, callback);
	       
	     } else {
	            // the first time that the app runs, and when the user is not logged in
	        
	    	 EventReady();
	     }		
		
	}
	/**
	 * Same open sequence as internalCheckStatus without the cached-token path, and it also tries
	 * to open an existing session that is merely not yet opened, not only a newly built one.
	 */
	private void internalLogin()
	{
		if (m_Session == null || m_Session.isClosed()) {
			m_Session = new Session.Builder(m_Context).setApplicationId(appID).build();
			Session.setActiveSession(m_Session);			
		}
		
		if(m_Session != null && !m_Session.isOpened())
		{            
			Log.e("FACEBOOK", String.format("Session App Id: %s", Session.getActiveSession().getApplicationId()));
			
			Session.OpenRequest openRequest = new Session.OpenRequest(MobileEngine.instanceOf).setCallback(callback);	            
			
			if (openRequest != null) 
			{
				openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
			 	openRequest.setPermissions(permissions);
			 	openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
			 	m_Session.openForRead(openRequest);
			}				
		}
	}
	/**
	 * Does nothing unless the session is in one of these three states. Clearing the token means a
	 * later rebuilt session will not load it, and the resulting closed state reaches
	 * onSessionStateChange, which reports EventUserLoggedOut.
	 */
	private void internalLogout()
	{
        SessionState state = m_Session.getState();
        
        if (state == SessionState.OPENED || state == SessionState.CREATED_TOKEN_LOADED || state == SessionState.OPENED_TOKEN_UPDATED) 
        {	        	
        	m_Session.closeAndClearTokenInformation();
        }
	}
	
	/**
	 * Shows a feed dialog with a fixed message on m_Context and m_Session; the outcome is reported
	 * only through the listener below.
	 */
	private void internalTimelinePost()
	{
	    Bundle postParams = new Bundle();
	    
	    postParams.putString("message", "Come Join the fight");

	    // No error means the dialog completed, reported as EventUserPostedSuccess; errors other
	    // than a cancellation go to EventUserPostedFailed.
	    WebDialog.OnCompleteListener listener = new WebDialog.OnCompleteListener() {
	        @Override
	        public void onComplete(Bundle values,
	            FacebookException error) {
	            if (error != null) 
	            {
	            	if(error instanceof FacebookOperationCanceledException)
	            	{
						EventUserPostedSuccess();	            		
	            	}
					else 
					{
						int errorCode = error.hashCode();						
						EventUserPostedFailed(errorCode);
					}
	            }
	            else
	            	EventUserPostedSuccess();	              
	        }
	    };

	    WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(m_Context, m_Session, postParams))
	        .setOnCompleteListener(listener)        
	        .build();
	    feedDialog.show();
		
	}
	/**
	 * Same pattern as internalTimelinePost, using a requests dialog and the invite events.
	 */
	private void internalInviteReminder()
	{
	    Bundle postParams = new Bundle();
	    		    
	    postParams.putString("message", "Come Join the fight");

	    WebDialog.OnCompleteListener listener = new WebDialog.OnCompleteListener() {
	        @Override
	        public void onComplete(Bundle values,
	            FacebookException error) {
	            if (error != null) 
	            {
	            	if(error instanceof FacebookOperationCanceledException)
	            	{
	            		EventUserInviteSuccess();	            		
	            	}
					else 
					{
						int errorCode = error.hashCode();						
						EventUserInviteFailed(errorCode);
					}
	            }
	            else
	            	EventUserInviteSuccess();	              
	        }
	    };

	    WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(m_Context, m_Session, postParams))
	        .setOnCompleteListener(listener)        
	        .build();
	    requestsDialog.show();
		
	}	
	
    /**
     * Keeps the latest context so later dialogs and rebuilt sessions use it, then stops app-event
     * logging for that context.
     */
    public void onPause(Context c) {
    	if(m_Context != c)
    		m_Context = c;
        AppEventsLogger.deactivateApp(c);
    }
    /**
     * Only resumes app-event logging; unlike onPause it leaves m_Context unchanged.
     */
    public void onResume(Context c) {
    	
    	AppEventsLogger.activateApp(c);
    }
    
	/**
	 * Static Handlers bind to the Looper of the thread that initializes this class, and that
	 * thread must have one. After its first message, this handler reposts itself every 100 ms
	 * until onDestroy.
	 */
	public static Handler FBJavaUpdateHandler = new Handler(){
	     @Override
	     public void handleMessage(Message msg) 
	     {
	    	//Run our Nativepart
	 	    instanceOf.nativeJavaFBUpdate();
	 	    // A fresh message is needed because the Looper recycles msg once handleMessage
	 	    // returns.
	 	    Message newMsg = Message.obtain();
	 	    //Message again after 100mS later
	 	    FBJavaUpdateHandler.sendMessageDelayed(newMsg, 100);
	     }		
	};	
	
	/**
	 * Runs all Facebook work on this handler's thread, one message at a time; codes 0 to 4 match
	 * the static methods at the end of the class, and any other code is ignored.
	 */
	public static Handler fbHandler = new Handler()
	{
	     @Override
	     public void handleMessage(Message msg) 
	     {
	    	switch (msg.what)
	    	{
	    		case 0:
	    			instanceOf.internalCheckStatus();
	    			break;
	    		case 1:
	    			instanceOf.internalLogin();
	    			break;
	    		case 2:
	    			instanceOf.internalLogout();
	    			break;
	    		case 3:
	    			instanceOf.internalTimelinePost();
	    			break;
	    		case 4:
	    			instanceOf.internalInviteReminder();
	    			
	    			break;
	    			
	    	}	    	
	     }
	};	
	
    /**
     * Reports EventReady on every change, then asks for publish permission if an opened session
     * lacks it; that request causes a later state change and another call here. Without an
     * exception, opened states report login, closed states report logout, and others such as
     * opening report nothing more. With one, the state picks the error event and the token is
     * cleared so the next status check will not reopen with it.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		
    	EventReady();
        if (m_Session.isOpened() && !m_Session.isPermissionGranted(publishPermissions.get(0))) {
            Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(MobileEngine.instanceOf, publishPermissions);
            m_Session.requestNewPublishPermissions(newPermissionsRequest);             
        }	    	
    	
    	if(exception == null)
    	{
    		
	        if (state.isOpened()) 
	        {
	        	EventUserLoggedIn();
	        } 
	        else if (state.isClosed()) 
	        {
	        	EventUserLoggedOut();
	        }
    	}
        else 
        {
			switch(state)
			{
				case CLOSED:
					EventUserLoggedOutWithError(exception.hashCode());
					break;
				case CLOSED_LOGIN_FAILED:
					EventUserLoginFailed(exception.hashCode());
					break;
				default:
					EventUnknownSessionError(exception.hashCode());
			} 
            m_Session.closeAndClearTokenInformation();     
        	
        	
        }

    }	
    
    /**
     * Shared by both open paths in internalCheckStatus and internalLogin, so every state change
     * lands in onSessionStateChange.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) 
        {
            onSessionStateChange(session, state, exception);
        }
    };	
    
    
	
	/**
	 * Callable from any thread; the work runs later on fbHandler's thread. Each static method
	 * below follows the same pattern with its own code.
	 */
	public static void CheckInitialStatus()
	{
		Log.e("FBMan", "External Status");
		Message msg = Message.obtain();
		msg.what = 0;
		fbHandler.sendMessage(msg);
	}
	
	/**
	 * Code 1 runs internalLogin.
	 */
	public static void Login()
	{
		Message msg = Message.obtain();
		msg.what = 1;
		fbHandler.sendMessage(msg);
	}
	
	/**
	 * Code 2 runs internalLogout.
	 */
	public static void Logout()
	{
		Message msg = Message.obtain();
		msg.what = 2;
		fbHandler.sendMessage(msg);		
	}	
	
	/**
	 * Code 3 runs internalTimelinePost.
	 */
	public static void SendTimelinePost()
	{
		Message msg = Message.obtain();
		msg.what = 3;
		fbHandler.sendMessage(msg);		
	}
	
	/**
	 * Code 4 runs internalInviteReminder.
	 */
	public static void SendInviteReminder()
	{
		Message msg = Message.obtain();
		msg.what = 4;
		fbHandler.sendMessage(msg);		
	}		
	
}
