// Stand-in for the QR scanner's CaptureActivity: a camera is a device, there is none here, so
// this screen scans nothing; a result handed back for it carries the text under EXTRA_RESULT.
package cn.hugo.android.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class CaptureActivity extends Activity {
    public static final String EXTRA_RESULT = "qrcode";

    public static void startActivityForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, CaptureActivity.class), requestCode);
    }

    public static String getResultQRCode(Intent data) {
        return data.getStringExtra(EXTRA_RESULT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("没有摄像头，无法扫码");
        setContentView(text);
    }
}
