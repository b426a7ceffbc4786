// A small stand-in written for this project, replacing the FMOD sound engine's Android entry
// point. There is no sound device here, so init/close only keep the engine's state.
package org.fmod;

import android.content.Context;

public final class FMOD {

    private static Context appContext;

    private FMOD() {
    }

    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized void close() {
        appContext = null;
    }
}
