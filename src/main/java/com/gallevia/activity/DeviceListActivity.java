/*
 * Shows the phone's paired Bluetooth devices in a list and returns the one the user taps to the
 * caller as the activity result. onCreate sets up the list and its click handler first, then fills
 * the adapter through showBondedDevices. On Android 12 and later it does this only after the
 * connect permission is granted; if the permission is refused, a toast appears and the list stays
 * unfilled. The adapter is the state shared by the filling code and the click handler, and
 * RESULT_CANCELED stands until a tap replaces it with RESULT_OK.
 */
package com.gallevia.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valretro.common.activity.CommonBaseActivity;
import com.valretro.common.activity.PermissionListener;
import com.valretro.qr285a.R;

/**
 * Lists the paired Bluetooth devices; the chosen one goes back as "name\naddress" under
 * EXTRA_DEVICE_ADDRESS, the address being its last 17 characters.
 */
public class DeviceListActivity extends CommonBaseActivity {

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    /**
     * Each entry is the display string "name\naddress", and the same text is what goes back in the
     * result.
     */
    private ArrayAdapter<String> devices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        // Nothing chosen until a device is tapped.
        setResult(RESULT_CANCELED);

        devices = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = (ListView) findViewById(R.id.devices);
        listView.setAdapter(devices);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The entry is read from the adapter at tap time, so the returned text is exactly
                // what the tapped row showed, name included.
                intent.putExtra(EXTRA_DEVICE_ADDRESS, devices.getItem(position));
                setResult(RESULT_OK, intent);
                // Finishing right away delivers the RESULT_OK intent to the caller; no second pick
                // is possible on this screen.
                finish();
            }
        });

        // Android 12 and later ask for the connect permission before paired devices can be read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            needPermissions(new PermissionListener() {
                @Override
                public void onPermissionSuccess() {
                    showBondedDevices();
                }

                @Override
                public void onPermissionFail() {
                    Toast.makeText(DeviceListActivity.this, "连接打印机需要蓝牙权限", Toast.LENGTH_SHORT).show();
                }
            }, "android.permission.BLUETOOTH_CONNECT");
        } else {
            showBondedDevices();
        }
    }

    private void showBondedDevices() {
        // Only devices already bonded are listed; no discovery scan is started, so an unpaired
        // device never appears.
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            devices.add(device.getName() + "\n" + device.getAddress());
        }
        // The empty view is set once, after the loop. On the refused-permission path this method
        // never runs, so the empty view keeps the visibility its layout gives it.
        findViewById(R.id.empty).setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
