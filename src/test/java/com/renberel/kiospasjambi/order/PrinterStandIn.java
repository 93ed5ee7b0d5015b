package com.renberel.kiospasjambi.order;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * Stand-in for a Bluetooth receipt printer (a device, not to be had here): the socket that the
 * app opens to the printer connects at once and keeps every byte written to it.
 */
@Implements(BluetoothSocket.class)
public class PrinterStandIn extends ShadowBluetoothSocket {
    /** What the printer received. */
    public static final ByteArrayOutputStream RECEIVED = new ByteArrayOutputStream();

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return RECEIVED;
    }
}
