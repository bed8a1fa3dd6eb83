package com.norrivik.onesignal;

// Passes the device token from the Java side to the native engine
public final class OneSignalDelegate
{
	private final static String CLASS_TAG = "[OneSignalDelegate]";
	private static String deviceTokenId;
	
	public static String getDeviceTokenId() 
	{
		return deviceTokenId;
	}
	
	/**
	 * The value is stored before the native side is notified, so the getter already returns the
	 * new token if native code reads it during the callback.
	 */
	public static void setDeviceTokenId(String value) 
	{
		deviceTokenId = value;
		notifyDeviceTokenId(value);
	}
	
	public static void sendTags(String jsonString) {
		return;
	}

	private static native void notifyDeviceTokenId(String value);
}
