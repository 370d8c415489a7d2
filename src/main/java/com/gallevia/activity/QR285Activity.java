/*
 * Lets the user pick a Bluetooth printer, connects to it through PrinterPort, then fetches an
 * image by URL and sends it to the printer as a bitmap. startActivity passes the print and preview
 * URLs as extras. onCreate shows the preview, builds the PrinterPort with a toast-only listener
 * and opens the device list. onActivityResult parses the chosen device and connects, storing the
 * outcome in isConnected. printQrCode reuses a cached copy of the image or downloads it, then
 * sends it on a worker thread while the print button stays disabled.
 */
package com.gallevia.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.valretro.common.activity.CommonBaseActivity;
import com.valretro.common.util.DownloadUtil;
import com.valretro.common.util.PixUtil;
import com.valretro.common.util.ScreenUtil;
import com.valretro.common.util.SecurityUtil;
import com.valretro.qr285a.R;
import com.qr285.sdk.OnPrinterListener;
import com.qr285.sdk.PrinterPort;

import java.io.File;
import java.io.FileInputStream;

public class QR285Activity extends CommonBaseActivity {

    // Debugging
    private static final String TAG = "QR285Activity";

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE  = 1;
    private static final int REQUEST_ENABLE_BT       = 2;

    /**
     * Stays null on devices without Bluetooth, in which case onCreate finishes before printerPort
     * is created.
     */
    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Set only from the return value of printerPort.connect; the listener callbacks below never
     * change it.
     */
    private boolean isConnected    = false;
    private String  address        = "";
    private String  name           = "";
    private TextView status;
    private Button print;
    private ImageView image;
    private PrinterPort printerPort;

    /**
     * The full image that gets downloaded and printed; imagePreviewUrl is only displayed.
     */
    private String imageUrl;
    private String imagePreviewUrl;

    /**
     * The extra keys must match the ones read back in onCreate.
     */
    public static void startActivity(Context context, String imageUrl, String imagePreviewUrl) {
        Intent starter = new Intent(context, QR285Activity.class);
        starter.putExtra("imageUrl", imageUrl);
        starter.putExtra("imagePreviewUrl", imagePreviewUrl);
        context.startActivity(starter);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr285a_main);
        status = (TextView) findViewById(R.id.status);
        print = findViewById(R.id.button_print);
        image = findViewById(R.id.image);

        int[] screenSize = ScreenUtil.getScreenSize(this);
        // The preview is 100dp narrower than the screen, and its height keeps a 5:7 ratio.
        // Dividing before multiplying truncates, so a width of 983 gives 983/5=196, times 7 =
        // 1372.
        int width = screenSize[0] - PixUtil.dip2px(this, 100.0F);
        int height = width / 5 * 7;

        image.getLayoutParams().height = height;

        imageUrl = getIntent().getStringExtra("imageUrl");
	    imagePreviewUrl = getIntent().getStringExtra("imagePreviewUrl");

        Glide.with(getApplicationContext()).load(imagePreviewUrl).transition(DrawableTransitionOptions.withCrossFade(200)).into(image);

        // The Activity lifecycle runs onDestroy next without onStart, so onStart's adapter call is
        // not reached on this path.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        printerPort = new PrinterPort(this,new OnPrinterListener() {
            @Override
            public void onConnected() {
                Toast.makeText(QR285Activity.this, "连接成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onConnectedFail() {
                Toast.makeText(QR285Activity.this, "连接失败请重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void ondisConnected() {
	            Toast.makeText(QR285Activity.this, "连接断开", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void ondisConnectedFail() {

            }

            @Override
            public void onAbnormaldisconnection() {
	            Toast.makeText(QR285Activity.this, "打印机异常断开", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onsateOFF() {
	            Toast.makeText(QR285Activity.this, "蓝牙关闭", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onsateOn() {
	            Toast.makeText(QR285Activity.this, "蓝牙开启", Toast.LENGTH_SHORT).show();
            }
        } );
	    // The chosen device comes back in onActivityResult under REQUEST_CONNECT_DEVICE.
	    scanDevice();
    }

    @Override
    public void onStart() {
        super.onStart();

        // If BT is not on, request that it be enabled.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            case REQUEST_CONNECT_DEVICE:
                if (resultCode == RESULT_OK) {
                        // Any existing connection is dropped before the new address is used, so
                        // isConnected is false when the block below checks it.
                        if(isConnected & printerPort!=null){
                            printerPort.disconnect();
                            isConnected = false;
                        }

                        // The extra holds the device name followed by its 17-character address
                        String info = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                        // The last 17 characters are the address and the rest is the name. For
                        // "Printer\n00:11:22:33:44:55" the name is "Printer\n", whose newline is
                        // stripped when it is shown.
                        address = info.substring(info.length()-17);
                        name    = info.substring(0,info.length()-17);

                    if(!isConnected ){
                        // The assignment stores connect's result and tests it; the status text
                        // changes only on success.
                        if ((isConnected = printerPort.connect(address))) {
                            status.setText("已连接" + name.replaceAll("\n",""));
                        }else{
                            isConnected = false;
                        }
                    }
                }
                break;
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate finished early for a missing adapter.
        if (printerPort != null) {
            printerPort.disconnect();
        }
    }

    private void scanDevice(){
        // Launch the DeviceListActivity to see devices and do scan
        Intent serverIntent = new Intent(this, DeviceListActivity.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
    }

    /**
     * Runs printerLocationAuto on a new thread, keeping the printer call off the UI thread.
     */
    public void adjustDevice(View view) {

        new Thread(new Runnable() {
            public void run() {
                printerPort.printerLocationAuto();
            }
        }).start();
    }

	public void printQrCode(View view) {
		File dir = new File(getFilesDir().getAbsolutePath() +"/app/img" );
		if (!dir.exists()){
			dir.mkdirs();
		}
		// The file is named after the MD5 of imageUrl, so printing the same URL again reuses the
		// earlier download.
		String imagePath = dir.getAbsolutePath() + "/" + SecurityUtil.md5(imageUrl);
		File file = new File(imagePath);
		// When the file already exists, downloadImage calls onComplete immediately, before
		// returning.
		downloadImage( file, new DownloadUtil.DownloadListener() {
			@Override
			public void onStart() {
				Toast.makeText(QR285Activity.this, "开始下载图片请稍后", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onProgress(int progress) {

			}

			@Override
			public void onComplete() {
				try {
					Toast.makeText(QR285Activity.this, "开始打印", Toast.LENGTH_SHORT).show();
					// If opening the file throws, control reaches the catch before the button is
					// disabled, so the button stays usable.
					FileInputStream io = new FileInputStream(file);
					final Bitmap bmp = new BitmapDrawable(io).getBitmap();
					// Disabled until the send result is known. Both branches below re-enable it on
					// the UI thread.
					print.setEnabled(false);
					new Thread(new Runnable() {
						public void run() {
							int currentdarkness = 2;//打印密度
							int currentspace = 10; //图片间隔
							printerPort.setDensity(currentdarkness, currentspace);
							printerPort.printBitmap(bmp);
							// Any reply other than "OK" within the 10000 wait is reported as a
							// failure.
							if (printerPort.getSendResult(10000).equals("OK")){
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										// Runs only after a successful send, before the button is
										// re-enabled.
										printerPort.adjustPositionAuto(80);
										print.setEnabled(true);
										Toast.makeText(QR285Activity.this, "发送成功", Toast.LENGTH_SHORT).show();
									}
								});
							}else {
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										print.setEnabled(true);
										Toast.makeText(QR285Activity.this, "发送失败", Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					}).start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailed(int errorCode, String errorMsg) {
				Toast.makeText(QR285Activity.this, "下载图片失败请重试", Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void downloadImage(final File file, DownloadUtil.DownloadListener downloadListener){
	    // Only existence is checked; any file already at this path counts as a finished download.
	    if (file.exists()){
		    downloadListener.onComplete();
	    }else {
		    DownloadUtil.download(QR285Activity.this, imageUrl, file.getAbsolutePath(), downloadListener);
	    }
    }


}
