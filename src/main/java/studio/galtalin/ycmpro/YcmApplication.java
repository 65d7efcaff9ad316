package studio.galtalin.ycmpro;

import android.support.d.b;

/**
 * onCreate only delegates to the base class.
 */
public class YcmApplication extends b {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
