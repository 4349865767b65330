/*
 * Single-method receiver of an untyped result; callers cast it themselves.
 */
package com.appbrain.util;

/**
 * Receives the result of an asynchronous operation.
 */
public interface Callback {

  void accept(Object result);
}
