/*
 * Barcode capture screen that takes all of its scanning behaviour unchanged from the library's
 * CaptureActivity.
 */
package com.norrevik.fabipda.activities;

import com.journeyapps.barcodescanner.CaptureActivity;

public class AnyOrientationCaptureActivity extends CaptureActivity {
}
