// Stand-in for Fabric's kit type (io.fabric.sdk.android.Kit): a service that Fabric.with starts.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

    protected abstract void onStart(Context context);
}
