/*
 * Activity that shows a continuous barcode scanner and returns the first decoded text to its
 * caller. It returns the text as extra "code" with RESULT_OK. The back arrow, a tap on the
 * activation text and the back key all finish with RESULT_CANCELED and extra "message" set to
 * "noQrScanned". Header, footer and prompt texts come from optional intent extras. The status bar
 * is shown and tinted on Lollipop and later.
 */
package uy.com.zalrolio.icbanking;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

public class ScanQr extends AppCompatActivity {

    /**
     * decodeContinuous keeps delivering results, so this flag keeps only the first one.
     * resumeScanner clears it.
     */
    boolean isScanDone;
    DecoratedBarcodeView dbvScanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qr);

        TextView headerText = (TextView) findViewById(R.id.headerText);
        TextView footerText = (TextView) findViewById(R.id.footerText);
        TextView activationQrText = (TextView) findViewById(R.id.txtActivation);
        TextView scanQrText = (TextView) findViewById(R.id.txtScanQR);
        dbvScanner = (DecoratedBarcodeView) findViewById(R.id.dbv_barcode);

        // With no extras, the four texts keep their layout values. Each key is read separately.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            headerText.setText(bundle.getString("headerText"));
            footerText.setText(bundle.getString("footerText"));
            scanQrText.setText(bundle.getString("scanQR"));
            activationQrText.setText(bundle.getString("activation"));
        }

        // Clears the scanner's status line.
        dbvScanner.setStatusText("");

        dbvScanner.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                if (isScanDone) {
                    return;
                }
                isScanDone = true;
                // The result is set and finish is requested before the beep. The beep uses the
                // application context, which does not depend on the finishing activity.
                returnQrResult(result.getText());
                beepSound();
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {

            }
        });

        showStatusBarAndSetColor();

        ImageView backArrow = (ImageView) findViewById(R.id.backArrow);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving by the arrow counts as no scan, just like the back key.
                returnQrResult("");
            }
        });

        activationQrText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnQrResult("");
            }
        });

    }

    // An empty result means nothing was scanned and the activity is cancelled
    private void returnQrResult(String result){
        Intent resultIntent = new Intent();
        // Example: a scanned "ABC" returns RESULT_OK with code "ABC". A barcode whose text is
        // empty would be reported as cancelled, like a back press.
        if(!"".equals(result)){
            resultIntent.putExtra("code", result);
            setResult(Activity.RESULT_OK, resultIntent);
        }
        else{
            resultIntent.putExtra("message", "noQrScanned");
            setResult(Activity.RESULT_CANCELED, resultIntent);
        }
        this.finish();
    }

    protected void beepSound(){
        // Any failure, including a missing default notification sound, is only logged, and the
        // scan result already set still stands.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
            ringtone.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeScanner();
    }

    protected void resumeScanner() {
        // Cleared on each resume, so coming back to the activity accepts a new scan.
        isScanDone = false;
        if(!dbvScanner.isActivated()) {
            dbvScanner.resume();
        }
    }

    protected void pauseScanner() {
        dbvScanner.pause();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseScanner();
    }


    @Override
    public void onBackPressed() {
        // Setting the result first makes the cancelled result carry the noQrScanned message.
        returnQrResult("");
        super.onBackPressed();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showStatusBarAndSetColor() {
        Window window = getWindow();
        // Clearing fullscreen makes the status bar visible. On versions before Lollipop this is
        // the only change.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // The colour is opaque (alpha 255) and is used both for the status bar and for the
            // task description in the recents list, which has no label or icon.
            int color = Color.argb(255, 20, 82, 59);

            window.setStatusBarColor(color);

            ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(null, null, ColorUtils.setAlphaComponent(color, 255));
            this.setTaskDescription(taskDescription);
        }
    }
}
