/*
 * Application class based on MultiDexApplication; onCreate adds nothing beyond the superclass.
 */
package studio.galtalin.ycmpro;

import android.support.multidex.MultiDexApplication;

public class YcmApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
