/*
 * Tests how VectorPrefs builds its FeedVector from installed packages and when it rebuilds it.
 * Each test installs packages through Robolectric's package manager. A rebuild is forced by
 * backdating the build time kept under pref_vector past an hour. get() returns the stored vector
 * at once and rebuilds afterwards, so rebuild waits for pref_vector to advance before reading
 * again. tearDown clears the static KnownPackageHashes set that the first test fills.
 */
package com.appbrain.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import adserver.StubAdServer;

import com.appbrain.TestHost;
import com.appbrain.util.Hashes;
import com.appbrain.util.PreferenceStore;
import com.appbrain.util.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VectorPrefsTest {

  private static final long DAY = 24L * 3600 * 1000;

  private StubAdServer server;

  @Before
  public void setUp() throws Exception {
    server = TestHost.setUp(true);
    // Wait for the vector that the start's update asked for.
    TestHost.await(() -> prefs().getLong("pref_vector", 0L) > 0L);
  }

  @After
  public void tearDown() {
    server.stop();
    KnownPackageHashes.HASHES.clear();
  }

  private static Prefs prefs() {
    return PreferenceStore.getInstance().getPrefs();
  }

  private static void install(String name, long daysAgo, boolean system, String installer) {
    PackageInfo info = new PackageInfo();
    info.packageName = name;
    info.firstInstallTime = System.currentTimeMillis() - daysAgo * DAY;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = name;
    info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
    PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
    shadowOf(packages).installPackage(info);
    packages.setInstallerPackageName(name, installer);
  }

  /** Makes the stored vector older than its max age and waits for the rebuild. */
  private static VectorPrefs.FeedVector rebuild() throws Exception {
    // 3601 seconds is one second past the hour that the second test probes with 3599.
    long built = System.currentTimeMillis() - 3601 * 1000L;
    PreferenceStore.commit(prefs().edit().putLong("pref_vector", built));
    VectorPrefs.getInstance().get();
    TestHost.await(() -> prefs().getLong("pref_vector", 0L) > built);
    return (VectorPrefs.FeedVector) VectorPrefs.getInstance().get();
  }

  @Test
  public void vectorCountsInstalledPackages() throws Exception {
    // Only the three packages from com.android.vending or com.google.android.feedback count toward
    // ac. By install age, one is within 7 days and two within 30. ola matches the 20-day package,
    // not the older system one.
    install("com.example.recent", 3, false, "com.android.vending");
    install("com.example.month", 20, false, "com.google.android.feedback");
    install("com.example.system", 60, true, "com.android.vending");
    install("com.example.other", 1, false, "com.example.store");
    // With this hash and the marked preferences file set up, freqs[0] and freqs[1] are each
    // expected to be 1.
    KnownPackageHashes.HASHES.add((int) Hashes.hash("com.example.other"));
    RuntimeEnvironment.getApplication()
        .getSharedPreferences(EncodedStrings.decode(EncodedStrings.PREFS_MARKER),
            Context.MODE_PRIVATE)
        .edit().putInt("x", 1).commit();

    VectorPrefs.FeedVector vector = rebuild();
    assertEquals(3, vector.getAc());
    assertEquals(1, vector.getAc7());
    assertEquals(2, vector.getAc30());
    long ola = vector.getOla();
    // The one-minute tolerance absorbs the clock moving between build and check.
    assertEquals(20 * DAY, System.currentTimeMillis() - ola, 60 * 1000L);
    assertEquals(1, vector.getFreqs()[0]);
    assertEquals(1, vector.getFreqs()[1]);
  }

  @Test
  public void vectorIsRebuiltOnlyWhenOlderThanAnHour() throws Exception {
    install("com.example.first", 3, false, "com.android.vending");
    // Just under the hour, so get() keeps the old vector (ac 0, built before the install) and
    // leaves pref_vector untouched.
    long young = System.currentTimeMillis() - 3599 * 1000L;
    PreferenceStore.commit(prefs().edit().putLong("pref_vector", young));
    assertEquals(0, ((VectorPrefs.FeedVector) VectorPrefs.getInstance().get()).getAc());
    Thread.sleep(200);
    assertEquals(young, prefs().getLong("pref_vector", 0L));
    assertEquals(1, rebuild().getAc());
  }
}
