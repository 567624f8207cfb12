/*
 * Exposes a native library as static methods, loading it once when the class is first used.
 */
package com.ralrarex.lib;

public class Capture
{
	static 
	{
		// Load up libstdc++
		java.lang.System.loadLibrary("gnustl_shared");
		// Loaded after the shared C++ runtime so that library is already present when this one
		// links against it.
		java.lang.System.loadLibrary("Capture");
	}
	
	public static native void play(String filename);
	
    public static native void onCreate(Object application, Object assetManager, String appDir, int maxFrames);
    public static native void onPause();
    public static native void onResume();
    public static native void onDestroy();
    public static native int frame(int width, int height, long timestamp, byte[] data, boolean mirrorHorizontal, boolean upsideDown, boolean mirrorVertical);
    public static native void save();
}
