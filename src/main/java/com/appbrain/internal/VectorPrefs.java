/*
 * Gathers statistics about installed apps, stores them in preferences, and rebuilds them on a
 * background thread. compute reads the currently cached vector as a fallback, lists installed
 * packages off the caller's thread and passes buildVector's result to the callback. VectorBuilder
 * counts packages whose installer is in a fixed set, tallies installs from the last 7 and 30 days,
 * and keeps the earliest qualifying install time. It also fills a two-slot flags array with
 * package-hash hits and three presence bits. read and write map the vector to separate preference
 * keys.
 */
package com.appbrain.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.appbrain.util.AppContext;
import com.appbrain.util.BackgroundExecutor;
import com.appbrain.util.CachedPrefs;
import com.appbrain.util.Callback;
import com.appbrain.util.ErrorReporter;
import com.appbrain.util.Hashes;
import com.appbrain.util.Packages;
import com.appbrain.util.Prefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Cached vector of installed-app statistics, stored in preferences.
 */
public final class VectorPrefs extends CachedPrefs.Value {

  private static final VectorPrefs instance = new VectorPrefs();

  /**
   * A feed vector is made up of attributes computed from the device's state.
   */
  static final class FeedVector {

    private final long ola;
    private final int ac;
    private final int ac7;
    private final int ac30;
    /**
     * Holds zero, one or two entries, since read and write handle only the first two.
     */
    private final int[] freqs;

    private FeedVector(long ola, int ac, int ac7, int ac30, int[] freqs) {
      this.ola = ola;
      this.ac = ac;
      this.ac7 = ac7;
      this.ac30 = ac30;
      this.freqs = freqs;
    }

    final long getOla() {
      return ola;
    }

    final int getAc() {
      return ac;
    }

    final int getAc7() {
      return ac7;
    }

    final int getAc30() {
      return ac30;
    }

    final int[] getFreqs() {
      return freqs;
    }
  }

  private VectorPrefs() {
    // The key name and 3600000 ms (one hour) are handed to the CachedPrefs base.
    super("pref_vector", 3600000L);
  }

  private static FeedVector buildVector(FeedVector defaultVector, List<PackageInfo> packageList) {
    VectorBuilder vectorBuilder = new VectorBuilder(defaultVector.getOla());
    // Up to two failing packages are skipped; the third failure reports the error and returns the
    // fallback vector, dropping all partial counts.
    int numExceptions = 0;
    PackageManager packageManager = Packages.getPackageManager();
    for (PackageInfo packageInfo : packageList) {
      try {
        String installPkg = packageManager.getInstallerPackageName(packageInfo.packageName);
        vectorBuilder.addPackage(packageInfo, installPkg);
      } catch (Throwable e) {
        numExceptions++;
        if (numExceptions == 3) {
          ErrorReporter.report("vectorfeed", e);
          return defaultVector;
        }
      }
    }
    // Fills flags[1]; flags[0] has already been counted package by package.
    vectorBuilder.computeFlags();
    return new FeedVector(vectorBuilder.earliestInstall, vectorBuilder.matchedCount,
        vectorBuilder.count7, vectorBuilder.count30, vectorBuilder.flags);
  }

  public static VectorPrefs getInstance() {
    return instance;
  }

  @Override
  protected Object read(Prefs from) {
    long ola = from.getLong("pref_ola", 0L);
    // -1 marks a count that was never stored.
    int ac = from.getInt("pref_ac", -1);
    int ac7 = from.getInt("pref_ac7", -1);
    int ac30 = from.getInt("pref_ac30", -1);
    int firstFreq = from.getInt("pref_f", -1);
    int[] freqs;
    // A second frequency is read only when the first exists, so pref_f2 stored without pref_f
    // yields an empty array.
    if (firstFreq >= 0) {
      int secondFreq = from.getInt("pref_f2", -1);
      if (secondFreq >= 0) {
        freqs = new int[] {firstFreq, secondFreq};
      } else {
        freqs = new int[] {firstFreq};
      }
    } else {
      freqs = new int[0];
    }
    return new FeedVector(ola, ac, ac7, ac30, freqs);
  }

  @Override
  protected void write(SharedPreferences.Editor to, Object data) {
    FeedVector vector = (FeedVector) data;
    to.putLong("pref_ola", vector.ola);
    to.putInt("pref_ac", vector.ac);
    to.putInt("pref_ac7", vector.ac7);
    to.putInt("pref_ac30", vector.ac30);
    if (vector.freqs.length > 0) {
      to.putInt("pref_f", vector.freqs[0]);
    }
    if (vector.freqs.length > 1) {
      to.putInt("pref_f2", vector.freqs[1]);
    }
  }

  @Override
  protected final void compute(final Callback finish) {
    // Read on the caller's thread before the background task starts, and returned unchanged if
    // building fails.
    final FeedVector defaultVector = (FeedVector) get();
    BackgroundExecutor.execute(new Runnable() {
      @Override
      public final void run() {
        List<PackageInfo> packageList = Packages.getInstalledPackages();
        finish.accept(buildVector(defaultVector, packageList));
      }
    });
  }

  /**
   * Helper class to build a feed vector.
   */
  private static final class VectorBuilder {
    private static final Set<String> installers;
    static {
      installers = new HashSet<String>(
          Arrays.asList("com.android.vending", "com.google.android.feedback"));
    }

    private final List<PackageInfo> packages = new ArrayList<PackageInfo>();

    private int count7;

    private int count30;

    private int matchedCount;

    /**
     * Index 0 counts packages whose name hash is in KnownPackageHashes; index 1 holds the bit mask
     * set by computeFlags.
     */
    private int[] flags = new int[2];

    private long earliestInstall;

    private final long cutoff7;

    private final long cutoff30;

    VectorBuilder(long usedEarliest) {
      // Seeded with the stored value so that the minimum carries over from one rebuild to the
      // next.
      earliestInstall = usedEarliest;
      // Example: with now = 3,000,000,000,000 ms, cutoff30 is 3,000,000,000,000 - 2,592,000,000 =
      // 2,997,408,000,000, and cutoff7 subtracts 604,800,000 instead. Each reads the clock
      // separately, so the two can be a few ms apart.
      cutoff30 = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000;
      cutoff7 = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000;
    }

    final void addPackage(PackageInfo packageInfo, String installPkg) {
      // A null installer name is not in the set, so such a package reaches only the hash check
      // below.
      if (installers.contains(installPkg)) {
        matchedCount++;
        long firstInstall = packageInfo.firstInstallTime;
        packages.add(packageInfo);
        // The comparison is strict, so an install exactly at a cutoff is not counted.
        if (firstInstall > cutoff30) {
          count30++;
        }
        if (firstInstall > cutoff7) {
          count7++;
        }
        // Replaces the stored minimum when it is at or below the threshold (such as the 0 that
        // read returns when nothing is stored) or when this install is earlier. System apps and
        // packages with no applicationInfo never qualify.
        if (firstInstall > 1199145600000L
            && (firstInstall < earliestInstall || earliestInstall <= 1199145600000L)
            && packageInfo.applicationInfo != null
            && (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
          // Keep the earliest install time of a non-system app installed after
          // 2008-01-01 (UTC).
          earliestInstall = firstInstall;
        }
      }
      // The hash is narrowed to int before lookup, and this check runs for every package, not only
      // those from matched installers.
      int hashedName = (int) Hashes.hash(packageInfo.packageName);
      if (KnownPackageHashes.HASHES.contains(hashedName)) {
        flags[0]++;
      }
    }

    final void computeFlags() {
      // Bit 1 is set when the named preference file has any entry, and bits 2 and 4 when
      // SdkUtil.isPresent finds the two decoded names. For example, only the second name present
      // gives 4.
      int flag0 = 0;
      if (AppContext.get().getSharedPreferences(EncodedStrings.decode(EncodedStrings.PREFS_MARKER),
          Context.MODE_PRIVATE).getAll().size() > 0) {
        flag0 |= 1;
      }
      if (SdkUtil.isPresent(EncodedStrings.decode(EncodedStrings.FIRST_MARKER))) {
        flag0 |= 2;
      }
      if (SdkUtil.isPresent(EncodedStrings.decode(EncodedStrings.SECOND_MARKER))) {
        flag0 |= 4;
      }
      flags[1] = flag0;
    }
  }
}
