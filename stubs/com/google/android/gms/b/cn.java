// Stand-in for the ads SDK's internal downloader that cl drives (no registry serves it): it fetches nothing.
package com.google.android.gms.b;

public class cn {
    public void a(String url) {
    }

    public void b() {
    }
}
