/*
 * Receives a server time string, or an I/O failure with a message.
 */
package com.fennotor.mobile.sdk.listener;

import java.io.IOException;

public interface ServerTimeListener {
  void onSuccess(String time);
  void onError(IOException exception, String message);
}
