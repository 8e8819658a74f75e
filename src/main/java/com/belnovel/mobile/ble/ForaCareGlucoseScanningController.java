/*
 * Drives a glucose meter through a fixed write sequence after service discovery: enable
 * indications on a custom characteristic, write a clock-time request, wait for a notification of
 * at least 8 bytes, then write a shutoff command. A single machineState field moves the sequence
 * forward. Service discovery schedules the first step on mHandler after a short delay, and
 * descriptor-write and characteristic-change callbacks then run each later step directly. The
 * custom characteristic found at discovery is the target of every write.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.common.ByteUtil;
import com.belnovel.common.BelnovelLog;

class ForaCareGlucoseScanningController extends BluetoothScanningController {

    /**
     * Delay in milliseconds before a scheduled step runs; only runStateMachine uses it.
     */
    private final long STATE_MACHINE_HEARTBEAT_MS = 20;
    /**
     * Current step. It is only ever assigned later states, so a second service discovery on the
     * same instance does not restart the sequence.
     */
    private ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_CUSTOM_INDICATION_COMMAND;
    /**
     * Set in onServicesDiscovered and used by every write step, so it must be found before the
     * first step runs.
     */
    private BluetoothGattCharacteristic discoveredCustomCharacteristic;
    /**
     * Kept so cleanup can remove a pending step from mHandler; each runStateMachine call replaces
     * it, so only the most recently scheduled step can be removed.
     */
    private Runnable processStateMachine;

    protected ForaCareGlucoseScanningController(RxBleDevice device, BluetoothPeripheral bluetoothPeripheral) {
        super(device, bluetoothPeripheral);
    }

    @Override
    protected void cleanup() {
        super.cleanup();
        // Stops a step that is still waiting out its delay from running after cleanup.
        mHandler.removeCallbacks(processStateMachine);
    }

    @Override
    public void onCharacteristicChanged(RxBleDevice device, RxBleConnection connection, BluetoothGattCharacteristic characteristic) {
        // Notifications reach the state machine with a null descriptor and status GATT_SUCCESS.
        // Only the LISTEN_FOR_CLOCK_TIME step reads the characteristic.
        stateMachine(device, connection, characteristic, null, BluetoothGatt.GATT_SUCCESS);
    }

    @Override
    public void onDescriptorWrite(RxBleDevice device, RxBleConnection connection, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(device, connection, descriptor, status);
        // The parent handles the write first, then the write completion moves the machine on; for
        // example, the indication descriptor write triggers the SEND_WRITE_CLOCK_TIME_REQUEST
        // step.
        stateMachine(device, connection, null, descriptor, status);
    }

    /**
     * <p>
     * Discover Foracare custom indication characteristic
     * </p>
     */
    @Override
    public void onServicesDiscovered(RxBleDevice device, RxBleConnection connection, int status) {
        // The second UUID is also the one LISTEN_FOR_CLOCK_TIME compares notifications against, in
        // upper case.
        discoveredCustomCharacteristic =
                findCharacteristic(connection, "00001523-1212-EFDE-1523-785FEABCD123",
                        "00001524-1212-EFDE-1523-785FEABCD123");
        runStateMachine(device, connection, null, null, status);
    }

    /**
     * <p>
     * Runs the next step of the state machine after a short delay.
     * </p>
     */
    void runStateMachine(final RxBleDevice device, final RxBleConnection connection, final BluetoothGattCharacteristic characteristic, final BluetoothGattDescriptor descriptor, final int status) {
        processStateMachine = new Runnable() {
            public void run() {
                stateMachine(device, connection, characteristic, descriptor, status);
            }
        };
        mHandler.postDelayed(processStateMachine, STATE_MACHINE_HEARTBEAT_MS);
    }

    void stateMachine(final RxBleDevice device, final RxBleConnection connection, final BluetoothGattCharacteristic characteristic, final BluetoothGattDescriptor descriptor, final int status) {
        BelnovelLog.i(machineState.getText());
        byte[] working = null;
        switch (machineState) {
            // Enables indications on the custom characteristic; the resulting onDescriptorWrite
            // callback runs the next step.
            case SEND_CUSTOM_INDICATION_COMMAND:
                writeClientCharacteristicConfigurationDescriptorProperty(device, connection, discoveredCustomCharacteristic);
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_WRITE_CLOCK_TIME_REQUEST;
                break;
            case SEND_WRITE_CLOCK_TIME_REQUEST:
                // ByteUtil.setByteArray places WRITE_CLOCK_TIME into the 8-byte buffer,
                // setWriteClockData adds the clock fields, and the array returned by setCheckSum
                // is what gets written.
                working = new byte[8];
                BluetoothGattCharacteristic characteristicWriteClockTime = discoveredCustomCharacteristic;
                ByteUtil.setByteArray(working, ForaCareBaseController.WRITE_CLOCK_TIME);
                ForaCareBaseController.setWriteClockData(working);
                characteristicWriteClockTime.setValue(ForaCareBaseController.setCheckSum(working));
                writeCharacteristic(device, connection, characteristicWriteClockTime, characteristicWriteClockTime.getValue());
                // The next step runs when onCharacteristicChanged delivers a notification.
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_CLOCK_TIME;
                break;
            case LISTEN_FOR_CLOCK_TIME:
                // Notifications from any other characteristic break out and leave the machine
                // waiting.
                if (characteristic.getUuid().toString().toUpperCase().equals("00001524-1212-EFDE-1523-785FEABCD123")) {
                    // A value shorter than 8 bytes is ignored, and the machine keeps waiting for a
                    // later notification.
                    if (characteristic.getValue().length < 8) {
                        return;
                    }
                    machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_SHUTOFF_PERIPHERAL_REQUEST;
                    BelnovelLog.i(machineState.getText());
                } else {
                    break;
                }
                // clock time received: falls through to send the shutoff request
            case SEND_SHUTOFF_PERIPHERAL_REQUEST:
                BluetoothGattCharacteristic characteristicShutOff = discoveredCustomCharacteristic;
                // Unlike the clock request, the shutoff bytes are written as they are, with no
                // checksum step.
                byte[] data = ForaCareBaseController.SHUTOFF_PERIPHERAL;
                characteristicShutOff.setValue(data);
                writeCharacteristic(device, connection, characteristicShutOff, data);
                // DONE is reported only when another callback reaches the state machine after this
                // write.
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.DONE;
                break;
            case DONE:
                // This controller adds nothing to records itself, so success carries whatever the
                // parent holds.
                handleSuccess(getBluetoothPeripheral(), records);
                break;
        }
    }
}
