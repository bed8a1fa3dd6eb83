/*
 * Contract for device facts: initInfo takes the activity and initGraphicsInfo a GL context, and
 * together they fill the data that the getters report.
 */
package com.norrivik.engine;

import android.app.Activity;

import javax.microedition.khronos.opengles.GL10;

public interface DeviceInfoInterface 
{
	void initInfo(Activity activity);
	void initGraphicsInfo(GL10 gl);
	
	String getOSVersion();
	String getDeviceModel();
	String getDeviceType();
	String getGraphicsDeviceName();
	String getGraphicsDeviceVersion();
	
	String getProcessorType();
	int getProcessorCount();
	int getSystemMemorySize();
	int getProcessorFrequency();
	String getResolution();
	int getDPI();
}
