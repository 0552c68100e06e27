package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.ralbenex.mp.NeutronMPService;

/**
 * Proximity control (setting ProximityCtrl): a hand moved over the proximity sensor skips to the
 * next track.
 */
public class ProximityController implements SensorEventListener
{
	public SensorManager sensorManager;
	public NeutronMPService service;
	public boolean near;

	public static boolean isAvailable(Context context)
	{
		SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		return sm != null && sm.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null;
	}

	public void start(NeutronMPService svc)
	{
		service = svc;
		sensorManager = (SensorManager) svc.getSystemService(Context.SENSOR_SERVICE);
		// Expects a sensor manager here; check isAvailable before calling start.
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
			SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void stop()
	{
		if (sensorManager != null)
		{
			sensorManager.unregisterListener(this);
		}
		sensorManager = null;
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Near means any reading below the sensor's maximum range. Many sensors report only 0 or
		// that maximum.
		boolean nowNear = event.values[0] < event.sensor.getMaximumRange();
		// The skip is sent when the hand leaves, so one wave is one command.
		if (near && !nowNear)
		{
			service.postCommand(2);
		}
		// Updated on every reading, so the next event is compared with this one.
		near = nowNear;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
}
