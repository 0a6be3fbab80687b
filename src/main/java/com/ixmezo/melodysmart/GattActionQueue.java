/*
 * Serialises GATT operations so that only one read, write or descriptor write is started at a
 * time. add() runs an action at once when nothing is in progress and otherwise queues it. Each
 * action's execute() is posted to the supplied Handler, and the owner must call actionFinished()
 * when the matching GATT callback arrives so that the next queued action can start. The nested
 * GattAction subclasses wrap the characteristic read and write requests and the notification and
 * indication switches. getFullUuid expands 16-bit IDs with the Bluetooth base UUID.
 */
package com.ixmezo.melodysmart;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.util.Log;

import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

class GattActionQueue {
    private static final String TAG = GattActionQueue.class.getSimpleName();
    /**
     * Client Characteristic Configuration descriptor; writing to it tells the peripheral to start
     * or stop notifications or indications.
     */
    public static final UUID UUID_CLIENT_CHAR_CONFIG = getFullUuid("2902");
    private Queue<GattAction> queue = new ConcurrentLinkedQueue<GattAction>();
    private final BluetoothGatt mGatt;
    /**
     * True from the moment an action is posted until actionFinished() is called. While it is set,
     * add() queues new actions instead of running them.
     */
    private boolean actionInProgress;
    private Handler mHandler;


    public GattActionQueue(BluetoothGatt gatt, Handler handler) {
        mGatt = gatt;
        mHandler = handler;
    }

    public void add(GattAction action) {
        if (!actionInProgress) {
            executeAction(action);
        } else {
            queue.add(action);
        }
    }

    private void executeAction(GattAction action) {
        if (action.characteristic == null) {
            // Nothing to execute without a characteristic, move on to the next action.
            actionFinished();
            return;
        }
        // Set before posting so that an add() arriving before the handler runs is queued rather
        // than started alongside this action.
        actionInProgress = true;
        // The action itself runs on the handler's thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                action.execute(mGatt);
            }
        });

    }

    /*
     * Call this to notify the action queue that it can run the next action if there are still pending actions
     */
    public void actionFinished() {
        actionInProgress = false;
        // remove() throws NoSuchElementException on an empty queue, and that is how the idle case
        // is detected. It leaves actionInProgress false, so the next add() runs at once.
        try {
            executeAction(queue.remove());
        } catch (NoSuchElementException e) {
            Log.d(TAG, "Nothing to do...");
        }
    }

    /*
     * Checks whether the characteristic has a client characteristic configuration descriptor.
     */
    private static boolean isNotifiable(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) return false;
        if (characteristic.getDescriptor(UUID_CLIENT_CHAR_CONFIG) == null) return false;
        return true;
    }

    public static class WriteGattAction extends GattAction {

        public WriteGattAction(BluetoothGattCharacteristic characteristic) {
            // Uses the value the characteristic holds when the action is built as the payload to
            // write.
            super(characteristic, characteristic.getValue());
        }

        public WriteGattAction(BluetoothGattCharacteristic characteristic, byte[] value) {
            super(characteristic, value);
        }

        @Override
        void execute(BluetoothGatt gatt) {
            // The value is set right before the write because other actions on the same
            // characteristic may have changed it while this one waited in the queue.
            characteristic.setValue(value);
            gatt.writeCharacteristic(characteristic);
        }
    }

    public static class ReadGattAction extends GattAction {
        public ReadGattAction(BluetoothGattCharacteristic characteristic) {
            super(characteristic, null);
        }

        @Override
        void execute(BluetoothGatt gatt) {
            gatt.readCharacteristic(characteristic);
        }
    }

    public static class EnableNotificationGattAction extends GattAction {

        public EnableNotificationGattAction(BluetoothGattCharacteristic characteristic) {
            super(characteristic, null);
        }

        @Override
        void execute(BluetoothGatt gatt) {
            // Switching on local delivery alone does not start notifications; the descriptor write
            // that follows is what tells the peripheral to send them.
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor clientConfiguration = characteristic.getDescriptor(UUID_CLIENT_CHAR_CONFIG);
            clientConfiguration.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(clientConfiguration);
        }
    }

    public static class DisableNotificationGattAction extends GattAction {

        public DisableNotificationGattAction(BluetoothGattCharacteristic characteristic) {
            super(characteristic, null);
        }

        @Override
        void execute(BluetoothGatt gatt) {
            gatt.setCharacteristicNotification(characteristic, false);
            BluetoothGattDescriptor clientConfiguration = characteristic.getDescriptor(UUID_CLIENT_CHAR_CONFIG);
            clientConfiguration.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(clientConfiguration);
        }
    }

    public static class EnableIndicationGattAction extends GattAction {

        public EnableIndicationGattAction(BluetoothGattCharacteristic characteristic) {
            super(characteristic, null);
        }

        @Override
        void execute(BluetoothGatt gatt) {
            // Do an INDICATION for client_characteristic_configuration descriptor

            gatt.setCharacteristicNotification(characteristic, true);
            // When the characteristic has no configuration descriptor, the descriptor write is
            // skipped, but local delivery has still been switched on above.
            if (isNotifiable(characteristic)) {
                BluetoothGattDescriptor clientConfiguration = characteristic.getDescriptor(UUID_CLIENT_CHAR_CONFIG);
                clientConfiguration.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                gatt.writeDescriptor(clientConfiguration);
            }
        }
    }


    public static UUID getFullUuid(String smallUuid) {
        // Only 4-character IDs are accepted, and anything else returns null. For example, "2902"
        // becomes 00002902-0000-1000-8000-00805f9b34fb.
        if (smallUuid.length() != 4) return null;
        return UUID.fromString(String.format("0000%s-0000-1000-8000-00805f9b34fb", smallUuid));
    }

    /**
     * Pairs a characteristic with a payload; value is null for every action except the write
     * actions.
     */
    public abstract static class GattAction {
        protected final BluetoothGattCharacteristic characteristic;
        protected final byte[] value;

        public GattAction(BluetoothGattCharacteristic characteristic, byte[] value) {
            this.characteristic = characteristic;
            this.value = value;
        }

        abstract void execute(BluetoothGatt gatt);
    }
}
