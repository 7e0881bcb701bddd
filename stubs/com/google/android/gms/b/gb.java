// Stand-in for the ads SDK's internal marker annotation that cl and cm carry (no registry serves it).
package com.google.android.gms.b;

public @interface gb {
}
