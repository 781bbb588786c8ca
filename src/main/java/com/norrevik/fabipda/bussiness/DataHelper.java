package com.norrevik.fabipda.bussiness;

import android.content.Context;

/**
 * Order helper created once by App and handed to screens and holders; it holds no state of its
 * own.
 */
public class DataHelper {

    public DataHelper(Context context) {
    }
}
