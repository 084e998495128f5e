/*
 * Reacts to Bluetooth link broadcasts for keyboards picked out by device class and address prefix.
 * When such a keyboard connects, its address is recorded, a toast is shown and a
 * BluetoothConnectionTask is posted to run one second later. When a matching or recorded device
 * disconnects, its address is dropped, a toast is shown and the same delayed task is posted. The
 * static address list is shared by every receiver instance in the process.
 */
package com.garnelix.keyboard.look_ten;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens for connections and disconnections of known bluetooth keyboards.
 */
public class BluetoothReceiver extends BroadcastReceiver {

    //Oem device names
    private static final String[] deviceNames = new String[]{"Keyboard Folio", "PRO Keyboard Case"};

    //Addresses of connected keyboards
    private static List<String> connectedAddresses = new ArrayList<>();

    /**
     * Only the hardware address decides the match, so the device name and class are not checked
     * here.
     */
    public static boolean isKnownDevice(BluetoothDevice device) {
        return isKnownAddress(device.getAddress());
    }

    // Matches the vendor address prefixes
    public static boolean isKnownAddress(String addr) {
        // A null address gives false. The prefix check is case-sensitive, so "34:88:5D:01:02:03"
        // matches but the lowercase form does not.
        return (addr != null && (addr.startsWith("00:1F:20") || addr.startsWith("34:88:5D")));
    }

    /**
     * Requires both a keyboard class (plain or combined with pointing) and a known prefix, so a
     * pointing-only device with a known prefix is rejected.
     */
    public static boolean isKeyboardDevice(BluetoothDevice device) {
        BluetoothClass bclass = device.getBluetoothClass();
        int majorDeviceClass = bclass.getMajorDeviceClass();
        int deviceClass = bclass.getDeviceClass();
        Log.d("BluetoothReceiver", "Major Device Class:"+majorDeviceClass+ ", Device Class:"+deviceClass);

        return ((deviceClass == BluetoothClass.Device.PERIPHERAL_KEYBOARD) ||
                (deviceClass == BluetoothClass.Device.PERIPHERAL_KEYBOARD_POINTING)) &&
                (isKnownDevice(device));

    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        Resources res = context.getResources();
        String action = intent.getAction();
        // Get the BluetoothDevice object from the Intent
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        //Runs delayed after a keyboard connects or disconnects
        Runnable task = new BluetoothConnectionTask(this, device, action, context);
        if (BluetoothDevice.ACTION_FOUND.equals(action)
                || BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            // Discovery events are ignored
            return;
        }

        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            // Device is now connected
            Log.d("BluetoothReceiver", "BT device connection: " + device.getAddress() + " " + device.getName());
            // Nothing here checks whether the address is already in the list, so repeated
            // connections of one keyboard add duplicate entries.
            if (isKeyboardDevice(device)) {
                //keep track of successful connection
                connectedAddresses.add(device.getAddress());
                Toast.makeText(context, res.getString(R.string.bluetooth_connected), Toast.LENGTH_LONG).show();
                //post-delay the call
                Handler handler = new Handler();
                // The task runs one second (1000 ms) after the connection broadcast.
                handler.postDelayed(task, 1000);
            }
            return;
        }
        if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
            return;
        }
        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            // Case-insensitive linear search. i ends at the first match or equals the list size
            // when nothing matches. For example, with list [A, B], device B gives 1 and an unknown
            // device gives 2.
            int i = 0;
            for (String s : connectedAddresses) {
                if (s.equalsIgnoreCase(device.getAddress())) {
                    break;
                }
                i++;
            }
            // A recorded address is handled even if the class and prefix check fails now.
            if (isKeyboardDevice(device) || (!connectedAddresses.isEmpty() && i < connectedAddresses.size())) {
                //forget the address if it was tracked
                if (i < connectedAddresses.size()) {
                    Log.d("BluetoothReceiver", "Remove "+connectedAddresses.get(i));
                    // Removing by index drops only the first matching entry, so duplicates from
                    // repeated connects remain.
                    connectedAddresses.remove(i);
                }
                Toast.makeText(context, res.getString(R.string.bluetooth_removed), Toast.LENGTH_LONG).show();
                //post-delay the call
                Handler handler = new Handler();
                handler.postDelayed(task, 1000);
            }
        }
    }
}
