/*
 * Thin access to the package manager of the stored app context, which must be set first; installed
 * packages are listed with flags 0, so no optional details are requested.
 */
package com.appbrain.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * Access to the installed packages.
 */
public final class Packages {

  private Packages() {
  }

  public static PackageManager getPackageManager() {
    return AppContext.get().getPackageManager();
  }

  public static List<PackageInfo> getInstalledPackages() {
    return getPackageManager().getInstalledPackages(0);
  }
}
