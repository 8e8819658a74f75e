package com.belnovel.mobile.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;

import com.belnovel.mobile.auth.PackageAccessException;
import com.polidea.rxandroidble2.scan.ScanResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.observers.TestObserver;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.rx2.RxConvertKt;

/**
 * Passive background reading (job 12) as far as it runs behind the licence: the platform scan with the chosen
 * peripherals' filters, its results through the background scanner and the delegate to the reading request.
 */
public class PassiveBluetoothTest extends BleAreaTestSupport {

    private static final String SCALE = "AA:00:00:00:00:11";
    private static final String OTHER_SCALE = "AA:00:00:00:00:12";
    private static final String MONITOR = "AA:00:00:00:00:13";

    @Override
    protected String devices() {
        return "[" + device("SC11-A", SCALE, "181D") + "," + device("SC11-B", OTHER_SCALE, "181D") + ","
                + device("BP03-A", MONITOR, "1810") + "]";
    }

    /** The scan result intent the platform sends to the receiver. */
    private Intent platformResults(String... addresses) {
        ArrayList<android.bluetooth.le.ScanResult> results = new ArrayList<>();
        for (String address : addresses) {
            results.add(new android.bluetooth.le.ScanResult(client.getBleDevice(address).getBluetoothDevice(),
                    null, -60, 0));
        }
        return new Intent(BackgroundBluetoothScanReceiver.ACTION_READ)
                .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, results);
    }

    /** The receiver's work past its look-up of the stored peripherals, which the licence refuses. */
    private void receive(BackgroundBluetoothDelegate delegate, String... addresses) {
        List<PeripheralScanResult> matched = new ArrayList<>();
        for (ScanResult result : client.getBackgroundScanner().onScanResultReceived(platformResults(addresses))) {
            PeripheralScanResult peripheralResult = PeripheralScanHelper.mapToPeripheralResult(result,
                    delegate.getPeripherals());
            if (peripheralResult != null) {
                matched.add(peripheralResult);
            }
        }
        module.getBackgroundPeripheralScanner().onBackgroundScanResult(matched);
    }

    @Test
    public void backgroundResultsOfTheChosenPeripheralsGoToTheReading() throws Throwable {
        BackgroundBluetoothDelegate delegate = module.getBackgroundDelegate();
        delegate.onPeripheralsChanged(Collections.singleton(peripheral(11)));
        TestObserver<PeripheralScanResult> seen =
                RxConvertKt.asObservable(delegate.scanResults(), EmptyCoroutineContext.INSTANCE).test();

        // The platform scans in the background for the scale's service and reports to the receiver.
        ShadowBluetoothLeScanner platform = shadowOf(((BluetoothManager) context.getSystemService(
                android.content.Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner());
        waitFor(() -> platform.getActiveScans().size() == 1);
        ShadowBluetoothLeScanner.ScanParams scan = platform.getActiveScans().get(0);
        assertEquals(ParcelUuid.fromString("0000181D-0000-1000-8000-00805F9B34FB"),
                scan.scanFilters().get(0).getServiceUuid());
        Intent callback = shadowOf(scan.pendingIntent()).getSavedIntent();
        assertEquals(BackgroundBluetoothScanReceiver.class.getName(), callback.getComponent().getClassName());
        try {
            new BackgroundBluetoothScanReceiver().onReceive(context, platformResults(SCALE));
            fail();
        } catch (PackageAccessException expected) {
            // The stored peripherals are looked up through the licence check.
        }

        receive(delegate, MONITOR, SCALE);
        waitFor(() -> seen.valueCount() == 1);
        PeripheralScanResult found = seen.values().get(0);
        assertEquals(SCALE, found.getDevice().getMacAddress());
        ReadRequest read = new ReadRequest(found.getDevice().getBluetoothDevice(), found.getPeripheral());
        Throwable refused = null;
        try {
            BuildersKt.<ReadResult>runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> {
                try {
                    return module.getRequestExecutor().enqueue(read, (Continuation<? super ReadResult>) continuation);
                } catch (BelnovelBluetoothException e) {
                    throw new IllegalStateException(e);
                }
            });
        } catch (Throwable t) {
            refused = t instanceof IllegalStateException ? t.getCause() : t;
        }
        assertEquals(BluetoothError.CommunicationFailure, ((BelnovelBluetoothException) refused).getError());

        // A device read in the last 15 s is skipped; others are not.
        receive(delegate, SCALE);
        receive(delegate, OTHER_SCALE);
        waitFor(() -> seen.valueCount() == 2);
        assertEquals(OTHER_SCALE, seen.values().get(1).getDevice().getMacAddress());

        // Nothing is taken while a foreground scan runs, until 5 s after it stops; an earlier stop
        // does not end the pause of a scan that starts within those 5 s.
        delegate.onForegroundScanStart();
        receive(delegate, OTHER_SCALE);
        delegate.onForegroundScanStop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        delegate.onForegroundScanStart();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        receive(delegate, OTHER_SCALE);
        Thread.sleep(200);
        delegate.onForegroundScanStop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        receive(delegate, OTHER_SCALE);
        waitFor(() -> seen.valueCount() == 3);
        Thread.sleep(200);
        assertEquals(3, seen.valueCount());
        seen.dispose();
    }

    @Test
    public void theScanningServiceRestartedByTheSystemGoesOnToThePassiveManager() {
        // A sticky service is started again with no intent; the passive manager is then refused by the licence.
        BluetoothScanningService service = Robolectric.buildService(BluetoothScanningService.class).create().get();
        assertThrows(PackageAccessException.class, () -> service.onStartCommand(null, 0, 1));
    }
}
