package com.alvonix.opconnect.profile.scan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.alvonix.opconnect.R;

/**
 * The QR code scanner: once it receives the text of a scanned code it returns it to the screen that
 * opened it, as the extra SCAN_RESULT of a RESULT_OK result. Going back returns RESULT_CANCELED.
 */
public class SimpleScannerActivity extends Activity {

    public static final String SCAN_RESULT = "SCAN_RESULT";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView prompt = new TextView(this);
        prompt.setGravity(Gravity.CENTER);
        prompt.setText(R.string.scanQRCodeSentence);
        setContentView(prompt);
    }

    /**
     * Receives the text of a scanned code and returns it.
     * @param scannedText the text the code holds
     */
    public void handleResult(String scannedText) {
        Intent result = new Intent();
        result.putExtra(SCAN_RESULT, scannedText);
        setResult(RESULT_OK, result);
        finish();
    }
}
