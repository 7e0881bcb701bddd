// Stand-in for the ads SDK's internal background-task base that cl extends (no registry serves it).
package com.google.android.gms.b;

public abstract class he {
    public abstract void a();

    public void b() {
    }
}
