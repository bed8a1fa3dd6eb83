/*
 * Gathers hardware and display facts about the running device and reports them through
 * DeviceInfoInterface getters. initInfo parses /proc/cpuinfo and /proc/meminfo into key/value
 * maps, counts CPU entries in sysfs, reads the display metrics and classifies the device by screen
 * diagonal. initGraphicsInfo fills the GPU name and GL version from a GL context. The getters only
 * return what those two calls stored, so before them they give the constructor defaults: null
 * strings, zero sizes and one core.
 */
package com.norrivik.engine;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Pattern;

import javax.microedition.khronos.opengles.GL10;

public class DeviceInfo implements DeviceInfoInterface
{
	private final String CLASS_TAG = "DeviceInfo";
	
	/**
	 * Keys are the text before ": " and values the trimmed rest; a repeated key, such as the
	 * per-core lines in cpuinfo, keeps the last value read.
	 */
	private Map<String, String> mCPUInfo;
	private Map<String, String> mMemInfo;

	private int mDisplayDPI;
	private int mDisplayWidth;
	private int mDisplayHeight;

	private String mDeviceType;
	private String mGPUName;
	private String mGLVersion;

	/**
	 * Starts at 1 so that a failed sysfs listing still reports one core.
	 */
	private int mCPUCores;

	DeviceInfo() 
	{ 
		mCPUInfo = new HashMap<String, String>();
		mMemInfo = new HashMap<String, String>();
		
		mDisplayDPI = 0;
		mDisplayWidth = 0;
		mDisplayHeight = 0;
		mDeviceType = null;
		mGPUName = null;
		mGLVersion = null;
		mCPUCores = 1;
	}
	
	@Override
	public void initInfo(Activity activity)
	{
		try
		{
			Scanner reader = new Scanner(new File("/proc/cpuinfo"));
	        while (reader.hasNextLine())
	        {
		        String next = reader.nextLine();
		        // Lines without a ": " separator, including blank lines and keys with an empty
		        // value, split into one part and are skipped.
		        String[] vals = next.split(": ");
		        if (vals.length > 1)
		        {
		        	mCPUInfo.put(vals[0].trim(), vals[1].trim());
		        }
	        }
	        reader.close();
		}
		catch(Exception ex)
		{
			Log.e(CLASS_TAG, "Cannot obtain cpu infos");
		}
		
		try
		{
			File dir = new File("/sys/devices/system/cpu/");
		    File[] files = dir.listFiles(new FileFilter()
		    {
		        @Override
		        public boolean accept(File pathname)
		        {
		            // The pattern needs exactly one digit, so only cpu0 to cpu9 are counted, and
		            // entries such as cpufreq or cpuidle are excluded.
		            return Pattern.matches("cpu[0-9]", pathname.getName());
		        }
		    });
		    // listFiles returns null when the directory cannot be read; the NullPointerException
		    // is caught and the default core count stays.
		    mCPUCores = files.length;
		}
		catch(Exception e)
		{
			Log.d(CLASS_TAG, "CPU Count: Failed.");
		}
		
		try
		{
			Scanner reader = new Scanner(new File("/proc/meminfo"));
	        while (reader.hasNextLine())
	        {
		        String next = reader.nextLine();
		        String[] vals = next.split(": ");
		        if (vals.length > 1)
		        {
		        	// Keep only the number, dropping the unit
		        	String[] amount = vals[1].trim().split(" ");
		        	// For "MemTotal:       3915868 kB", vals[1] trims to "3915868 kB" and the
		        	// stored value is "3915868".
		        	mMemInfo.put(vals[0].trim(), amount[0].trim());
		        }
	        }
	        reader.close();
		}
		catch(Exception ex)
		{
			Log.e(CLASS_TAG, "Cannot obtain mem infos");
		}
		
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDisplayDPI = dm.densityDpi;
		mDisplayHeight = dm.heightPixels;
		mDisplayWidth = dm.widthPixels;
		// Physical size is pixels divided by per-axis dpi; 1080 by 1920 pixels at 440 dpi gives
		// about 2.45 by 4.36 inches, a 5.0 inch diagonal, so the device is a "phone".
		float heightInches = dm.heightPixels / dm.ydpi;
		float widthInches = dm.widthPixels / dm.xdpi;
		double diagonalInches = Math.sqrt(widthInches * widthInches + heightInches * heightInches);
		
		// The rules are : 
		// Watch - below 2 inches. Phone - under 6.5 inches. 
		// Phablet - 6.5 to 7 inches (This is a made up term). 
		// Tablet - 7 inches to 10.1 inches. TV - over 10.1 inches.

		if(diagonalInches > 10.1)
			mDeviceType = "TV";
		else if(diagonalInches <= 10.1 && diagonalInches > 7.0)
			mDeviceType = "tablet";
		else if(diagonalInches <= 7.0 && diagonalInches > 6.5)
			mDeviceType = "phablet";
		else if(diagonalInches <= 6.5 && diagonalInches >= 2.0)
			mDeviceType = "phone";
		else
			mDeviceType = "watch";

		Log.d(CLASS_TAG, "Device info inited");
	}
	
	@Override
	public void initGraphicsInfo(GL10 gl)
	{
		// Vendor and renderer are joined with one space; the GL queries need a current GL context.
		mGPUName = String.format("%s %s", gl.glGetString(GL10.GL_VENDOR), gl.glGetString(GL10.GL_RENDERER));
		mGLVersion = gl.glGetString(GL10.GL_VERSION);
	}
	
	@Override
	public String getOSVersion()
	{
		return String.format("Android %s", Build.VERSION.RELEASE);
	}
	
	@Override
	public String getDeviceModel()
	{
		return String.format("%s %s", Build.MANUFACTURER, Build.MODEL);
	}
	
	@Override
	public String getDeviceType()
	{
		return mDeviceType;
	}
	
	@Override
	public String getGraphicsDeviceName()
	{
		return mGPUName;
	}
	
	@Override
	public String getGraphicsDeviceVersion()
	{
		return mGLVersion;
	}
	
	@Override
	public int getProcessorCount()
	{
		return mCPUCores;
	}
	
	@Override
	public int getProcessorFrequency()
	{
		return 0;
	}
	
	@Override
	public String getProcessorType()
	{
		// Reads the "Hardware" line of cpuinfo; returns an empty string when that line is absent
		// or the file could not be read.
		if (mCPUInfo.containsKey("Hardware"))
		{
			return mCPUInfo.get("Hardware");
		}
		return "";
	}
	
	@Override
	public int getSystemMemorySize()
	{
		if (mMemInfo.containsKey("MemTotal"))
		{
			// The stored value is in kB, and integer division gives MiB: 3915868 becomes 3824. A
			// value that is not a number throws NumberFormatException, which this method does not
			// catch.
			int memKb = Integer.parseInt(mMemInfo.get("MemTotal"));
			return memKb / 1024;
		}
		return 0;
	}
	
	@Override
	public String getResolution()
	{
		// Height is printed before width, so a height of 1920 and a width of 1080 give "1920 x
		// 1080".
		return String.format("%d x %d", mDisplayHeight, mDisplayWidth);
	}
	
	@Override
	public int getDPI()
	{
		return mDisplayDPI;
	}
}
