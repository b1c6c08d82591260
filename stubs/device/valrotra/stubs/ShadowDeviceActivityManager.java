// Stand-in for the device's per-process memory report: a Robolectric shadow of ActivityManager whose
// getProcessMemoryInfo answers, one per pid, the Debug.MemoryInfo it was given (Robolectric's own answers null).
package valrotra.stubs;

import android.app.ActivityManager;
import android.os.Debug;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(ActivityManager.class)
public class ShadowDeviceActivityManager extends ShadowActivityManager {
	private static Debug.MemoryInfo processMemoryInfo;

	public static void setProcessMemoryInfo(Debug.MemoryInfo memoryInfo) {
		processMemoryInfo = memoryInfo;
	}

	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
		Debug.MemoryInfo[] result = new Debug.MemoryInfo[pids.length];
		Arrays.fill(result, processMemoryInfo);
		return result;
	}
}
