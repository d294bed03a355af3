/*
 * Callback that receives the connected device once a connection attempt finishes.
 */
package com.solrodor.devices;

public interface DeviceConnectionHandler {
  public void onComplete(ConnectedDevice device);
}
