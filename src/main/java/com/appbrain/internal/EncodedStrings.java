// Stand-in: the real encoded strings are hidden data that these sources don't hold. The markers
// are opaque placeholder tokens, and decode hands its argument back as it is.
package com.appbrain.internal;

/**
 * Static holder only; the private constructor keeps it from being instantiated.
 */
final class EncodedStrings {

  static final String PREFS_MARKER = "encoded_prefs_marker";
  static final String FIRST_MARKER = "encoded_first_marker";
  static final String SECOND_MARKER = "encoded_second_marker";

  private EncodedStrings() {
  }

  /**
   * Hands its argument back unchanged, so decode(PREFS_MARKER) equals PREFS_MARKER and a null
   * argument comes back as null.
   */
  static String decode(String encoded) {
    return encoded;
  }
}
