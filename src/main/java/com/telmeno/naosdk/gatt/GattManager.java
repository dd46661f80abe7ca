/*
 * Opens, tracks and drives Bluetooth LE GATT connections keyed by device address, and forwards
 * their results to an INAOGattListener. A successful connect call parks the returned gatt in
 * pendingConnections, and the shared callback moves it to gattConnections once it reports a
 * successful connection. Service discovery then fills a per-address characteristic-to-service UUID
 * map, which read and write need to find their target. Each callback result is handed to the
 * listener on a new thread, and an exception thrown by the listener usually disconnects that
 * device. The inner connector picks plain connectGatt or, below API 23 with autoconnect, a
 * reflective path.
 */
package com.telmeno.naosdk.gatt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GattManager extends GattInterface {

	private static final String TAG = "GattManager";

	private GattConnector connector;
	private BluetoothAdapter adapter;
	private INAOGattListener listener;
	/**
	 * Holds only gatts whose connection callback reported STATE_CONNECTED with GATT_SUCCESS;
	 * discoverServices, read and write act only on entries here.
	 */
	private ConcurrentHashMap<String, BluetoothGatt> gattConnections;
	/**
	 * Gatts returned by connect that have not yet reported a successful connection; while an
	 * address is here, another connect for it is refused.
	 */
	private ConcurrentHashMap<String, BluetoothGatt> pendingConnections;
	/**
	 * Per address, maps each characteristic UUID to the UUID of the service that holds it; filled
	 * only by a successful onServicesDiscovered.
	 */
	private ConcurrentHashMap<String, HashMap<UUID, UUID>> serviceCharacteristics;

	private BluetoothManager bluetoothManager;

	private Context context;

	public GattManager(Context context, INAOGattListener listener) {
		new Handler(Looper.getMainLooper());
		this.context = context;
		this.listener = listener;
		gattConnections = new ConcurrentHashMap<String, BluetoothGatt>();
		pendingConnections = new ConcurrentHashMap<String, BluetoothGatt>();
		serviceCharacteristics = new ConcurrentHashMap<>();
		// Must follow the context assignment, since initBluetoothAdapter calls getSystemService on
		// it.
		initBluetoothAdapter();
		connector = new GattConnector(context);
	}

	/**
	 * Closes the gatt it drops so its resources are released. Does nothing for an unknown
	 * address.
	 */
	private void removeConnection(String address) {
		BluetoothGatt gatt = gattConnections.remove(address);
		if (gatt != null) {
			gatt.close();
		}
	}

	/**
	 * Closes and drops the pending gatt for the address; an address that is not pending is left
	 * alone.
	 */
	public void checkPendingGattConnection(String address) {
		if (pendingConnections.containsKey(address)) {
			BluetoothGatt pending = pendingConnections.get(address);
			if (pending != null) {
				pending.close();
			}
			Log.d(TAG, "Remove Device " +  address + " from pending connections!");
			pendingConnections.remove(address);
		}
	}
	
	@Override
	public void clearGatt() {
		// removeConnection removes entries while this loop runs; ConcurrentHashMap iterators are
		// weakly consistent, so this throws no ConcurrentModificationException.
		for(BluetoothGatt gatt : gattConnections.values()){
			removeConnection(gatt.getDevice().getAddress());
		}
		// Drops any entry added during the loop above, without closing it.
		gattConnections.clear();
		for(BluetoothGatt gatt : pendingConnections.values()){
			checkPendingGattConnection(gatt.getDevice().getAddress());
		}
		pendingConnections.clear();
	}
	
	@Override
	public boolean connect(String address, boolean autoconnect) {
		Log.i(GattManager.class.getSimpleName(), "call connect on: " + address);
		// A ConcurrentHashMap never stores null values, so the second test fails only if the entry
		// is removed between the two calls.
		if (gattConnections.containsKey(address) && gattConnections.get(address) != null) {
			Log.e(GattManager.class.getSimpleName(),
					address + " already connected !");
			return false;
		}
		if (pendingConnections.containsKey(address)) {
			if (pendingConnections.get(address) != null) {
				Log.d(GattManager.class.getSimpleName(),
						address + " already pending connection!");
				return false;
			} else {
				Log.e(GattManager.class.getSimpleName(),
						address + " removing gatt from pending connections !");
				pendingConnections.remove(address);
			}
		}
		// Refuses an address the system already lists as GATT-connected, even when this class
		// holds no gatt for it.
		List<BluetoothDevice> deviceList = bluetoothManager.getConnectedDevices(BluetoothGatt.GATT); 
		for (BluetoothDevice dev : deviceList) {
			if (dev.getAddress().equals(address)) {
				Log.e(GattManager.class.getSimpleName(),
						address + " already connected but can't be used !");
				return false;
			}
		}
		// Needs an adapter from initBluetoothAdapter; getRemoteDevice throws
		// IllegalArgumentException for a malformed address.
		BluetoothDevice device = adapter.getRemoteDevice(address);
		BluetoothGatt	mGatt;
		
		mGatt = connector.connect(device, autoconnect, mGattCallback);
		
		if (mGatt != null) {
			// True only means the attempt started; success or failure arrives later in
			// onConnectionStateChange, which moves or closes this gatt.
			pendingConnections.put(address, mGatt);
			return true;
		}

		return false;
	}

	@Override
	public void disconnect(String address) {
		Log.i(GattManager.class.getSimpleName(), "call disconnect on: " + address);
		// A pending gatt is closed at once, but a connected one only gets disconnect(); its close
		// and removal happen when the STATE_DISCONNECTED callback arrives.
		checkPendingGattConnection(address);
		if (!gattConnections.containsKey(address)) {
			Log.e(GattManager.class.getSimpleName(),
					address + " already disconnected !");
		} else {
			BluetoothGatt gatt = gattConnections.get(address);
			gatt.disconnect();
		}
	}

	@Override
	public boolean discoverServices(String address) {
		BluetoothGatt gatt = gattConnections.get(address);
		if (gatt == null) {
			Log.e(TAG, "discoverServices Gatt null");
			return false;
		}
		// The outcome arrives in onServicesDiscovered, which builds the map that read and write
		// need.
		boolean success = gattConnections.get(address).discoverServices();
		Log.d(GattManager.class.getSimpleName(), "discover services: "+success);
		return success;
	}

	public void initBluetoothAdapter() {
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				Log.e(GattManager.class.getSimpleName(),
						"Unable to initialize BluetoothManager.");
				return;
			}
		}
		Log.d(GattManager.class.getSimpleName(),
				"Setting a new BluetoothAdapter.");
		// From API 18 the adapter comes from BluetoothManager; older platforms use the static
		// default adapter.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			adapter = bluetoothManager.getAdapter();
		} else {
			adapter = BluetoothAdapter.getDefaultAdapter();
		}
		if (adapter == null) {
			Log.e(GattManager.class.getSimpleName(),
					"Unable to obtain a BluetoothAdapter.");
		}
	}

	@Override
	public boolean read(String address, String serviceUuid, String characteristicUuid) {
		Log.d(GattManager.class.getSimpleName(), "on device: " + address + " read on characteristic: " + characteristicUuid);
		// Returns false until this address is connected and its services discovered.
		BluetoothGatt gatt = this.gattConnections.get(address);
		if(gatt == null)
			return false;
		// UUID.fromString throws IllegalArgumentException for a malformed string.
		UUID charUUID = UUID.fromString(characteristicUuid);
		HashMap<UUID, UUID> services = serviceCharacteristics.get(address);
		// The service is found from the characteristic UUID through the discovery map.
		BluetoothGattService service = services != null ? gatt.getService(services.get(charUUID)) : null;
		if (service == null)
			return false;
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUUID);
		// True only means the read was queued; the value arrives in onCharacteristicRead.
		return gatt.readCharacteristic(characteristic);
	}

	@Override
	public boolean write(String address, String serviceUuid, String characteristicUuid, byte[] value) {
		Log.d(GattManager.class.getSimpleName(), "on device: " + address + " write on characteristic:" + characteristicUuid);
		BluetoothGatt gatt = this.gattConnections.get(address);
		if(gatt == null)
			return false;
		HashMap<UUID, UUID> services = serviceCharacteristics.get(address);
		BluetoothGattService service = services != null ? gatt.getService(services.get(UUID.fromString(characteristicUuid))) : null;
		if (service == null)
			return false;
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUuid));
		// The value is set on the shared characteristic object before the write is queued; the
		// result arrives in onCharacteristicWrite.
		characteristic.setValue(value);
		return gatt.writeCharacteristic(characteristic);
	}

	/**
	 * One callback instance serves every connection, so each handler keys its work on the address
	 * from gatt.getDevice(). Listener calls run on fresh threads, which keeps the callback thread
	 * free but gives no order between those calls.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
		}

		@Override
		public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
				final int status) {
			Log.d(TAG, "onCharacteristicRead: " + status);
			// A GATT_SUCCESS read with a null value also goes to onGattError, e.g. status 0 with
			// no value gives onGattError(address, 0).
			if (status == BluetoothGatt.GATT_SUCCESS && characteristic.getValue() != null) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							// Uppercased so the UUID matches the strings sent by
							// onServicesDiscovered.
							listener.onReadAttribute(gatt.getDevice().getAddress(), characteristic.getUuid().toString().toUpperCase(), characteristic.getValue());
						} catch (Exception e) {
							// An exception from the listener disconnects the device; the cleanup
							// then follows in onConnectionStateChange.
							disconnect(gatt.getDevice().getAddress());
							Log.e(TAG, e.getMessage());
						}
					}
				}).start();
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							listener.onGattError(gatt.getDevice().getAddress(), status);
						} catch (Exception e) {
							disconnect(gatt.getDevice().getAddress());
							Log.e(TAG, e.getMessage());
						}
					}
				}).start();
			}
		};

		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			Log.d(TAG, "on device: " + gatt.getDevice().getAddress() + " onCharacteristicWrite: " + status);
			// Any non-success status is reported as onGattError with that status.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							listener.onWriteAttribute(gatt.getDevice().getAddress(), characteristic.getUuid().toString().toUpperCase());
						} catch (Exception e) {
							disconnect(gatt.getDevice().getAddress());
							Log.e(TAG, e.getMessage());
						}
					}
				}).start();
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							listener.onGattError(gatt.getDevice().getAddress(), status);
						} catch (Exception e) {
							disconnect(gatt.getDevice().getAddress());
							Log.e(TAG, e.getMessage());
						}
					}
				}).start();
			}
		};
		
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			Log.i(TAG, "OnConnectionStateChange: " + gatt.getDevice().getAddress() + " newState: " + newState + " Status: " + status);

			// For statuses 133 and 8, a connected device gets onGattError and its stored gatt is
			// closed; otherwise the pending entry and this gatt are closed. The return keeps the
			// later branches from running.
			if (status == 133 || status == 8) {
				if (gattConnections.containsKey(gatt.getDevice().getAddress())) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								listener.onGattError(gatt.getDevice().getAddress(), status);
							} catch (Exception e) {
								// Unlike most handlers here, a listener exception in this branch
								// only logs and does not call disconnect.
								Log.e(TAG, e.getMessage());
							}
						}
					}).start();
					removeConnection(gatt.getDevice().getAddress());
				} else {
					checkPendingGattConnection(gatt.getDevice().getAddress());
					if (gatt != null) {
						Log.e(TAG, gatt.getDevice().getAddress() + " " + "BluetoothGatt connection not in myGattConnections but closing gatt anyway");
						gatt.close();
					}
				}
				return;
			} else if(status == 19 || status == 0x80 ||  status==0x0101){
				if (gattConnections.containsKey(gatt.getDevice().getAddress())) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								listener.onDisconnected(gatt.getDevice().getAddress());
							} catch (Exception e) {
								Log.e(TAG, e.getMessage());
							}
						}
					}).start();
					if(gattConnections.get(gatt.getDevice().getAddress())!=null){
						// disconnect is issued before removeConnection closes the same gatt.
						gattConnections.get(gatt.getDevice().getAddress()).disconnect();
					}
					removeConnection(gatt.getDevice().getAddress());
				} else {
					checkPendingGattConnection(gatt.getDevice().getAddress());
					if (gatt != null) {
						Log.e(TAG, gatt.getDevice().getAddress() + " " + "BluetoothGatt connection not in myGattConnections but closing gatt anyway");
						gatt.close();
					}
				}
				return;
			}else if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
				Log.d(TAG, "Device " + gatt.getDevice().getAddress() + " connected!");
				// Stored before the listener thread starts, so discoverServices called from
				// onConnected finds the gatt.
				gattConnections.put(gatt.getDevice().getAddress(), gatt);
				if (pendingConnections.containsKey(gatt.getDevice().getAddress())) {
					pendingConnections.remove(gatt.getDevice().getAddress());
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// High connection priority is requested only from API 21, where
					// requestConnectionPriority exists.
					gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
				}
				Log.d(TAG, "Connection size: " + gattConnections.size());
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							listener.onConnected(gatt.getDevice().getAddress());
						} catch (Exception e) {
							disconnect(gatt.getDevice().getAddress());
							Log.e(TAG, e.getMessage());
						}
					}
				}).start();
				return;
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.d(TAG, "Disconnected: " + gatt.getDevice().getAddress());
				// onDisconnected is sent even for an address this class never held.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							listener.onDisconnected(gatt.getDevice().getAddress());
						} catch (Exception e) {
							Log.e(TAG, e.getMessage());
						}
					}
				}).start();
				// Both maps are cleared for the address before this callback gatt is closed.
				checkPendingGattConnection(gatt.getDevice().getAddress());
				removeConnection(gatt.getDevice().getAddress());
				if (gatt != null) {
					Log.e(TAG, gatt.getDevice().getAddress() + " " + "BluetoothGatt connection should be closed - closing gatt");
					gatt.close();
				}
				return;
			}else if (newState == BluetoothProfile.STATE_CONNECTING) {
				Log.d(TAG, "Connecting: " + gatt.getDevice().getAddress());
				return;
			} else if (gattConnections.containsKey(gatt.getDevice().getAddress())) {
				Log.e(TAG, "onGattError");
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							listener.onGattError(gatt.getDevice().getAddress(), status);
						} catch (Exception e) {
							disconnect(gatt.getDevice().getAddress());
							Log.e(TAG, e.getMessage());
						}
					}
				}).start();
				removeConnection(gatt.getDevice().getAddress());
			}
			// Reached only when no branch above returned, e.g. STATE_DISCONNECTING or
			// STATE_CONNECTED with an unlisted failure status; the pending entry and this gatt are
			// closed.
			checkPendingGattConnection(gatt.getDevice().getAddress());
			if (gatt != null) {
				Log.e(TAG, gatt.getDevice().getAddress() + " " + "BluetoothGatt connection should be closed - closing gatt");
				gatt.close();
			} else {
				return;
			}
		}

		// These overrides only call the base methods, so descriptor, MTU, RSSI and reliable-write
		// events reach no listener.
		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorRead(gatt, descriptor, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorWrite(gatt, descriptor, status);
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			super.onMtuChanged(gatt, mtu, status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			super.onReadRemoteRssi(gatt, rssi, status);
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			super.onReliableWriteCompleted(gatt, status);
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
			Log.d(TAG, "onService discovered status: " + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.i(TAG, gatt.getServices().size() + " services discovered");
				// Every discovery builds a fresh map and set, replacing what an earlier discovery
				// stored for this address.
				final HashSet<String> characteristicUuids = new HashSet<String>();
				HashMap<UUID, UUID> serviceMaps = new HashMap<UUID, UUID>();
				for (final BluetoothGattService service : gatt.getServices()) {
					for (final BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
						// If two services hold the same characteristic UUID, the service iterated
						// last wins, and read and write then target that one.
						serviceMaps.put(characteristic.getUuid(),service.getUuid());
						characteristicUuids.add(characteristic.getUuid().toString().toUpperCase());
					}
				}
				// Stored before the listener is told, so a read or write issued from
				// onServicesDiscovered finds its service.
				serviceCharacteristics.put(gatt.getDevice().getAddress(), serviceMaps);
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							listener.onServicesDiscovered(gatt.getDevice().getAddress(), characteristicUuids);
						} catch (Exception e) {
							disconnect(gatt.getDevice().getAddress());
							Log.e(TAG, e.getMessage());
						}
					}
				}).start();
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							listener.onGattError(gatt.getDevice().getAddress(), status);
						} catch (Exception e) {
							disconnect(gatt.getDevice().getAddress());
							Log.e(TAG, e.getMessage());
						}
					}
				}).start();
			}
		}
	};
	/**
	 * Chooses how a connection is opened and returns the gatt the connection will use.
	 */
	private class GattConnector {

		private final Context context;

		public GattConnector(Context context) {
			this.context = context;
		}

		private BluetoothGatt connectPlain(BluetoothGattCallback callback, BluetoothDevice device, boolean autoconnect) {
			Log.v(GattConnector.class.getSimpleName(), "Connecting without reflection");

			// From API 23, connectGatt is asked for the LE transport explicitly.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
				return device.connectGatt(context, autoconnect, callback, BluetoothDevice.TRANSPORT_LE);
			}

			return device.connectGatt(context, autoconnect, callback);
		}

		@TargetApi(Build.VERSION_CODES.M)
		private BluetoothGatt createGatt(Object iBluetoothGatt, BluetoothDevice device)
				throws IllegalAccessException, InvocationTargetException, InstantiationException {

			// Uses the first declared constructor and picks its arguments by parameter count: four
			// adds TRANSPORT_LE, any other count passes three.
			Constructor<?> constructor = BluetoothGatt.class.getDeclaredConstructors()[0];
			constructor.setAccessible(true);
			Log.v(GattConnector.class.getSimpleName(), "Found constructor with args count = " + constructor.getParameterTypes().length);

			BluetoothGatt bluetoothGatt;
			if (constructor.getParameterTypes().length == 4) {
				bluetoothGatt = (BluetoothGatt) constructor.newInstance(context, iBluetoothGatt, device, BluetoothDevice.TRANSPORT_LE);
			} else {
				bluetoothGatt = (BluetoothGatt) constructor.newInstance(context, iBluetoothGatt, device);
			}

			return bluetoothGatt;
		}

		/**
		 * Returns null when the device has no Bluetooth adapter, which getIBluetoothGatt passes on
		 * as null.
		 */
		private Object getBluetoothManagerObject() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
			final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter == null) {
				return null;
			}

			// Invokes a hidden adapter method. A platform without it throws NoSuchMethodException,
			// which connect catches.
			Method getBluetoothManagerMethod = findDeclaredMethod(adapter.getClass(), "getBluetoothManager");
			return getBluetoothManagerMethod.invoke(adapter);
		}

		private Object getIBluetoothGatt(Object iBluetoothManager) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
			if (iBluetoothManager == null) {
				return null;
			}

			Method getBluetoothGattMethod = findDeclaredMethod(iBluetoothManager.getClass(), "getBluetoothGatt");
			return getBluetoothGattMethod.invoke(iBluetoothManager);
		}

		/**
		 * getDeclaredMethod finds only a no-argument method declared on that exact class, not one
		 * that is inherited.
		 */
		private Method findDeclaredMethod(Class<?> source, String methodName) throws NoSuchMethodException {
			Method method = source.getDeclaredMethod(methodName);
			method.setAccessible(true);
			return method;
		}

		private void setAutoConnect(BluetoothGatt gatt, boolean autoConnect) throws NoSuchFieldException, IllegalAccessException {
			// Writes the private mAutoConnect field directly. A platform without that field throws
			// NoSuchFieldException, caught in connect.
			Field autoconnect = gatt.getClass().getDeclaredField("mAutoConnect");
			autoconnect.setAccessible(true);
			autoconnect.setBoolean(gatt, autoConnect);
		}

		/**
		 * The autoconnect field is written before the hidden connect method is invoked.
		 */
		private boolean connectReflectively(BluetoothGatt gatt, BluetoothGattCallback callback, boolean autoConnect) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NoSuchFieldException {
			Log.v(GattConnector.class.getSimpleName(), "Connecting using reflection");

			setAutoConnect(gatt, autoConnect);

			Method connect = gatt.getClass().getDeclaredMethod("connect", Boolean.class, BluetoothGattCallback.class);
			connect.setAccessible(true);
			return (boolean) connect.invoke(gatt, true, callback);
		}

		/**
		 * Returns null for a null device or a failed reflective connect. Otherwise returns the
		 * connectPlain result or the gatt built through reflection.
		 */
		public BluetoothGatt connect(BluetoothDevice device, boolean autoConnect, BluetoothGattCallback callback) {
			if (device == null) {
				return null;
			}

			// E.g. API 21 with autoConnect true takes the reflective path; API 21 with false, or
			// API 23 and above with either value, connects plainly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || !autoConnect) {
				// API 23+ or no autoconnect: plain connectGatt
				return connectPlain(callback, device, autoConnect);
			}

			// Below API 23 with autoconnect: build the gatt and connect it through hidden APIs
			try {
				Log.v(getClass().getSimpleName(), "Trying to connectGatt using reflection.");

				// A null object or any caught reflection exception falls back to connectPlain with
				// autoconnect on; only a false result from connectReflectively returns null.
				Object iBluetoothGatt = getIBluetoothGatt(getBluetoothManagerObject());
				if (iBluetoothGatt == null) {
					Log.w(getClass().getSimpleName(), "Couldn't get iBluetoothGatt object");
					return connectPlain(callback, device, true);
				}

				BluetoothGatt gatt = createGatt(iBluetoothGatt, device);
				if (gatt == null) {
					Log.w(getClass().getSimpleName(), "Couldn't create BluetoothGatt object");
					return connectPlain(callback, device, true);
				}

				if (!connectReflectively(gatt, callback, autoConnect)) {
					Log.w(getClass().getSimpleName(), "Connection using reflection failed, closing gatt");
					gatt.close();
					return null;
				}

				return gatt;
			} catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
					| InstantiationException | NoSuchFieldException e) {
				Log.w(GattConnector.class.getSimpleName(), "Error during reflection" + e);
				return connectPlain(callback, device, true);
			}
		}
	}



}
