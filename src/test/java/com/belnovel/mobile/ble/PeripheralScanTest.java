/*
 * Tests how a peripheral's devices are found among seven simulated devices. It covers
 * scanInForeground's name and service matching over a 500 ms window, BluetoothPeripheralController
 * reporting to a listener that records each callback as text in heard, the ordering of peripherals
 * by ID, and the licence refusals of the peripheral list and the reading driver. The controller
 * tests wait on heard's size, so the expected number of callbacks must match each step.
 */
package com.belnovel.mobile.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belnovel.common.GsonUtil;
import com.belnovel.mobile.auth.PackageAccessException;
import com.belnovel.mobile.record.Record;
import com.polidea.rxandroidble2.RxBleClient;

import org.junit.Test;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Finding a peripheral's device: the scan filters and name patterns, BluetoothPeripheralController, the licence.
 */
public class PeripheralScanTest extends BleAreaTestSupport {

    /**
     * Controller callbacks write here while the test thread polls and prints it, hence the
     * copy-on-write list.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Each callback appends one entry, e.g. "found 1" then "fail CommunicationFailure", so
     * heard.toString() shows the order of events.
     */
    private final BluetoothPeripheralControllerListener listener = new BluetoothPeripheralControllerListener() {
        @Override
        public void onPeripheralDiscovered(BluetoothPeripheralController controller, BluetoothPeripheral peripheral) {
            heard.add("found " + peripheral.getPeripheralID());
        }

        @Override
        public boolean onSuccess(BluetoothPeripheralController controller, BluetoothPeripheral peripheral,
                                 List<Record> records) {
            heard.add("read " + records.size());
            return true;
        }

        @Override
        public void onFail(BluetoothPeripheralController controller, BluetoothPeripheral peripheral,
                           BluetoothError error) {
            heard.add("fail " + error);
        }
    };

    @Override
    protected String devices() {
        // The devices are chosen to hit each rule: name case, prefix position, a missing service,
        // a peripheral that needs no service, a bonded device that does not advertise, and one
        // whose name matches nothing until it is renamed later.
        return "[" + device("BP03-A", "AA:00:00:00:00:01", "1810") + ","
                + device("bp03 lower case", "AA:00:00:00:00:02", "1810") + ","
                + device("XBP03", "AA:00:00:00:00:03", "1810") + ","
                + device("BP03-no-service", "AA:00:00:00:00:04", null) + ","
                + device("SC14-A", "AA:00:00:00:00:05", null) + ","
                + "{\"name\":\"HR01-bonded\",\"address\":\"AA:00:00:00:00:06\",\"advertising\":false,\"bonded\":true},"
                + "{\"name\":\"not yet\",\"address\":\"AA:00:00:00:00:07\",\"advertisedServices\":[\"181D\"],"
                + "\"advertisingIntervalMs\":50}]";
    }

    /**
     * Collects every result emitted within 500 ms into a TreeSet. The set drops repeated
     * advertisements and sorts the addresses, so the string comparison does not depend on arrival
     * order.
     */
    private Set<String> found(int peripheralId) throws Exception {
        Set<String> addresses = new TreeSet<>();
        for (PeripheralScanResult result : module.getPeripheralScanner().scanInForeground(peripheral(peripheralId))
                .take(500, TimeUnit.MILLISECONDS).toList().blockingGet()) {
            addresses.add(result.getDevice().getMacAddress());
        }
        return addresses;
    }

    @Test
    public void scanFindsDevicesByNamePatternAndAdvertisedService() throws Exception {
        // ^BP03 with service 1810: any case, at the start of the name, and only with the service advertised.
        assertEquals("[AA:00:00:00:00:01, AA:00:00:00:00:02]", found(3).toString());
        // No service in the list: the name alone decides.
        assertEquals("[AA:00:00:00:00:05]", found(14).toString());
    }

    @Test
    public void controllerFindsTheDeviceAndStopsOnCancel() throws Exception {
        BluetoothPeripheralController controller = new BluetoothPeripheralController();

        // A bonded device of the peripheral is used without a scan; the driver then refuses (no licence).
        controller.readFromPeripheral(peripheral(1), listener);
        // Two callbacks are expected: discovery, then the driver's failure.
        waitFor(() -> heard.size() == 2);
        assertEquals("[found 1, fail CommunicationFailure]", heard.toString());

        // Cancelled while searching: a device that turns up later is not taken.
        heard.clear();
        // pairPeripheral starts a search, which cancel stops before the renamed device could
        // match.
        controller.pairPeripheral(peripheral(11), listener);
        controller.cancel();
        // Index 6 is the seventh device; its new name lets peripheral 11 find it, as the later
        // read shows.
        simulated.get(6).name = "SC11-on";
        // The sleep and the main looper idle let any late scan callback or posted task run, so an
        // empty list means nothing was delivered.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[]", heard.toString());
        controller.readFromPeripheral(peripheral(11), listener);
        waitFor(() -> heard.size() == 2);
        assertEquals("[found 11, fail CommunicationFailure]", heard.toString());

        heard.clear();
        // With Bluetooth reported off, the controller fails before any discovery, so only one
        // callback arrives.
        client.setState(RxBleClient.State.BLUETOOTH_NOT_ENABLED);
        controller.readFromPeripheral(peripheral(3), listener);
        waitFor(() -> heard.size() == 1);
        assertEquals("[fail BluetoothTurnedOff]", heard.toString());
    }

    @Test
    public void peripheral1001SortsBefore1000FromEitherSide() {
        // Only PeripheralID is set, so the ordering rests on the ID alone, and 1001 sorts first.
        BluetoothPeripheral first = GsonUtil.getInstance().fromJson("{\"PeripheralID\":1000}", BluetoothPeripheral.class);
        BluetoothPeripheral second = GsonUtil.getInstance().fromJson("{\"PeripheralID\":1001}", BluetoothPeripheral.class);
        // Both directions are checked, so compareTo stays antisymmetric for this pair.
        assertTrue(second.compareTo(first) < 0);
        assertTrue(first.compareTo(second) > 0);
    }

    @Test
    public void licenceRefusesPeripheralListAndDriver() throws Exception {
        String refusal = context.getString(R.string.invalid_license);
        try {
            BluetoothPeripheral.getPeripheralForID(3);
            fail();
        } catch (PackageAccessException e) {
            assertEquals(refusal, e.getMessage());
        }
        try {
            // The factory call and performOperation run inside one try, so the refusal may come
            // from either; the test only requires the licence message.
            BluetoothControllerFactory.makeReadingController(peripheral(3), client.getBleDevice("AA:00:00:00:00:01"))
                    .performOperation(null);
            fail();
        } catch (PackageAccessException e) {
            assertEquals(refusal, e.getMessage());
        }
    }
}
