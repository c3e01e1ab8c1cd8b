/*
 * Do-nothing singleton listener that silently drops both results and errors.
 */
package com.fennotor.mobile.sdk.listener;

import com.fennotor.btle.packet.Packet;

public final class NullArmbandListener implements ArmbandListener<Packet> {

  private static final ArmbandListener<Packet> INSTANCE = new NullArmbandListener();

  private NullArmbandListener() { }

  @Override
  public void onSuccess(final Packet response) {}

  @Override
  public void onError(final Exception e) {}

  @SuppressWarnings(value = { "unchecked" })
  public static <T extends Packet> ArmbandListener<T> instance() {
    // One shared instance serves every packet subtype; the unchecked cast holds because neither
    // method reads its argument.
    return (ArmbandListener<T>) INSTANCE;
  }
}
