/*
 * Stand-in for the ULTRASONIC wind sensor, a Bluetooth LE device, over Robolectric's Bluetooth
 * shadows. While the app scans, it advertises every 100 ms, after a second device whose name lacks
 * ULTRASONIC. It answers each connectGatt the app makes with the UART service (writable RX, RX2 and
 * RX3, notifying TX with its 0x2902 descriptor), keeps what the app writes to each characteristic,
 * sends wind frames on TX, and can stay silent, answer with a failed status or drop the link.
 */
package info.belvilor.BelviLor_ULTRA_Align;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UltrasonicSensor {
	
	static final String ADDRESS = "C0:FF:EE:00:00:01";
	static final String NAME = "ULTRASONIC 1704";
	
	final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	final BluetoothDevice device = device(ADDRESS, NAME);
	final BluetoothDevice other = device("C0:FF:EE:00:00:02", "HEADSET 12");
	final BluetoothGattService service = new BluetoothGattService(uuid("180d"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
	final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(uuid("2a39"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
	
	/** What the app wrote, in order, as "RX 01", "RX3 00" and so on. */
	final List<String> writes = new ArrayList<String>();
	/** Every link the app asked for, answered or not. */
	final List<BluetoothGatt> connections = new ArrayList<BluetoothGatt>();
	boolean silent;
	/** How many of the next links are answered connected with the failed status 133. */
	int failures;
	private BluetoothGatt gatt;
	private final Handler handler = new Handler(Looper.getMainLooper());
	
	UltrasonicSensor() {
		service.addCharacteristic(rx("RX", "a003"));
		service.addCharacteristic(rx("RX2", "a002"));
		service.addCharacteristic(rx("RX3", "a008"));
		tx.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(tx);
		shadowOf(device).setGattConnectionInterceptor(link -> {
			connections.add(link);
			if (failures > 0) {
				failures--;
				handler.postDelayed(() -> shadowOf(link).getGattCallback().onConnectionStateChange(link, 133, BluetoothProfile.STATE_CONNECTED), 200);
			} else if (!silent)
				handler.postDelayed(() -> answer(link), 200);
		});
		handler.post(new Runnable() {
			public void run() {
				for (ScanCallback scan : new ArrayList<ScanCallback>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
					scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(other, null, -70, 0));
					scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
				}
				handler.postDelayed(this, 100);
			}
		});
	}
	
	private BluetoothDevice device(String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}
	
	private static UUID uuid(String shortId) {
		return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
	}
	
	private BluetoothGattCharacteristic rx(String name, String shortId) {
		return new BluetoothGattCharacteristic(uuid(shortId), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
			@Override
			public boolean setValue(byte[] value) {
				for (byte b : value)
					writes.add(String.format("%s %02X", name, b));
				return super.setValue(value);
			}
		};
	}
	
	private void answer(BluetoothGatt link) {
		gatt = link;
		shadowOf(link).addDiscoverableService(service);
		shadowOf(link).allowCharacteristicNotification(tx);
		shadowOf(link).notifyConnection(ADDRESS);
	}
	
	/** Sends a wind frame: speed in m/s, direction, battery %, temperature, roll, pitch, heading. */
	void send(float speed, int direction, int battery, int temperature, int roll, int pitch, int heading) {
		int hundredths = Math.round(speed * 100), raw = 360 - heading;
		send(new byte[] { (byte) hundredths, (byte) (hundredths >> 8), (byte) direction, (byte) (direction >> 8), (byte) (battery / 10), (byte) (temperature + 100), (byte) (roll + 90), (byte) (pitch + 90), (byte) raw, (byte) (raw >> 8) });
	}
	
	void send(byte[] message) {
		tx.setValue(message);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
	}
	
	void drop() {
		shadowOf(gatt).notifyDisconnection(ADDRESS);
	}
}
