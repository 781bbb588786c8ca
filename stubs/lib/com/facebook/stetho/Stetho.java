// Stand-in for Facebook's Stetho, which no registry serves: only the member the app calls.
// Stetho is a developer inspection tool, so initialising it is a no-op here.
package com.facebook.stetho;

import android.content.Context;

public final class Stetho {
    private Stetho() {
    }

    public static void initializeWithDefaults(Context context) {
    }
}
