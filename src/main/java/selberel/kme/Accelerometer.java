/*
 * Reads the device's default accelerometer and hands each reading, scaled to g, to native code
 * through queueAccelerometerData. The constructor publishes the object in the static instanceOf.
 * Init must then be called with a Context to get the sensor service, record the sensor's range and
 * register the listener at game rate.
 */
package selberel.kme;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class Accelerometer
{
	public static Accelerometer instanceOf;
	
	SensorManager sensMan;
	Sensor accelSens;
	float maxRange;
	
	Accelerometer()
	{
		instanceOf = this;
		// Stays 0 on a device with no accelerometer, since Init returns before reading the range.
		maxRange = 0.0f;
	}
	
	public void Init(Context mContext)
	{
		sensMan = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);    		

		
		accelSens = sensMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// getDefaultSensor returns null on a device without an accelerometer, which then sends no
		// readings.
		if (accelSens == null)
			return;
		maxRange = accelSens.getMaximumRange();
		
		
		sensMan.registerListener(AccelListener, accelSens, SensorManager.SENSOR_DELAY_GAME);    
		
	}
	
	SensorEventListener AccelListener = new SensorEventListener() {
		
		@Override
		public void onSensorChanged(SensorEvent event) 
		{
			// Report acceleration in units of g.
			queueAccelerometerData(event.values[0] / SensorManager.GRAVITY_EARTH, event.values[1] / SensorManager.GRAVITY_EARTH, event.values[2] / SensorManager.GRAVITY_EARTH);
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	};
	
	
	public native void queueAccelerometerData(float X, float Y, float Z);
}
