/*
 * Pairing outcomes: device found in pairing mode, none found, or confirmation timed out.
 */
package com.fennotor.mobile.sdk.listener;

import com.fennotor.mobile.sdk.GeckoDevice;

public interface PairingListener {
  void onDeviceFoundInPairingMode(GeckoDevice device);
  void noDeviceFound();
  void confirmationTimeout(GeckoDevice device);
}
