/*
 * Scans external storage off the main thread for files under app cache, public cache and thumbnail
 * folders, then lists installed packages, and hands both to the owning fragment. doInBackground
 * first runs gatherFilesForCacheClean, which fills the three FilesToCleanStorage fields and sets
 * filesNumber and totalSize. getClenableApps then reads those fields, so the order matters.
 * Progress runs as one counter across both phases and reaches the fragment through
 * onProgressUpdate. The fragment is held only weakly and can be swapped by onConfigurationChanged,
 * so callbacks check that it is still there.
 */
package com.zalvenia.security.tasks.optimizations.files;

import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.widget.Toast;

import com.zalvenia.security.components.BaseOptimizeFrag;
import com.zalvenia.security.helpers.MOD;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OptimizeTask extends AsyncTask<Void, Integer, AppsAndFilesToClean> {

	/**
	 * Weak so a running scan does not keep a destroyed fragment alive; get() may return null at
	 * any time, hence the repeated checks.
	 */
	private WeakReference<BaseOptimizeFrag> fragmentRef;
	private List<ApplicationInfo> appsNum;

	/**
	 * Count of files listed; also the offset where package progress continues.
	 */
	private int filesNumber;
	/**
	 * Progress denominator of files plus installed packages, e.g. 100 files and 20 packages give
	 * 120.
	 */
	private int totalSize;

	/**
	 * Keyed by the first regex group; the same objects are passed into the result.
	 */
	private FilesToCleanStorage stage1Files;
	private FilesToCleanStorage stage2Files;
	private FilesToCleanStorage stage3Files;

	/**
	 * Running total added to by each CachePackState callback.
	 */
	private long packagesCacheSize;

	public OptimizeTask(BaseOptimizeFrag fragment) {
		fragmentRef = new WeakReference<BaseOptimizeFrag>(fragment);
	}

	@Override
	protected AppsAndFilesToClean doInBackground(Void... params) {
		// Must run first: it sets the stage stores and counters that getClenableApps reads.
		gatherFilesForCacheClean();

		return getClenableApps();
	}

	@Override
	protected void onPostExecute(final AppsAndFilesToClean apps) {
		// apps may be null when the fragment was gone during the scan.
		if (!isCancelled()) {
			super.onPostExecute(apps);

			if (fragmentRef.get() != null)
				fragmentRef.get().onCleanWarmUpComplete(apps);

		}
	}

	/**
	 * Called with the recreated fragment so later progress and the result reach the new instance.
	 */
	public void onConfigurationChanged(BaseOptimizeFrag fragment) {
		fragmentRef = new WeakReference<BaseOptimizeFrag>(fragment);
	}

	private void showToast(final String str) {
		// Once the fragment is gone there is nothing to show the toast on.
		final BaseOptimizeFrag fragment = fragmentRef.get();
		if (fragment == null)
			return;
		// doInBackground runs on a worker thread, so the toast is posted to the main looper.
		Handler handler = new Handler(fragment.getContext()
				.getMainLooper());

		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(fragment.getContext()
						.getApplicationContext(), str, Toast.LENGTH_LONG)
						.show();
			}
		});
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);

		// values[0] is steps done and values[1] the total, as sent by both scan phases.
		if (fragmentRef != null && fragmentRef.get() != null)
			fragmentRef.get().updateOptimizationProgress(values[0], values[1]);
	}

	private void gatherFilesForCacheClean() {
		List<File> files = null;
		try {
			// If this throws or yields null, the public directories below are listed instead.
			files = MOD.getListFiles(Environment.getExternalStorageDirectory());
		} catch (Exception e) {
		e.printStackTrace();
			showToast("error 51");
		}

		if (files == null) {
			try {
				files = getAllAvailiableFilesMethod2();
			} catch (Exception e) {
				e.printStackTrace();
				showToast("error 60");
			}
		}

		// 1
		final Pattern re1 = Pattern.compile("/Android/data/(.*?)/\\.?cache/");
		// 2
		final Pattern re2 = Pattern.compile("/storage/(.*?)/\\.public_cache/");
		// 3
		final Pattern re3 = Pattern.compile("/Android/data/(.*?)/\\.?thumb");

		// The patterns capture the segment before a cache folder: for
		// /storage/emulated/0/Android/data/com.example/.cache/a.tmp re1 gives com.example, re2
		// gives emulated for /storage/emulated/.public_cache/x, and re3 gives com.example for
		// .../Android/data/com.example/.thumbnails/y. The capture is lazy but may span slashes.
		stage1Files = new FilesToCleanStorage();
		stage2Files = new FilesToCleanStorage();
		stage3Files = new FilesToCleanStorage();

		filesNumber = files.size();
		int flags = PackageManager.GET_META_DATA | PackageManager.GET_SHARED_LIBRARY_FILES
				| PackageManager.GET_UNINSTALLED_PACKAGES;

		// Without the fragment there is no context for the package count, so the stores stay empty
		// and totalSize is not set.
		if (fragmentRef == null || fragmentRef.get() == null) {
			MOD.w("++++++++++++++++++++++++++ context is null");
			return;
		}

		totalSize = filesNumber
				+ MOD.getInstalledPackages(fragmentRef.get().getContext(), flags)
						.size();

		Matcher rres1, rres2, rres3;
		for (int i = 0; i < filesNumber; i++) {
			if (isCancelled())
				return;

			// Published before each file, so this phase ends at filesNumber - 1.
			publishProgress(i, totalSize);
			final String fpath = files.get(i).toString();
			// Each pattern is tested on its own, so one file can enter several stores, e.g.
			// /Android/data/a/cache/thumb.jpg matches re1 with a and re3 with a/cache.
			rres1 = re1.matcher(fpath);
			rres2 = re2.matcher(fpath);
			rres3 = re3.matcher(fpath);

			// 1
			if (rres1.find())
				try {
					stage1Files.add(rres1.group(1), files.get(i));
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			// 2
			if (rres2.find())
				try {
					stage2Files.add(rres2.group(1), files.get(i));
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}

			// 3
			if (rres3.find())
				try {
					stage3Files.add(rres3.group(1), files.get(i));
				} catch (IllegalStateException e) {
				}
		}

		// Logs how many files each stage collected.
		MOD.w("-------------------------- %d",
				stage1Files.getAllFilesAsArray().size());
		MOD.w("========================== %d",
				stage2Files.getAllFilesAsArray().size());
		MOD.w("++++++++++++++++++++++++++ %d",
				stage3Files.getAllFilesAsArray().size());
	}

	/**
	 * Each public directory is listed in its own try block, so a failure only skips that
	 * directory; the returned list may be empty but is a new list, not null.
	 */
	private List<File> getAllAvailiableFilesMethod2() {
		List<File> files = new ArrayList<File>();
		List<File> f;
		try {
			f = MOD.getListFiles(Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS));
			files.addAll(f);
		} catch (Exception e) {
			e.printStackTrace();
			showToast("error 115");
		}

		try {
			f = MOD.getListFiles(Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
			files.addAll(f);
		} catch (Exception e) {
			e.printStackTrace();
			showToast("error 123");
		}
		try {
			f = MOD.getListFiles(Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS));
			files.addAll(f);
		} catch (Exception e) {
			e.printStackTrace();
			showToast("error 132");
		}
		try {
			f = MOD.getListFiles(Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
			files.addAll(f);
		} catch (Exception e) {
			e.printStackTrace();
			showToast("error 141");
		}
		try {
			f = MOD.getListFiles(Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES));
			files.addAll(f);
		} catch (Exception e) {
			e.printStackTrace();
			showToast("error 150");
		}
		try {
			f = MOD.getListFiles(Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC));
			files.addAll(f);
		} catch (Exception e) {
			e.printStackTrace();
			showToast("error 159");
		}
		try {
			f = MOD.getListFiles(Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS));
			files.addAll(f);
		} catch (Exception e) {
			e.printStackTrace();
			showToast("error 168");
		}
		try {
			f = MOD.getListFiles(Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
			files.addAll(f);
		} catch (Exception e) {
			e.printStackTrace();
			showToast("error 177");
		}
		try {
			f = MOD.getListFiles(Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS));
			files.addAll(f);
		} catch (Exception e) {
			e.printStackTrace();
			showToast("error 186");
		}
		try {
			f = MOD.getListFiles(Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES));
			files.addAll(f);
		} catch (Exception e) {
			e.printStackTrace();
			showToast("error 194");
		}

		return files;
	}

	private void getCacheDir() {
		getClenableApps();
	}

	/**
	 * Builds the result only when AppDetails could be created from the fragment's context;
	 * otherwise, or if cancelled mid-loop, returns null.
	 */
	private AppsAndFilesToClean getClenableApps() {
		AppsAndFilesToClean appsAndFilesRes = null;
		ArrayList<AppDetails.PackageInfoStruct> res = null;

		if (fragmentRef != null && fragmentRef.get() != null) {
			AppDetails cAppDetails = new AppDetails(fragmentRef.get().getContext());
			res = cAppDetails.getPackages();
		}

		if (res != null) {

			ArrayList<String> apps = new ArrayList<String>();
			for (int m = 0; m < res.size(); m++) {
				if (isCancelled())
					return appsAndFilesRes;

				// Continues the shared counter, so with 100 files the first package reports 100 of
				// totalSize.
				publishProgress(filesNumber + m, totalSize);
				try {
					apps.add(res.get(m).pname);
				} catch (SecurityException e) {
					e.printStackTrace();
				}

			}

			// Package names and the three stage stores from the file scan are combined here.
			appsAndFilesRes = new AppsAndFilesToClean();
			appsAndFilesRes.apps = apps;
			appsAndFilesRes.stage1Files = stage1Files;
			appsAndFilesRes.stage2Files = stage2Files;
			appsAndFilesRes.stage3Files = stage3Files;

			MOD.w("++++ here");
		}

		return appsAndFilesRes;
	}

	/**
	 * Sums the sizes of files whose name or parent folder starts with a dot, e.g. /x/.cache/a,
	 * then logs that total and the sizes of the app's internal and external cache directories.
	 */
	private List<File> getAllTemporaryFiles() {
		List<File> files = MOD
				.getListFiles(Environment.getExternalStorageDirectory());
		long size = 0;
		for (int i = 0; i < files.size(); i++) {
			String[] parts = files.get(i).toString().split("/");
			int partsLen = parts.length;

			if (parts[partsLen - 1].startsWith(".")
					|| parts[partsLen - 2].startsWith("."))
				size += files.get(i).length();
		}

		MOD.w("Temp files size %s", MOD.convertToStringRepresentation(size));

		size = getFilesSize(fragmentRef.get().getContext().getCacheDir());
		MOD.w("getCacheDir size: %s",
				MOD.convertToStringRepresentation(size));

		size = getFilesSize(fragmentRef.get().getContext().getExternalCacheDir());
		MOD.w("getExternalCacheDir size: %s",
				MOD.convertToStringRepresentation(size));

		return null;
	}

	/**
	 * Adds up File.length() of each entry.
	 */
	private long getFilesSize(List<File> files) {
		long size = 0;
		for (File file : files) {
			size += file.length();
		}

		return size;
	}

	/**
	 * Total size of the files MOD.getListFiles returns for the directory.
	 */
	private long getFilesSize(File filePath) {
		return getFilesSize(MOD.getListFiles(filePath));
	}

	// Observer that adds up the cache size reported for each package
	public class CachePackState extends IPackageStatsObserver.Stub {

		/**
		 * Adds each reported cacheSize to the outer task's packagesCacheSize, whatever the value
		 * of succeeded.
		 */
		@Override
		public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
				throws RemoteException {
			MOD.w("%s Cache Size: %s, %d",
					pStats.packageName,
					MOD.convertToStringRepresentation(pStats.cacheSize),
					pStats.cacheSize);

			packagesCacheSize += pStats.cacheSize;

		}

	}

}
