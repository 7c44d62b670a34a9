/*
 * The application object under Robolectric (named in robolectric.properties): it installs the
 * device stand-ins that a phone would have and Robolectric lacks, then runs the app as usual.
 */
package com.calvanex.display;

import android.app.Application;

public final class StandInApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        KeyStoreStandIn.install();
        DecoderStandIn.install();
        try {
            WifiStandIn.install(this);
        } catch (Exception unusable) {
            throw new IllegalStateException("phone.wifi", unusable);
        }
        registerActivityLifecycleCallbacks(new CompositorStandIn());
    }
}
