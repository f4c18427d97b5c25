/*
 * Static state shared across classes; volatile fields stay visible between threads.
 */
package com.jaldalor.shiftcaldev;

import android.media.Ringtone;

public class OverWatch
{
	static boolean running = false;

	static volatile boolean saving = false;

	static volatile Ringtone ringtone = null;

	static volatile int alarmVolume = 0;
}
