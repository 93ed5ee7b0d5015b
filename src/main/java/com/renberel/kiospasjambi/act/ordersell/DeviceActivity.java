/*
 * onCreate checks the input and the adapter, wires the two lists and the scan button, registers
 * discoveryReceiver, then either calls start at once or asks for permissions so that
 * onRequestPermissionsResult can call it. start fills pairedDevices from the bonded set; scan
 * fills newDevices through discoveryReceiver; a tap on either list hands the matching device to
 * print. print sends the bytes on a worker thread and posts the outcome to printed on the UI
 * thread, which stores the device address so the next start can offer that printer again. Each
 * device list and its string adapter are kept in step by position, so a tap index maps straight to
 * a BluetoothDevice.
 */
package com.renberel.kiospasjambi.act.ordersell;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomActivity;
import com.renberel.kiospasjambi.act.rtc.NotificationApiHelper;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

/**
 * Prints a receipt on a Bluetooth printer. The receipt comes ready as bytes (EXTRA_PRINT_DATA,
 * built by OrderSellDetailActivity). The screen lists the paired devices and, after a scan, the
 * devices found nearby; picking one connects to it (serial port profile), writes the bytes and
 * closes the screen with RESULT_OK. The last printer used is remembered: next time the screen
 * first offers to print on it again or to pick another device.
 */
public class DeviceActivity extends CustomActivity {
    private static final String TAG = DeviceActivity.class.getSimpleName();

    /**
     * The bytes to send to the printer (byte[]).
     */
    public static final String EXTRA_PRINT_DATA = "com.renberel.kiospasjambi.print_data";

    // Serial Port Profile, which receipt printers speak
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * SharedPreferences file and key for the address of the last device that printed without
     * error; written only in printed and read only in start.
     */
    private static final String PREF_NAME = "device";
    private static final String PREF_DEVICE_ADDRESS = "device_address";

    /**
     * Set in onCreate, which finishes before any listener is wired when there is no adapter, so
     * start, scan and print use it without a null check.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Besides holding the receipt, a non-null value here together with a non-null bluetoothAdapter
     * means discoveryReceiver was registered; onDestroy relies on that.
     */
    private byte[] printData;

    private ViewHolder viewHolder;
    /**
     * pairedDevices and newDevices run parallel to pairedAdapter and newAdapter: row i of a list
     * view shows the label of device i, so every add or clear is done on both.
     */
    private final ArrayList<BluetoothDevice> pairedDevices = new ArrayList<>();
    private final ArrayList<BluetoothDevice> newDevices = new ArrayList<>();
    private ArrayAdapter<String> pairedAdapter;
    private ArrayAdapter<String> newAdapter;
    /**
     * Set in print before the worker starts and cleared in printed, so taps during a print, from
     * either list or the reprint dialog, are ignored.
     */
    private boolean printing = false;

    /**
     * Runs on the main thread for both discovery broadcasts; a found device already paired or
     * already listed is dropped by address, so each device appears once across the two lists.
     */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null && !contains(pairedDevices, device) && !contains(newDevices, device)) {
                    newDevices.add(device);
                    newAdapter.add(label(device));
                    viewHolder.newTitle.setVisibility(View.VISIBLE);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                viewHolder.scanButton.setEnabled(true);
                viewHolder.scanButton.setText(getString(R.string.device_scan));
                // An empty scan turns the section header into a none-found message; scan puts the
                // normal text back on the next run.
                if (newDevices.isEmpty()) {
                    viewHolder.newTitle.setVisibility(View.VISIBLE);
                    viewHolder.newTitle.setText(getString(R.string.device_none_found));
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        viewHolder = new ViewHolder(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(null);

            CustomColor.changeBackgroundColor(this, toolbar);
            CustomColor.changeTextColorFont(this, viewHolder.toolbarText);
            viewHolder.toolbarText.setText(getString(R.string.device_title));
        }

        // Set up front so every exit except a successful print, the early finishes below included,
        // reports a cancel to the caller.
        setResult(RESULT_CANCELED);

        printData = getIntent().getByteArrayExtra(EXTRA_PRINT_DATA);
        // Returning here skips registering discoveryReceiver, which is why onDestroy checks
        // printData before unregistering.
        if (printData == null) {
            // nothing to print
            finish();
            return;
        }

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        // Also returns before registration; onDestroy's check on bluetoothAdapter matches this
        // exit.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.device_bluetooth_unavailable, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        pairedAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        newAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        viewHolder.pairedList.setAdapter(pairedAdapter);
        viewHolder.newList.setAdapter(newAdapter);
        viewHolder.newTitle.setVisibility(View.GONE);

        viewHolder.pairedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes pairedDevices directly because start filled it and
                // pairedAdapter in the same order.
                print(pairedDevices.get(position));
            }
        });
        viewHolder.newList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same pairing for found devices, kept in step by discoveryReceiver.
                print(newDevices.get(position));
            }
        });

        CustomColor.changeBackgroundColor(this, viewHolder.scanButton);
        viewHolder.scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scan();
            }
        });

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // From API 33 the exported flag must be given explicitly; the receiver is exported because
        // discovery broadcasts come from the system, not from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NotificationApiHelper.registerReceiver(this, discoveryReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(discoveryReceiver, filter);
        }

        // Without permissions, start waits for onRequestPermissionsResult.
        if (hasPermission()) {
            start();
        } else {
            ActivityCompat.requestPermissions(this, permissions(), ConstantRequests.REQUEST_PERMISSION_BLUETOOTH_CONNECT);
        }
    }

    /**
     * API 31 and later use the runtime Bluetooth permissions; older versions need fine location
     * for discovery, so the requested set depends on the OS version.
     */
    private String[] permissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    /**
     * True only when every permission of the current set is granted; label and scan also call it,
     * so device names are read only with permission.
     */
    private boolean hasPermission() {
        for (String permission : permissions()) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ConstantRequests.REQUEST_PERMISSION_BLUETOOTH_CONNECT) {
            // Checks the live permission state rather than grantResults, so a denial of any one
            // permission closes the screen; this also handles a request that scan re-issued.
            if (hasPermission()) {
                start();
            } else {
                Toast.makeText(this, R.string.device_permission_error, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Lists the paired devices; offers the printer used last time first.
     */
    @SuppressLint("MissingPermission")
    private void start() {
        // A disabled adapter only warns; the rest still runs and the user can turn Bluetooth on
        // and scan.
        if (!bluetoothAdapter.isEnabled()) {
            Toast.makeText(this, R.string.device_bluetooth_off, Toast.LENGTH_LONG).show();
        }

        // Cleared first because start can run more than once, for instance after scan asked for
        // permissions again, and must not list a device twice.
        pairedDevices.clear();
        pairedAdapter.clear();
        Set<BluetoothDevice> bonded = bluetoothAdapter.getBondedDevices();
        if (bonded != null) {
            for (BluetoothDevice device : bonded) {
                pairedDevices.add(device);
                pairedAdapter.add(label(device));
            }
        }
        viewHolder.pairedTitle.setText(getString(pairedDevices.isEmpty() ? R.string.device_none_paired : R.string.device_paired));

        String lastAddress = getSharedPreferences(PREF_NAME, MODE_PRIVATE).getString(PREF_DEVICE_ADDRESS, null);
        // Only a device still in the bonded set is offered; if the saved printer is no longer
        // paired no dialog appears, and choosing the negative button just dismisses it, leaving
        // the lists.
        if (lastAddress != null) {
            for (final BluetoothDevice device : pairedDevices) {
                if (lastAddress.equals(device.getAddress())) {
                    AlertDialog dialog = new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.order_sell_detail_print_confirm_title))
                            .setMessage(String.format(getString(R.string.order_sell_detail_print_confirm_message), label(device)))
                            .setPositiveButton(getString(R.string.order_sell_detail_print_receipt), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    print(device);
                                }
                            })
                            .setNegativeButton(getString(R.string.order_sell_detail_print_confirm_change_device), null)
                            .create();
                    dialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(this, dialog));
                    dialog.show();
                    // Stops at the first match so at most one dialog opens.
                    break;
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void scan() {
        // A scan tap without permission asks again; a grant then runs start, not scan, so the user
        // taps scan once more.
        if (!hasPermission()) {
            ActivityCompat.requestPermissions(this, permissions(), ConstantRequests.REQUEST_PERMISSION_BLUETOOTH_CONNECT);
            return;
        }
        // Results of the previous scan are dropped before the new one starts.
        newDevices.clear();
        newAdapter.clear();
        viewHolder.newTitle.setText(getString(R.string.device_new));
        viewHolder.newTitle.setVisibility(View.VISIBLE);

        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        // startDiscovery returns false when it cannot begin, such as with Bluetooth off, and the
        // button then stays enabled; otherwise it stays disabled until ACTION_DISCOVERY_FINISHED
        // re-enables it.
        if (bluetoothAdapter.startDiscovery()) {
            viewHolder.scanButton.setEnabled(false);
            viewHolder.scanButton.setText(getString(R.string.device_scanning));
        } else {
            Toast.makeText(this, R.string.device_bluetooth_off, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Connects to the device and writes the receipt, off the main thread.
     */
    @SuppressLint("MissingPermission")
    private void print(final BluetoothDevice device) {
        if (printing) {
            return;
        }
        printing = true;
        // Discovery is stopped before connecting, since an ongoing discovery slows Bluetooth
        // connections.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        Toast.makeText(this, String.format(getString(R.string.device_printing), label(device)), Toast.LENGTH_SHORT).show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean done = false;
                BluetoothSocket socket = null;
                try {
                    // connect and write block, which is why this runs on its own thread; any
                    // IOException on the way leaves done false.
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    socket.connect();
                    OutputStream out = socket.getOutputStream();
                    out.write(printData);
                    out.flush();
                    done = true;
                } catch (IOException e) {
                    Log.e(TAG, String.format("[%s] %s", "print", e.getMessage()));
                } finally {
                    // The socket is closed on both paths; an error while closing is only printed
                    // and does not change the result.
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Copied into a final local so the UI runnable can capture it.
                final boolean success = done;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        printed(device, success);
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the UI thread via runOnUiThread; clearing printing lets a failed attempt be retried
     * from the same lists, while a success saves the address and closes with RESULT_OK.
     */
    private void printed(BluetoothDevice device, boolean success) {
        printing = false;
        if (success) {
            SharedPreferences.Editor editor = getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit();
            editor.putString(PREF_DEVICE_ADDRESS, device.getAddress());
            editor.apply();

            Toast.makeText(this, R.string.device_print_success, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        } else {
            Toast.makeText(this, R.string.device_print_error, Toast.LENGTH_LONG).show();
        }
    }

    @SuppressLint("MissingPermission")
    private String label(BluetoothDevice device) {
        String name = null;
        if (hasPermission()) {
            name = device.getName();
        }
        return name != null ? String.format("%s\n%s", name, device.getAddress()) : device.getAddress();
    }

    /**
     * Matches by address so that separate BluetoothDevice objects for the same device count as
     * one.
     */
    private static boolean contains(ArrayList<BluetoothDevice> devices, BluetoothDevice device) {
        for (BluetoothDevice d : devices) {
            if (d.getAddress().equals(device.getAddress())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onDestroy() {
        // Mirrors onCreate: the receiver is registered only when both printData and
        // bluetoothAdapter are set, and unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        if (bluetoothAdapter != null && printData != null) {
            if (hasPermission() && bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
            unregisterReceiver(discoveryReceiver);
        }
        super.onDestroy();
    }

    /**
     * Looks up the views of activity_device once; it is built before the intent checks so the
     * toolbar is styled even when the screen finishes at once.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final TextView pairedTitle;
        public final ListView pairedList;
        public final TextView newTitle;
        public final ListView newList;
        public final Button scanButton;

        public ViewHolder(android.app.Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            pairedTitle = activity.findViewById(R.id.title_paired_devices);
            pairedList = activity.findViewById(R.id.paired_devices);
            newTitle = activity.findViewById(R.id.title_new_devices);
            newList = activity.findViewById(R.id.new_devices);
            scanButton = activity.findViewById(R.id.button_scan);
        }
    }
}
