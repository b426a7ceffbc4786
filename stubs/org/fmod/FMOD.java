// A small stand-in written for this project, replacing the FMOD sound engine's Android entry
// point. There is no sound device here, so there is nothing to open or close.
package org.fmod;

import android.content.Context;

public final class FMOD {

    public static void init(Context context) {
    }

    public static void close() {
    }
}
