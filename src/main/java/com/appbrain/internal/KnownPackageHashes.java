// Stand-in: the real hashes are hidden data that these sources don't hold. The set is empty;
// tests may fill it.
package com.appbrain.internal;

import java.util.HashSet;
import java.util.Set;

final class KnownPackageHashes {

  /**
   * Shared, mutable and unsynchronized; it starts empty, so any membership check fails until
   * something adds to it.
   */
  static final Set<Integer> HASHES = new HashSet<Integer>();

  private KnownPackageHashes() {
  }
}
