/*
 * The same input always gives the same hash, and an empty string returns the starting constant.
 */
package com.appbrain.util;

/**
 * A fixed 64-bit string hash (FNV-1a over the UTF-16 chars).
 */
public final class Hashes {

  private Hashes() {
  }

  public static long hash(String value) {
    long hash = 0xcbf29ce484222325L;
    for (int i = 0; i < value.length(); i++) {
      // Whole UTF-16 chars, not bytes, are mixed in.
      hash ^= value.charAt(i);
      // The multiply wraps modulo 2^64 on overflow.
      hash *= 0x100000001b3L;
    }
    return hash;
  }
}
