// Stand-in for Unity's own UnityPlayer, which Unity brings when it loads the plug-in: only the field that
// PLabUtil reads. It is compiled with the plug-in and kept out of its jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;
}
