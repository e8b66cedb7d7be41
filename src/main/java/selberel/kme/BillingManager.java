/*
 * Tracks the connection to the in-app billing service. onServiceConnected wraps the binder as
 * IInAppBillingService in m_Service, and onServiceDisconnected clears it, so m_Service is null
 * whenever no connection is live. onCreate builds the bind intent, pinned to the store package.
 */
package selberel.kme;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

public class BillingManager implements ServiceConnection
{
	IInAppBillingService m_Service;
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		m_Service = IInAppBillingService.Stub.asInterface(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		m_Service = null;
	}

	public void onCreate(Bundle savedInstance)
	{
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending"); 
	}
	
}
