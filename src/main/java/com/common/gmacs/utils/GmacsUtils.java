/*
 * Static helpers for ids, storage size, deep copies, dp and pixel conversion, network class and a
 * coordinate transform, plus a lazily created singleton that owns two ways to run work.
 * runOnUiThread either runs work directly or posts it to a main-looper Handler. execute queues
 * work on a one-thread executor. Apart from the singleton, the static helpers share only the id
 * counter and read GmacsEnvi.appContext or a passed Context.
 */
package com.common.gmacs.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import com.xxganji.gmacs.proto.CommonPB;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class GmacsUtils {
	private static final String TAG = GmacsUtils.class.getSimpleName();

	/**
	 * The counter is seeded with the clock at class load. getAndAdd returns the value from before
	 * the add, so ids run consecutively from that seed and stay unique within the process, even
	 * across threads.
	 */
	private static AtomicLong sAtomicLong = new AtomicLong(System.currentTimeMillis());

	public static long getUniqueId() {
		return sAtomicLong.getAndAdd(1);
	}

	private static volatile GmacsUtils ourInstance;

	/**
	 * Double-checked locking: the volatile field ensures a thread that sees a non-null instance
	 * also sees its fully constructed Handler and executor.
	 */
	public static GmacsUtils getInstance() {
		if (null == ourInstance) {
			synchronized (GmacsUtils.class) {
				if (null == ourInstance) {
					ourInstance = new GmacsUtils();
				}
			}
		}

		return ourInstance;
	}

	private Handler mHandler;
	private ThreadPoolExecutor mThreadPoolExecutor;

	private GmacsUtils() {
		mHandler = new Handler(Looper.getMainLooper());
		// Core size 0, maximum 1 and an unbounded queue mean at most one worker thread exists,
		// because extra threads are only added when the queue refuses a task. Tasks therefore run
		// one at a time in submission order, and an idle worker exits after 60 seconds.
		mThreadPoolExecutor = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	}

	/** 获取sdcard的剩余空间 */
	public static long getSDFreeSize() {
		// 取得sdcard文件路径
		File path = Environment.getExternalStorageDirectory();
		// Block size times available blocks gives free bytes, and two divisions by 1024 give whole
		// MB. For example, 262144 blocks of 4096 bytes give 1024.
		StatFs sf = new StatFs(path.getPath());
		// 获取单个数据块的大小(Byte)
		long blockSize = sf.getBlockSize();
		// 空闲的数据块的数量
		long freeBlocks = sf.getAvailableBlocks();
		// 返回SD卡空闲大小
		return (freeBlocks * blockSize) / 1024 / 1024; // 单位MB
	}

	/** 该方法只回去整个SDCard的总容量，并不是剩余容量 */
	public static long getSDAllSize() {
		// 取得sdcard文件路径
		File path = Environment.getExternalStorageDirectory();
		// Same calculation as getSDFreeSize, but with the total block count.
		StatFs sf = new StatFs(path.getPath());
		// 获取单个数据块的大小(Byte)
		long blockSize = sf.getBlockSize();
		// 获取所有数据块数
		long allBlocks = sf.getBlockCount();
		// 返回SD卡大小
		return (allBlocks * blockSize) / 1024 / 1024; // 单位MB
	}

	/**
	 * Writes the object to an in-memory byte array and reads it back, so every field reached by
	 * serialization is copied. Any failure, such as a non-serializable field, returns null instead
	 * of throwing.
	 */
	public static Object deepClone(Serializable serializable) {
		try {
			// 将对象写到流里
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ObjectOutputStream oo = new ObjectOutputStream(bo);
			oo.writeObject(serializable);
			// 从流里读出来
			ByteArrayInputStream bi = new ByteArrayInputStream(bo.toByteArray());
			ObjectInputStream oi = new ObjectInputStream(bi);
			return oi.readObject();
		} catch (IOException e) {
			return null;
		} catch (ClassNotFoundException e) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	public void runOnUiThread(Runnable runnable) {
		// Runs inline when the caller is already on the UI thread, so that case is synchronous.
		// From any other thread the runnable is queued on the main looper and runs later.
		if (Thread.currentThread() != GmacsEnvi.uiThread) {
			mHandler.post(runnable);
		} else {
			runnable.run();
		}
	}

	public static int dipToPixel(float dp) {
		final float scale = GmacsEnvi.appContext.getResources().getDisplayMetrics().density;
		// Adding 0.5f before truncating rounds positive results to the nearest pixel. For example,
		// 11dp at density 1.5 gives 16.5 + 0.5 = 17.
		return (int) (dp * scale + 0.5f);
	}

	public static int pixelToDip(float px) {
		final float scale = GmacsEnvi.appContext.getResources().getDisplayMetrics().density;
		return (int) (px / scale + 0.5f);
	}

	public static CommonPB.NetworkStatus getNetworkStatus(Context context) {
		// Stays NONE when there is no connected active network, or when that network is neither
		// Wi-Fi nor mobile.
		CommonPB.NetworkStatus networkStatus = CommonPB.NetworkStatus.NETWORK_STATUS_NONE;

		ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectMgr.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				networkStatus = CommonPB.NetworkStatus.NETWORK_STATUS_WIFI;
			} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				String typeName = info.getSubtypeName();
				GLog.d(TAG, "Network getSubtypeName : " + typeName);
				int subType = info.getSubtype();
				switch (subType) {
					case TelephonyManager.NETWORK_TYPE_1xRTT:
					case TelephonyManager.NETWORK_TYPE_CDMA:
					case TelephonyManager.NETWORK_TYPE_EDGE:
					case TelephonyManager.NETWORK_TYPE_IDEN:
					case TelephonyManager.NETWORK_TYPE_GPRS:
						networkStatus = CommonPB.NetworkStatus.NETWORK_STATUS_2G;
						break;
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
					case TelephonyManager.NETWORK_TYPE_EHRPD:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_HSPAP:
					case TelephonyManager.NETWORK_TYPE_UMTS:
						networkStatus = CommonPB.NetworkStatus.NETWORK_STATUS_3G;
						break;
					case TelephonyManager.NETWORK_TYPE_LTE:
						networkStatus = CommonPB.NetworkStatus.NETWORK_STATUS_4GLTE;
						break;
					// Subtypes not listed above fall back on the subtype name. The three 3G names
					// match case-insensitively, and anything else becomes WAP.
					default:
						if (typeName.equalsIgnoreCase("TD-SCDMA") || typeName.equalsIgnoreCase("WCDMA") || typeName.equalsIgnoreCase("CDMA2000")) {
							networkStatus = CommonPB.NetworkStatus.NETWORK_STATUS_3G;
						} else {
							networkStatus = CommonPB.NetworkStatus.NETWORK_STATUS_WAP;
						}
						break;
				}
				GLog.d(TAG, "Network getSubtype : " + subType);
			}
		}

		GLog.d(TAG, "Network Type : " + networkStatus);
		return networkStatus;
	}

	/**
	 * Converts the point to polar form with small position-dependent changes to radius and angle,
	 * then back to rectangular form plus fixed offsets. The result is {longitude, latitude}.
	 */
	public static double[] gmacsBdEncrypt(double lng_84, double lat_84) {
		double z = Math.sqrt(lng_84 * lng_84 + lat_84 * lat_84) + 0.00002 * Math.sin(lng_84
				* Math.PI * 3000.0 / 180.0);
		double theta = Math.atan2(lng_84, lat_84) + 0.000003 * Math.cos(lat_84 * Math.PI * 3000.0 / 180.0);
		double bd_lng = z * Math.sin(theta) + 0.0060;
		double bd_lat = z * Math.cos(theta) + 0.0065;
		return new double[]{bd_lng, bd_lat};
	}


	public void execute(Runnable runnable) {
		// Null runnables are ignored. Others run on the single pool thread, one at a time.
		if (runnable != null) {
			mThreadPoolExecutor.execute(runnable);
		}
	}
}
