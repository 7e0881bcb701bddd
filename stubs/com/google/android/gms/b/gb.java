// Stand-in for the ads SDK's internal marker annotation that cl_2 and cm carry (no registry serves it).
package com.google.android.gms.b;

public @interface gb {
}
