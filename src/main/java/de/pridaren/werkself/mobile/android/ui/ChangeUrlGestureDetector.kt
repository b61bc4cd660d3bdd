/*
 * Counts shakes from the accelerometer and calls the listener on the third shake in a quick
 * series. The sensor listener is registered only while enabled is true and the lifecycle is at
 * least RESUMED. Lifecycle resume and pause events and changes to enabled all re-check this
 * through updateActiveState.
 */
package de.pridaren.werkself.mobile.android.ui

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Class that listens for shake gestures (three times) and calls the given callback.
 */
class ChangeUrlGestureDetector(context: Context, private val lifecycle: Lifecycle, listener: () -> Unit) {

  private val sensorManager: SensorManager? =
    context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?

  private val sensorListener: SensorEventListener = object : SensorEventListener {

    val SLOP_MILLIS = 300
    val SHAKE_COUNT_RESET_MILLIS = 1000
    val ACCELERATION_THRESHOLD_G = 1.8f

    var timestampLast = 0L
    var countShakes = 0

    override fun onSensorChanged(event: SensorEvent) {
      if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
        val x = event.values[0] / SensorManager.GRAVITY_EARTH
        val y = event.values[1] / SensorManager.GRAVITY_EARTH
        val z = event.values[2] / SensorManager.GRAVITY_EARTH
        // Subtracting 1 makes a device at rest, about 1 g in total, read near 0. The 1.8 threshold
        // therefore needs a total magnitude above 2.8 g.
        val gForce = Math.sqrt((x * x + y * y + z * z).toDouble()).toFloat() - 1
        val now = System.currentTimeMillis()

        // Any reading more than 1000 ms after the last counted shake resets the count, even a
        // reading below the threshold.
        if (now - timestampLast > SHAKE_COUNT_RESET_MILLIS) {
          countShakes = 0
        }

        if (gForce > ACCELERATION_THRESHOLD_G) {
          // Peaks within 300 ms of the last counted one belong to the same shake. For example,
          // shakes at 0, 500 and 1100 ms count 1, 2 and 3 and fire; a gap of 1200 ms resets the
          // count to 0 first.
          if (now - timestampLast > SLOP_MILLIS) {
            timestampLast = now

            // The count keeps rising past 3, so the listener fires once per series until a pause
            // of more than 1000 ms.
            countShakes++

            if (countShakes == 3) {
              listener()
            }
          }
        }
      }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
  }

  init {
    lifecycle.addObserver(
      LifecycleEventObserver { source: LifecycleOwner, event: Lifecycle.Event ->
        when (event) {
          Lifecycle.Event.ON_RESUME, Lifecycle.Event.ON_PAUSE -> updateActiveState()
          else -> {}
        }
      }
    )
  }

  var enabled: Boolean = true
    set(value) {
      // Skips re-registering or unregistering when the value does not change.
      if (field != value) {
        field = value
        updateActiveState()
      }
    }

  val active: Boolean
    get() = enabled && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

  private fun updateActiveState() {
    if (active) {
      sensorManager?.registerListener(
        sensorListener,
        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
        SensorManager.SENSOR_DELAY_UI
      )
    } else {
      sensorManager?.unregisterListener(sensorListener)
    }
  }
}
