// Stand-in for the fitpolo band SDK's connection listener (see MokoSupport).
package com.fitpolo.support.callback;

public interface MokoConnStateCallback {
    void onConnectSuccess();

    void onDisConnected();

    void onConnTimeout(int reConnCount);
}
