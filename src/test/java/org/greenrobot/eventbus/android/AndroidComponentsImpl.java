package org.greenrobot.eventbus.android;

import org.greenrobot.eventbus.Logger;

/**
 * For tests until the eventbus Android library is on the classpath: eventbus-java refuses
 * register() where android.os.Looper has a main looper unless this class exists. Events here are
 * delivered on the posting thread.
 */
public class AndroidComponentsImpl extends AndroidComponents {
    public AndroidComponentsImpl() {
        super(new Logger.JavaLogger("EventBus"), null);
    }
}
