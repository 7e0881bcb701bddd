package com.google.android.gms.b;

@gb
public class cl_2 extends he {

    final ii a;
    final cn b;
    private final String c;

    cl_2(ii adRequest, cn adRequestInfo, String str) {
        this.a = adRequest;
        this.b = adRequestInfo;
        this.c = str;
        com.google.android.gms.ads.internal.s.t().a(this);
    }

    public void a() {
        try {
            this.b.a(this.c);
        } finally {
            // In finally, so this runnable is posted even when the call above throws.
            hj.a.post(new Runnable() {
                public void run() {
                    com.google.android.gms.ads.internal.s.t().b(cl_2.this);
                }
            });
        }

    }

    public void b() {
        b.b();
    }
}
