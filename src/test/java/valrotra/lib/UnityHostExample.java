/*
 * Runs each PLabUtil query once, the way a C# script in Unity would, against device figures set
 * here, and prints every answer under its name with no asserts. The activity must be set on
 * UnityPlayer before the calls, and the battery and memory figures must be in place before the
 * queries read them. The printout shows the whole set of answers side by side.
 */
package valrotra.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Debug;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import valrotra.stubs.ShadowDeviceActivityManager;

/**
 * Does Unity's part under Robolectric: sets the current activity, gives the device's figures, then calls each
 * function as a C# script would and prints its result. Start it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;

		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, 76);
		battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
		// Level 76 while charging, so the battery state should print 1.
		activity.sendStickyBroadcast(battery);

		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.totalMem = 4L << 30;
		// 4 << 30 is 4 GiB total and 3 << 29 is 1.5 GiB free, so used memory should print
		// 2,684,354,560 bytes.
		memory.availMem = 3L << 29;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		Debug.MemoryInfo pss = new Debug.MemoryInfo();
		// 120000 KiB, so task memory should print 122,880,000 bytes.
		pss.dalvikPss = 120000;
		ShadowDeviceActivityManager.setProcessMemoryInfo(pss);

		System.out.println("GetBatteryLevelNative " + PLabUtil.GetBatteryLevelNative());
		System.out.println("GetBatteryStateNative " + PLabUtil.GetBatteryStateNative());
		System.out.println("GetBuildInfoJsonNative " + PLabUtil.GetBuildInfoJsonNative());
		// The CPU pair comes from the host rather than the figures above, so it changes between
		// runs.
		System.out.println("GetCpuTimeNative " + Arrays.toString(PLabUtil.GetCpuTimeNative()));
		System.out.println("GetFreeMemorySizeNative " + PLabUtil.GetFreeMemorySizeNative());
		System.out.println("GetTotalMemorySizeNative " + PLabUtil.GetTotalMemorySizeNative());
		System.out.println("GetUsedSystemMemorySizeNative " + PLabUtil.GetUsedSystemMemorySizeNative());
		System.out.println("GetUsedTaskMemorySizeNative " + PLabUtil.GetUsedTaskMemorySizeNative());
		System.out.println("IsRed " + PLabUtil.IsRed());
	}
}
