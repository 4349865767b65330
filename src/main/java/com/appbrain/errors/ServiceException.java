/*
 * Checked failure of a server call; the cause may be null, as it is for an HTTP status error.
 */
package com.appbrain.errors;

/**
 * The server could not be reached or answered with an error.
 */
public class ServiceException extends Exception {

  public ServiceException(String message, Throwable cause) {
    super(message, cause);
  }
}
