/*
 * Callback receiving either a typed armband response or an exception.
 */
package com.fennotor.mobile.sdk.listener;

public interface ArmbandListener<T> {
  void onSuccess(T response);
  void onError(Exception e);
}
