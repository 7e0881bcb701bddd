// Stand-in for the ads SDK's internal main-thread handler holder (no registry serves it).
package com.google.android.gms.b;

import android.os.Handler;
import android.os.Looper;

public class hj {
    public static final Handler a = new Handler(Looper.getMainLooper());
}
