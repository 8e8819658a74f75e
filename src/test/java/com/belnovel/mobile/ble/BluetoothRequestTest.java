/*
 * Tests the request adapters (asSingle, asListenableFuture, asCompletableFuture) against two
 * simulated devices. With a signed-in user, a filtered scan succeeds while reads and peripheral
 * lookups end in the licence refusal; without a user, every request fails with NoUser. The first
 * test needs the platform server on port 48080 so the session can get its user ID, and it stops
 * that server in finally. failure() unwraps a future's ExecutionException into the
 * BelnovelBluetoothException the adapters complete with.
 */
package com.belnovel.mobile.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.bluetooth.BluetoothDevice;

import com.belnovel.mobile.Session;
import com.belnovel.mobile.User;
import com.belnovel.mobile.auth.PackageAccessException;
import com.belnovel.platform.PlatformStandIn;
import com.polidea.rxandroidble2.RxBleClient;

import org.junit.Test;

import java.net.BindException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * The request API of a host app (job 10): enqueue through the adapters, with and without a user.
 */
public class BluetoothRequestTest extends BleAreaTestSupport {

    /**
     * Both devices carry the same name prefix and advertised service, so only a request's own
     * filter can choose between them.
     */
    private static final String FIRST = "AA:00:00:00:00:01";
    private static final String SECOND = "AA:00:00:00:00:02";

    @Override
    protected String devices() {
        return "[" + device("BP03-A", FIRST, "1810") + "," + device("BP03-B", SECOND, "1810") + "]";
    }

    /**
     * Blocks on the future and returns its failure cause. A cause of any other type throws
     * ClassCastException, and a future that completes normally fails the test.
     */
    private static BelnovelBluetoothException failure(Future<?> future) throws Exception {
        try {
            future.get();
        } catch (ExecutionException e) {
            return (BelnovelBluetoothException) e.getCause();
        }
        throw new AssertionError("request did not fail");
    }

    @Test
    public void requestsOfAUserScanAndAreRefusedAtTheDriver() throws Throwable {
        PlatformStandIn platform = null;
        // The app's platform address is this machine's port 48080; another test run may hold it for a moment.
        for (int tries = 0; platform == null; tries++) {
            try {
                platform = PlatformStandIn.start(48080);
            } catch (BindException busy) {
                if (tries == 200) {
                    throw busy;
                }
                Thread.sleep(100);
            }
        }
        try {
            User user = new User("org-ble", "user-ble", "token-ble");
            Session.getInstance().startSessionWithUser(user);
            // Session start completes asynchronously; the requests below must wait until the user
            // has its ID, or they would meet the NoUser path of the second test.
            waitFor(() -> user.getBelnovelUserID() != null);
            BluetoothPeripheral bp = peripheral(3);

            List<String> events = new CopyOnWriteArrayList<>();
            // The filter passes only the second device's result, so the Single emits it even
            // though the first device advertises the same service.
            ScanRequest scan = new ScanRequest(bp, found -> SECOND.equals(found.getDevice().getAddress()));
            scan.setOnStart(() -> events.add("start"));
            scan.setOnCompleted(error -> events.add("done " + error));
            BluetoothScanResult result = BelnovelBluetoothKt.asSingle(scan).blockingGet();
            assertEquals(SECOND, result.getDevice().getAddress());
            assertEquals("BP03-B", result.getScanRecord().getDeviceName());
            assertEquals(bp, result.getPeripheral());
            waitFor(() -> events.size() == 2);
            // The start callback fires before completion, and a successful scan completes with a
            // null error.
            assertEquals("[start, done null]", events.toString());

            // The licence is refused, so the reading driver refuses to run.
            BluetoothDevice device = client.getBleDevice(FIRST).getBluetoothDevice();
            ReadRequest read = new ReadRequest(device, bp);
            read.setOnCompleted(error -> events.add("read " + ((BelnovelBluetoothException) error).getError()));
            // The read's own completion callback also receives the refusal, which the contains
            // check below confirms.
            BelnovelBluetoothException refused = failure(BelnovelBluetoothKt.asListenableFuture(read));
            assertEquals(BluetoothError.CommunicationFailure, refused.getError());
            assertEquals(context.getString(R.string.invalid_license), refused.getMessage());
            assertTrue(events.contains("read CommunicationFailure"));

            // A device never paired or read cannot be monitored.
            assertEquals(BluetoothError.Cancelled,
                    failure(BelnovelBluetoothKt.asCompletableFuture(new MonitorDeviceRequest(device, true))).getError());
            // One stored by a pair or read of this session is known at once: its peripheral is looked up, which the
            // licence refuses.
            BLESharedPrefsManager.addKnownDevice(FIRST, bp);
            // The cause here is a PackageAccessException rather than a BelnovelBluetoothException,
            // so failure() cannot be used: its cast would throw.
            ExecutionException lookup = assertThrows(ExecutionException.class,
                    () -> BelnovelBluetoothKt.asCompletableFuture(new MonitorDeviceRequest(device, true)).get());
            assertTrue(lookup.getCause() instanceof PackageAccessException);

            // Changing the client state after the earlier requests shows that the turned-off check
            // applies to each new request.
            client.setState(RxBleClient.State.BLUETOOTH_NOT_ENABLED);
            assertEquals(BluetoothError.BluetoothTurnedOff,
                    failure(BelnovelBluetoothKt.asCompletableFuture(new ScanRequest(bp))).getError());
        } finally {
            // platform is non-null here, because the retry loop either assigned it or threw before
            // the try block.
            platform.stop();
        }
    }

    @Test
    public void requestsWithoutAUserFailWithNoUser() throws Throwable {
        // Ends any session a previous test left, so that no user is present.
        Session.getInstance().endSession();
        BluetoothPeripheral bp = peripheral(3);
        BluetoothDevice device = client.getBleDevice(FIRST).getBluetoothDevice();
        assertEquals(BluetoothError.NoUser,
                failure(BelnovelBluetoothKt.asCompletableFuture(new ReadRequest(device, bp))).getError());
        try {
            // blockingGet reports the failure as a RuntimeException, so its cause is unwrapped to
            // read the error.
            BelnovelBluetoothKt.asSingle(new ScanRequest(bp)).blockingGet();
            fail();
        } catch (RuntimeException e) {
            assertEquals(BluetoothError.NoUser, ((BelnovelBluetoothException) e.getCause()).getError());
        }
    }
}
