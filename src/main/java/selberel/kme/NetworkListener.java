/*
 * On each connectivity broadcast, tells native code whether any network known to the system
 * connectivity service is connected.
 */
package selberel.kme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkListener extends BroadcastReceiver
{
	
    @Override
    public void onReceive(Context context, Intent intent) {
        // Looks up the service through MobileEngine.instanceOf instead of the context passed in,
        // so the engine must exist.
        ConnectivityManager conMan = (ConnectivityManager)MobileEngine.instanceOf.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = conMan.getAllNetworkInfo();
        // Returns at the first connected network; if there are none, including an empty array, it
        // reports false.
        for (NetworkInfo ni : netInfo) {
            if (ni.isConnected())
            {
            	onNetworkStatusChanged(true);
            	return;
            }
        }
        onNetworkStatusChanged(false);
    }

    public native void onNetworkStatusChanged(boolean isUp);
    
}
