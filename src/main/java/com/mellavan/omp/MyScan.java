package com.mellavan.omp;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * 扫码界面：zxing-android-embedded 的 CaptureActivity，结果按 IntentIntegrator 的方式交回
 */
public class MyScan extends CaptureActivity {
}
