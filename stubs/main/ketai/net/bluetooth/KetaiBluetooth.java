/*
 * Stand-in for Ketai's ketai.net.bluetooth.KetaiBluetooth, which no registry serves here: a classic
 * Bluetooth (RFCOMM) server over android.bluetooth, with only the members that the sketch calls.
 * start() listens for connections and hands each block of bytes received to the sketch's public
 * onBluetoothDataEvent(String who, byte[] data). When the adapter is off, start() asks the user to
 * enable it, and onActivityResult finishes that request.
 */
package ketai.net.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import processing.core.PApplet;

/**
 * Opens the RFCOMM server socket only while server is null, and a daemon thread then blocks in
 * accept. Each accepted socket joins a copy-on-write list, shared by the reader threads, stop()
 * and getConnectedDeviceNames(). Each socket also gets its own daemon reader, which passes a copy
 * of each read of up to 1024 bytes to the sketch method found by reflection. stop() closes the
 * server, which ends the accept loop.
 */
public class KetaiBluetooth {
	
	static final int REQUEST_ENABLE_BT = 3;
	static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
	
	private final PApplet parent;
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private Method onBluetoothDataEvent;
	private BluetoothServerSocket server;
	private final List<BluetoothSocket> sockets = new CopyOnWriteArrayList<BluetoothSocket>();
	
	public KetaiBluetooth(PApplet parent) {
		this.parent = parent;
		try {
			onBluetoothDataEvent = parent.getClass().getMethod("onBluetoothDataEvent", String.class, byte[].class);
		} catch (NoSuchMethodException e) {
			PApplet.println("KetaiBluetooth: no public onBluetoothDataEvent(String, byte[]) in the sketch");
		}
	}
	
	public boolean start() {
		if (!adapter.isEnabled()) {
			parent.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
			return false;
		}
		if (server != null)
			return true;
		BluetoothServerSocket listening;
		try {
			listening = server = adapter.listenUsingRfcommWithServiceRecord(parent.getClass().getSimpleName(), SERIAL_PORT);
		} catch (IOException e) {
			PApplet.println("KetaiBluetooth: cannot listen: " + e);
			return false;
		}
		daemon(() -> accept(listening));
		return true;
	}
	
	private void accept(BluetoothServerSocket server) {
		try {
			while (true) {
				BluetoothSocket socket = server.accept();
				sockets.add(socket);
				daemon(() -> receive(socket));
			}
		} catch (IOException e) {
			// the server was closed by stop()
		}
	}
	
	private void receive(BluetoothSocket socket) {
		byte[] buffer = new byte[1024];
		try {
			InputStream in = socket.getInputStream();
			for (int n; (n = in.read(buffer)) > 0;) {
				if (onBluetoothDataEvent != null)
					onBluetoothDataEvent.invoke(parent, socket.getRemoteDevice().getName(), Arrays.copyOf(buffer, n));
			}
		} catch (Exception e) {
			// the link was closed
		}
		sockets.remove(socket);
	}
	
	private static void daemon(Runnable work) {
		Thread thread = new Thread(work);
		thread.setDaemon(true);
		thread.start();
	}
	
	public void stop() {
		try {
			if (server != null)
				server.close();
			for (BluetoothSocket socket : sockets)
				socket.close();
		} catch (IOException e) {
			PApplet.println("KetaiBluetooth: " + e);
		}
		server = null;
		sockets.clear();
	}
	
	public boolean isStarted() {
		return server != null;
	}
	
	public boolean isDiscovering() {
		return adapter.isDiscovering();
	}
	
	public boolean isDiscoverable() {
		return adapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
	}
	
	public ArrayList<String> getConnectedDeviceNames() {
		ArrayList<String> names = new ArrayList<String>();
		for (BluetoothSocket socket : sockets)
			names.add(socket.getRemoteDevice().getName());
		return names;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK)
			start();
	}
}
