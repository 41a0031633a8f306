package com.e1c.mobile;

import android.bluetooth.BluetoothAdapter;

/**
 * Соединение Bluetooth
 */
public class BluetoothConnection
{
/**
 * Пользователь ответил на запрос включения Bluetooth
 */
static void onBluetoothEnabled()
{
    BluetoothAdapter aAdapter = BluetoothAdapter.getDefaultAdapter();
    Utils.trace("BluetoothConnection.onBluetoothEnabled(): " + (aAdapter != null && aAdapter.isEnabled()));
}
}
