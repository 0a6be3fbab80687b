package com.ixmezo.melodysmart;

import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

/**
 * <b>{@code LEService}</b> serves as the abstract base class for all melody smart based services.
 * Each sub-class represents one of the services and hence must implement
 * the {@link #getUUID()} in order to identify the service and the {@link #getListeners()} so that
 * notification of the different sub-classes of {@link ServiceListener} can be sent.
 *
 */
public abstract class LEService {
    // debugging and helper variables
    private static final String TAG = LEService.class.getSimpleName();
    /**
     * The same UUID as MelodySmartDevice.MELODY_SERVICE_UUID; the two constants must be kept in
     * step.
     */
    protected static final UUID MELODY_SERVICE_UUID = UUID.fromString("bc2f4cc6-aaef-4351-9034-d66268e328f0");
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    // service related variables
    protected BluetoothLeService mBluetoothLeService;
    protected BluetoothGattService mGattService;
    private boolean notificationsEnabled = false;

    // bluetooth related callback implementation in order to get notified about
    // important events
    private BLEListener mBleListener = new BLEListener() {


        /**
         * On service discovery, store the discovered service matching this service's UUID.
         */
        @Override
        public void onServicesDiscovered(List<BluetoothGattService> gattServices, int numGattServices ,int status) {
            // update local variables and instantiate service if it exists
            UUID uuid = getUUID();
            // The last matching service wins. If nothing matches, no service is held.
            mGattService = null;
            for (BluetoothGattService service : gattServices) {
                if (service.getUuid().equals(uuid)) {
                    mGattService = service;
                }
            }

            // notify each registered service listener of the current available service
            List<? extends ServiceListener> listeners = getListeners();
            for (ServiceListener listener : listeners) {
                // Listeners get true only when a matching service is currently held.
                listener.onConnected(mGattService != null);
            }

            // re-apply the current notification setting
            enableNotifications(notificationsEnabled);

        };

    };

    /**
     * Enables the notification regarding a change for the subclass characteristic.
     * @param enabled whether notifications should be enabled
     */
    public void enableNotifications(boolean enabled) {
        // update local variable
        notificationsEnabled = enabled;

        // The flag is stored before the availability check, so a request made before discovery is
        // applied later when onServicesDiscovered re-applies it.
        UUID uuid = getNotificationsCharacteristic();

        // check if service and notifications characteristic exist
        if (mGattService != null && uuid != null) {
            // Requires bind() to have been called first; otherwise mBluetoothLeService is null
            // here.
            mBluetoothLeService.setCharacteristicNotification(
                    mGattService.getCharacteristic(uuid), enabled);
        }
    }

    /**
     * Check if the service has been instantiated and is therefore available for reading and writing.
     * @return true if the service is available for reading or writing.
     */
    public boolean available() {
        return mGattService != null;
    }

    /**
     * Bind the Service and register the {@link BLEListener}
     */
    protected void bind(BluetoothLeService mBluetoothLeService) {
        this.mBluetoothLeService = mBluetoothLeService;
        this.mBluetoothLeService.registerListener(mBleListener);
    }

    /**
     * Unbind the Service and unregister the {@link BLEListener}
     */
    protected void unbind() {
        // Must follow bind(). mGattService is left as is, so available() can still report the last
        // discovered service.
        this.mBluetoothLeService.unregisterListener(mBleListener);
        mBluetoothLeService = null;
    }

    /**
     * Close and especially unregister all listeners.
     */
    protected void close() {
        // Unlike unbind(), this keeps the mBluetoothLeService reference.
        mBluetoothLeService.unregisterListener(mBleListener);
    }

    /**
     * Get the list of the different sub-classes of {@link ServiceListener}
     * @return the list of sub-classes of the type {@link ServiceListener}
     */
    protected abstract List<? extends ServiceListener> getListeners();

    /**
     * Get the characteristic UUID used for notifications
     * @return the characteristic UUID used for notifications
     */
    protected abstract UUID getNotificationsCharacteristic();

    /**
     * Get the UUID of the subclass.
     * @return the uuid of the service as defined in the sub-classes implementation
     */
    protected abstract UUID getUUID();

    /**
     * Get the Bluetooth Standard UUID from a _short_ String UUID.
     * @param uuid the 16 bit UUID as defined on the Bluetooth specification.
     * @return the UUID joint with the Bluetooth Base UUID, or null if the given UUID is not 4 characters long.
     */
    protected static UUID getFullUuid(String uuid) {
        // return null if uuid is not 16bit
        if (uuid.length() != 4) {
            // A null argument throws NullPointerException at the length check instead of reaching
            // this return.
            return null;
        }

        // build uuid
        return UUID.fromString(String.format("0000%s-0000-1000-8000-00805f9b34fb", uuid));
    }

    /**
     * Get the simple UUID from a full-length UUID if it's a Bluetooth UUID, else return full length UUID
     * @param uuid the UUID to get the simple string from
     * @return "0x" followed by the 4 hex digits if it's a Bluetooth standard UUID, else full length UUID
     */
    protected static String getSimpleUuid(UUID uuid) {
        // crop uuid string
        String strUuid = uuid.toString();

        // return simplified string if standard Bluetooth UUID, else full length
        if (strUuid.startsWith("0000") && strUuid.endsWith("-0000-1000-8000-00805f9b34fb")) {
            // Characters 4 to 7 hold the 16-bit value. UUID.toString() is lower case, so
            // 0000180f-... returns "0x180f".
            return "0x" + strUuid.substring(4, 8);
        } else {
            return uuid.toString();
        }
    }

    /**
     * Convert an array of bytes to a numeric hex string.
     * @param data The byte array.
     * @return The numeric hex string with spaces between the hex bytes.
     */
    protected static String bytesToHex(byte[] data) {
        // Each byte takes three chars, and a trailing space is kept. Example: {0x0A, (byte) 0xFF}
        // gives "0A FF ". An empty array gives "".
        char[] hex = new char[3 * data.length];
        for (int j = 0; j < data.length; j++) {
            // The mask stops sign extension; without it, (byte) 0xFF would shift to a negative
            // index.
            int v = data[j] & 0xFF;
            hex[3 * j] = hexArray[v >>> 4];
            hex[3 * j + 1] = hexArray[v & 0x0F];
            hex[3 * j + 2] = ' ';
        }
        return new String(hex);
    }
}
