/*
 * The constructor registers the new object through s.t().a; a() calls b.a with the stored url and
 * then, in a finally block, posts a Runnable that passes this object to s.t().b, whether or not
 * that call threw; b() forwards to b.b().
 */
package com.google.android.gms.b;

@gb
public class cl extends he {

    final ii a;
    final cn b;
    private final String c;

    cl(ii adRequest, cn downloader, String url) {
        this.a = adRequest;
        this.b = downloader;
        this.c = url;
        com.google.android.gms.ads.internal.s.t().a(this);
    }

    public void a() {
        try {
            this.b.a(this.c);
        } finally {
            // In finally, so this runnable is posted even when the call above throws.
            hj.a.post(new Runnable() {
                public void run() {
                    com.google.android.gms.ads.internal.s.t().b(cl.this);
                }
            });
        }

    }

    public void b() {
        b.b();
    }
}
