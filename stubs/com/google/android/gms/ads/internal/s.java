// Stand-in for the ads SDK's internal accessor of the task registry cm (no registry serves it).
package com.google.android.gms.ads.internal;

import com.google.android.gms.b.cm;

public class s {
    private static final cm registry = new cm();

    public static cm t() {
        return registry;
    }
}
