// Stand-in for the ads SDK's internal ad object a cl task belongs to (no registry serves it).
package com.google.android.gms.b;

public class ii {
}
