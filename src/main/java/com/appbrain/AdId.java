/*
 * Wraps an ad slot index. of() accepts any int, and with no equals override two ids for the same
 * index compare by identity.
 */
package com.appbrain;

/**
 * Identifies an ad slot of the host app by its index.
 */
public final class AdId {

  private final int index;

  private AdId(int index) {
    this.index = index;
  }

  /**
   * Returns the id of the ad slot with the given index.
   */
  public static AdId of(int index) {
    return new AdId(index);
  }

  public int getIndex() {
    return index;
  }
}
