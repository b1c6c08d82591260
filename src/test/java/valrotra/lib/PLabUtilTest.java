/*
 * Checks PLabUtil's static device queries under Robolectric. Each test first sets what Android
 * would report: a sticky battery broadcast, the ActivityManager memory info, a per-process PSS
 * through ShadowDeviceActivityManager, or Build fields. It then compares the query's answer with
 * those figures. setUp must run first, since the queries reach the system through
 * UnityPlayer.currentActivity. The CPU test alone reads the host's real /proc/stat, so it can only
 * bound the answer between two readings.
 */
package valrotra.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Debug;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import valrotra.stubs.ShadowDeviceActivityManager;

@RunWith(RobolectricTestRunner.class)
public class PLabUtilTest {
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A fresh activity per test, set on the static field before any query runs.
		UnityPlayer.currentActivity = activity;
	}

	/**
	 * The broadcast is sticky, so it is still there when the query runs afterwards; a null extra
	 * sends the intent with no extras, which drives the -1 fallbacks.
	 */
	private void sendBattery(String extra, int value) {
		Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
		if (extra != null) {
			intent.putExtra(extra, value);
		}
		activity.sendStickyBroadcast(intent);
	}

	private int stateFor(int status) {
		sendBattery(BatteryManager.EXTRA_STATUS, status);
		return PLabUtil.GetBatteryStateNative();
	}

	private void giveMemory(long total, long avail) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		info.totalMem = total;
		info.availMem = avail;
		// The figures live in Robolectric's shadow of this activity's ActivityManager, which is
		// where the queries look.
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
	}

	/** [total, active] summed from the first line of /proc/stat. */
	private static long[] procStat() throws IOException {
		// After the "cpu" label the fields are user, nice, system, idle, iowait, irq, softirq; for
		// 10 2 5 100 3 1 1, active is 10+2+5+1+1 = 19 and total adds 100+3 for 122.
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))) {
			String[] f = reader.readLine().split(" +");
			long active = Long.parseLong(f[1]) + Long.parseLong(f[2]) + Long.parseLong(f[3])
				+ Long.parseLong(f[6]) + Long.parseLong(f[7]);
			return new long[] {active + Long.parseLong(f[4]) + Long.parseLong(f[5]), active};
		}
	}

	@Test
	public void batteryLevelIsTheIntentsLevel() {
		sendBattery(BatteryManager.EXTRA_LEVEL, 42);
		assertEquals(42, PLabUtil.GetBatteryLevelNative());
	}

	@Test
	public void chargingGivesOne() {
		assertEquals(1, stateFor(BatteryManager.BATTERY_STATUS_CHARGING));
	}

	@Test
	public void buildInfoHoldsTheDevicesFields() throws Exception {
		ShadowBuild.setModel("Pixel Test");
		JSONObject json = new JSONObject(PLabUtil.GetBuildInfoJsonNative());
		assertEquals("Pixel Test", json.getString("MODEL"));
		// Checking the key count makes adding or dropping any field fail, not just MODEL.
		assertEquals(16, json.length());
		assertTrue(json.has("RADIO"));
	}

	@Test
	public void cpuTimeLiesBetweenTwoReadings() throws IOException {
		long[] before = procStat();
		long[] cpu = PLabUtil.GetCpuTimeNative();
		long[] after = procStat();
		// The active part can't exceed the total and is positive on a running host.
		assertTrue(cpu[0] >= cpu[1] && cpu[1] > 0);
		for (int i = 0; i < 2; i++) {
			// The counters only grow, so a value read between the two readings lies between them,
			// for both total and active.
			assertTrue(before[i] <= cpu[i] && cpu[i] <= after[i]);
		}
	}

	@Test
	public void freeMemoryIsAvailMem() {
		// << 20 scales to MiB: 8000 MiB total, 3000 MiB available.
		giveMemory(8000L << 20, 3000L << 20);
		assertEquals(3000L << 20, PLabUtil.GetFreeMemorySizeNative());
	}

	@Test
	public void totalMemoryIsTotalMem() {
		giveMemory(8000L << 20, 3000L << 20);
		assertEquals(8000L << 20, PLabUtil.GetTotalMemorySizeNative());
	}

	@Test
	public void usedSystemMemoryIsTotalLessAvail() {
		giveMemory(8000L << 20, 3000L << 20);
		// 8000 − 3000 = 5000 MiB, still in bytes.
		assertEquals(5000L << 20, PLabUtil.GetUsedSystemMemorySizeNative());
	}

	@Test
	public void taskMemoryIsThePssInBytes() {
		Debug.MemoryInfo pss = new Debug.MemoryInfo();
		pss.dalvikPss = 5000;
		ShadowDeviceActivityManager.setProcessMemoryInfo(pss);
		// PSS is given in KiB, so 5000 KiB is expected back as 5,120,000 bytes.
		assertEquals(5000L * 1024, PLabUtil.GetUsedTaskMemorySizeNative());
	}

	@Test
	public void testKeysCountAsRooted() {
		// The test-keys tag alone is enough for IsRed to be true.
		ShadowBuild.setTags("test-keys");
		assertTrue(PLabUtil.IsRed());
	}

	@Test
	public void batteryStatesOtherThanCharging() {
		assertEquals(2, stateFor(BatteryManager.BATTERY_STATUS_FULL));
		assertEquals(0, stateFor(BatteryManager.BATTERY_STATUS_DISCHARGING));
		assertEquals(0, stateFor(BatteryManager.BATTERY_STATUS_NOT_CHARGING));
		assertEquals(-1, stateFor(BatteryManager.BATTERY_STATUS_UNKNOWN));
		// A status broadcast with no extra must give -1, the same as BATTERY_STATUS_UNKNOWN.
		sendBattery(null, 0);
		assertEquals(-1, PLabUtil.GetBatteryStateNative());
	}

	@Test
	public void batteryLevelWithoutTheExtraIsMinusOne() {
		sendBattery(null, 0);
		assertEquals(-1, PLabUtil.GetBatteryLevelNative());
	}

	@Test
	public void taskMemoryWithoutInfoIsMinusOne() {
		// The shadow then answers an array holding null, and the query must return -1 rather than
		// throw.
		ShadowDeviceActivityManager.setProcessMemoryInfo(null);
		assertEquals(-1, PLabUtil.GetUsedTaskMemorySizeNative());
	}

	@Test
	public void releaseKeysWithoutSuAreNotRooted() {
		ShadowBuild.setTags("release-keys");
		assertFalse(PLabUtil.IsRed());
	}
}
