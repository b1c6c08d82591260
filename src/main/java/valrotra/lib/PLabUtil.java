/*
 * Static helpers for a Unity-hosted Android app that report device state: battery level and charge
 * state from the sticky battery broadcast, build properties as JSON, cumulative CPU ticks from
 * /proc/stat, system and per-process memory through ActivityManager, and a rooted-device check.
 * The Activity, ActivityManager and application Context are looked up lazily from
 * UnityPlayer.currentActivity and cached in static fields. As a result, the battery and memory
 * methods need a current Unity activity before their first call.
 */
package valrotra.lib;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * プラットフォームライブラリ内で共用する関数群をまとめたユーティリティクラス
 */
public class PLabUtil {
	private static Activity activity;
	private static ActivityManager activityManager;
	private static Context appContext;
	/**
	 * Splits on runs of spaces, because /proc/stat pads the aggregate "cpu" label with more than
	 * one space.
	 */
	private static Pattern spacePattern = Pattern.compile("[ ]+");

	private PLabUtil() {
	}

	/**
	 * バッテリー残量(0~100%)を取得します
	 * @return バッテリー残量(0~100%)
	 */
	public static int GetBatteryLevelNative() {
		final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver only returns the current sticky battery intent and leaves
		// nothing registered. The raw EXTRA_LEVEL value is returned as is, or -1 when the extra is
		// absent.
		Intent batteryIntent = getAppContext().registerReceiver(null, intentFilter);
		return batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	}

	/**
	 * バッテリーの状態を取得します<br/>
	 * バッテリー電源の場合は 0<br />
	 * バッテリー充電中の場合は 1<br />
	 * バッテリー満充電の場合は 2
	 * が返ります<br/>
	 * 取得できない場合は -1 が返ります
	 * @return バッテリーの状態(上記の値)
	 */
	public static int GetBatteryStateNative() {
		final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryIntent = getAppContext().registerReceiver(null, intentFilter);
		int state = -1;
		// Any status not listed here, such as unknown, keeps the default of -1.
		switch (batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
			case BatteryManager.BATTERY_STATUS_CHARGING:
				state = 1;
				break;
			case BatteryManager.BATTERY_STATUS_FULL:
				state = 2;
				break;
			case BatteryManager.BATTERY_STATUS_DISCHARGING:
			case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
				state = 0;
		}
		return state;
	}

	/**
	 * ビルド情報をjson文字列で取得します
	 * @return ビルド情報のjson文字列
	 */
	public static String GetBuildInfoJsonNative() {
		// Fills the map in an instance initializer of an anonymous HashMap subclass. JSONObject
		// then serializes the pairs, and key order in the output is not fixed.
		Map<String, String> map = new HashMap<String, String>() {
			{
				put("BOARD", Build.BOARD);
				put("BOOTLOADER", Build.BOOTLOADER);
				put("BRAND", Build.BRAND);
				put("DEVICE", Build.DEVICE);
				put("DISPLAY", Build.DISPLAY);
				put("FINGERPRINT", Build.FINGERPRINT);
				put("HARDWARE", Build.HARDWARE);
				put("HOST", Build.HOST);
				put("ID", Build.ID);
				put("MANUFACTURER", Build.MANUFACTURER);
				put("MODEL", Build.MODEL);
				put("PRODUCT", Build.PRODUCT);
				put("RADIO", Build.getRadioVersion());
				put("TAGS", Build.TAGS);
				put("TYPE", Build.TYPE);
				put("USER", Build.USER);
			}
		};
		return (new JSONObject(map)).toString();
	}

	/**
	 * /proc/stat からCPU時間を取得します<br/>
	 * 返却値は大きさ2の配列でインデックス0にトータル、
	 * インデックス1にidle・iowait以外のアクティビティの合計が入ります<br/>
	 * 読み込みに失敗した場合は0が入ります
	 * @return CPU時間([全体, アクティブ])
	 */
	public static long[] GetCpuTimeNative() {
		long[] cpuArray = new long[2];
		RandomAccessFile reader = null;
		try {
			reader = new RandomAccessFile("/proc/stat", "r");
			// Reads only the first, aggregate line: [0] "cpu", [1] user, [2] nice, [3] system, [4]
			// idle, [5] iowait, [6] irq, [7] softirq.
			String[] stats = spacePattern.split(reader.readLine());
			long used = Long.parseLong(stats[1])
				+ Long.parseLong(stats[2])
				+ Long.parseLong(stats[3])
				+ Long.parseLong(stats[6])
				+ Long.parseLong(stats[7]);
			// Example: for "cpu  100 5 50 800 20 3 2", used = 100+5+50+3+2 = 160 and total =
			// 160+800+20 = 980.
			cpuArray[0] = used
				+ Long.parseLong(stats[4])
				+ Long.parseLong(stats[5]);
			// Both slots are written only after every parse succeeds, so an I/O or number error
			// leaves both at 0.
			cpuArray[1] = used;
		} catch (IOException ex) {
		} catch (NumberFormatException ex) {
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {
					// クローズに失敗した場合は結果を破棄する
					return new long[2];
				}
			}
		}
		return cpuArray;
	}

	/**
	 * システムの空きメモリを取得します<br />
	 * Androidの場合cached分も空きメモリに計上されます
	 * @return システムの空きメモリ(byte)
	 */
	public static long GetFreeMemorySizeNative() {
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		getActivityManager().getMemoryInfo(memInfo);
		return memInfo.availMem;
	}

	/**
	 * システムの全メモリ量を取得します
	 * @return システムのメモリ量(byte)
	 */
	public static long GetTotalMemorySizeNative() {
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		getActivityManager().getMemoryInfo(memInfo);
		return memInfo.totalMem;
	}

	/**
	 * システムの使用済みのメモリを取得します
	 * @return システムの使用済みメモリ量(byte)
	 */
	public static long GetUsedSystemMemorySizeNative() {
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		getActivityManager().getMemoryInfo(memInfo);
		// Both values come from a single getMemoryInfo snapshot, so they are consistent with each
		// other.
		return memInfo.totalMem - memInfo.availMem;
	}

	/**
	 * アプリ使用済みのメモリを取得します<br/>
	 * PSS(proportional set size)が利用されます
	 * @return アプリの使用済みメモリ量(byte)、取得できない場合は-1
	 */
	public static long GetUsedTaskMemorySizeNative() {
		int[] mypid = {android.os.Process.myPid()};
		Debug.MemoryInfo[] result = getActivityManager().getProcessMemoryInfo(mypid);
		// Queries only this process's pid. An empty array or null entry yields -1, and the long
		// cast keeps the KB-to-byte product from overflowing int.
		if (result.length > 0) {
			Debug.MemoryInfo memoryInfo = result[0];
			if (memoryInfo != null) {
				// getTotalPss() は kbyte 単位
				return (long)memoryInfo.getTotalPss() * 1024;
			}
		}
		return -1;
	}

	/**
	 * Rootやroot化された可能性を返します
	 * @return Test-key、SuBinaryファイル、suコマンドの検出結果のいずれか１つでも該当するとtrue
	 */
	public static boolean IsRed() {
		// Short-circuits, so the su process is spawned only when both cheaper checks fail.
		return hasTestKeys() ||
			hasSuBinaryFile() ||
			canExecuteSu();
	}

	/**
	 * While currentActivity is null nothing is cached, so the lookup is retried on the next call.
	 */
	private static Activity getActivity() {
		if (activity == null) {
			activity = UnityPlayer.currentActivity;
		}
		return activity;
	}

	private static ActivityManager getActivityManager() {
		if (activityManager == null) {
			activityManager = (ActivityManager)getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		}
		return activityManager;
	}

	private static Context getAppContext() {
		if (appContext == null) {
			appContext = getActivity().getApplicationContext();
		}
		return appContext;
	}

	private static boolean hasTestKeys() {
		String buildTags = Build.TAGS;
		// Checks for the test-keys tag in the build tags; null tags count as not found.
		return buildTags != null &&
			buildTags.contains("test-keys");
	}

	private static boolean hasSuBinaryFile() {
		final String[] files = {
			"/system/app/Superuser.apk",
			"/sbin/su",
			"/system/bin/su",
			"/system/xbin/su",
			"/data/local/xbin/su",
			"/data/local/bin/su",
			"/system/sd/xbin/su",
			"/system/bin/failsafe/su",
			"/data/local/su",
			"/su/bin/su"
		};
		// Stops at the first path that exists.
		for (String file : files) {
			if (new File(file).exists()) {
				return true;
			}
		}
		return false;
	}

	private static boolean canExecuteSu() {
		BufferedReader in = null;
		Process p = null;
		try {
			// Any line printed by which counts as su found. Any Throwable, including a missing
			// which binary, gives false, and finally kills the process and closes the reader in
			// every case.
			p = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
			in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			if (in.readLine() != null) {
				return true;
			} else {
				return false;
			}
		} catch (Throwable t) {
			return false;
		} finally {
			if (p != null) {
				p.destroy();
			}
			if (in != null) {
				try {
					in.close();
				} catch (Throwable t) {
				}
			}
		}
	}
}
