/*
 * Runs each meter family end to end on a simulated radio: meter() builds a one-device
 * SimulatedBleClient from lenient JSON and installs it as the static Bluetooth module,
 * peripheral() loads the matching bluetooth.json entry with a test-chosen ReadingTimeout, and
 * run() takes a controller from BluetoothControllerFactory and subscribes to prepareRxDevice while
 * idling the main looper until the stream ends. The records are then checked against the values
 * encoded in the hex frames the meter notifies or sends in answer to writes. The static module is
 * the shared state: meter() replaces it on each call and restoreRadio puts the start value back
 * after every test.
 */
package com.belnovel.mobile.ble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.belnovel.common.GsonUtil;
import com.belnovel.mobile.auth.PackageAccessException;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Unit;
import com.belnovel.mobile.record.Weight;
import com.belnovel.stubs.ble.SimulatedBleClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hc360.start.HostApplication;
import com.polidea.rxandroidble2.RxBleDevice;

import io.reactivex.disposables.Disposable;
import io.reactivex.observers.TestObserver;

import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Each controller family reads a simulated meter through the factory's controller, behind the
 * licence gate: prepareRxDevice is what performOperation runs once the licence is granted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class BleReadingControllersTest {

    /**
     * Flags 0x06: time stamp and pulse in mmHg; 120, 80, mean 0x005D = 93, 2024-03-15 10:30:00 and
     * pulse 0x0048 = 72, the values assertBloodPressure expects.
     */
    private static final String BP_120_80_PULSE_72 = "06 7800 5000 5D00 E807030F0A1E00 4800";
    /**
     * The control point 2A52 answers only the exact writes listed: 0401 (count all records) gets a
     * count of 0x0002, 0106 (last record) gets record 5 and a success response, and 0103010000
     * (sequence 0 onward) gets records 4 and 5, each followed by its 2A34 context. The 180A
     * service lets the serial number be read.
     */
    private static final String GLUCOSE_METER = "services:[{uuid:'1808',characteristics:["
            + "{uuid:'2A18',properties:['notify']},{uuid:'2A34',properties:['notify']},"
            + "{uuid:'2A52',properties:['indicate','write'],onWrite:["
            + "{match:'0401',send:[{characteristic:'2A52',value:'05000200'}]},"
            + "{match:'0106',send:[{characteristic:'2A18',value:'1305 00E807030F0A1E000F00 78B011'},"
            + "{characteristic:'2A52',value:'06000101'}]},"
            + "{match:'0103010000',send:[{characteristic:'2A18',value:'0204 00E807030F080000 64B0'},"
            + "{characteristic:'2A34',value:'02040003'},{characteristic:'2A18',value:'1305 00E807030F0A1E000F00 78B011'},"
            + "{characteristic:'2A34',value:'02050001'},{characteristic:'2A52',value:'06000101'}]}]}]},"
            + "{uuid:'180A',characteristics:[{uuid:'2A25',properties:['read'],read:['534E31']}]}]";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when JUnit creates the test instance, before meter() swaps the static module, so
     * restoreRadio can put it back.
     */
    private final RxBluetoothModule startModule = BelnovelBluetoothInitializer.rxBluetoothModule;
    private RxBleController controller;

    @After
    public void restoreRadio() {
        BelnovelBluetoothInitializer.rxBluetoothModule = startModule;
    }

    @Test
    public void bloodPressureDropsShortAndUnreadableFrames() throws Exception {
        // The two-byte frame is too short and the second has a NaN systolic, so only the third
        // becomes a record; the simulated device drops the link after 2000 ms.
        List<Record> records = read(19, 30, "disconnectAfterMs:2000,services:[{uuid:'1810',characteristics:[{uuid:'2A35',"
                + "properties:['indicate'],notify:['0678','00 FF07 5000 5D00','" + BP_120_80_PULSE_72 + "']}]}]");

        assertEquals(1, records.size());
        assertBloodPressure(records.get(0));
    }

    @Test
    public void heartRateKeepsMinMedianAndMaxOfTheWindow() throws Exception {
        // Flags 0 give an 8-bit rate (0x48 = 72, 0x50 = 80), flags 1 a 16-bit one (0x012C = 300),
        // and the bare flag byte carries none; sorted 72, 80, 300 give min, median and max, and
        // the resting rate equals the minimum.
        Biometrics heart = (Biometrics) single(read(1, 30, "disconnectAfterMs:2000,services:[{uuid:'180D',characteristics:"
                + "[{uuid:'2A37',properties:['notify'],notify:['0048','012C01','00','0050']}]}]"));

        assertEquals(new BigDecimal(72), heart.getMinHeartRate());
        assertEquals(new BigDecimal(72), heart.getRestingHeartrate());
        assertEquals(new BigDecimal(80), heart.getMedianHeartRate());
        assertEquals(new BigDecimal(300), heart.getMaxHeartRate());
    }

    @Test
    public void weightScaleStoresAPoundReadingInKilograms() throws Exception {
        // 0xFFFF is the value the Weight Measurement standard reserves for an unsuccessful
        // measurement and is dropped; the imperial 0x3C48 = 15432 × 0.01 lb = 154.32 lb becomes
        // 70.00 kg.
        Weight weight = (Weight) single(read(26, 30, "services:[{uuid:'181D',characteristics:[{uuid:'2A9D',"
                + "properties:['indicate'],notify:['00FFFF','01483C']}]}]"));

        assertEquals(new BigDecimal("70.00"), weight.getWeight());
    }

    @Test
    public void glucoseMetersFetchTheirRecordsWithContextThroughTheRecordAccessControlPoint() throws Exception {
        // 29 asks for the last record, then the 20 before it; 43 asks how many there are first
        for (int id : new int[]{29, 43}) {
            // Both ids must yield the same two records, newest first, whatever control-point
            // writes their controller sends.
            List<Record> records = read(id, 30, GLUCOSE_METER);

            assertEquals(2, records.size());
            Diabetes newest = (Diabetes) records.get(0);
            assertEquals(new BigDecimal(120), newest.getBloodGlucose());
            assertEquals(Unit.Glucose.MgPerDeciliter, newest.getGlucoseUnit());
            // Record 5 is 10:30 plus its offset 0x000F = 15 minutes; its concentration 0xB078 =
            // 120 × 10^-5 kg/L is 120 mg/dL, and its context meal byte 01 reads as before_meal.
            assertEquals(at(2024, 3, 15, 10, 45), newest.getTimestamp());
            assertEquals("before_meal", newest.getExtras().get("meal"));
            // The activity id hashes the serial read from 2A25 together with sequence number 5.
            assertEquals(Record.getHashedString("SN1-5"), newest.getHashedActivityId());
            Diabetes older = (Diabetes) records.get(1);
            // Record 4 carries no offset, concentration 0xB064 = 100 × 10^-5 kg/L, and context
            // meal byte 03.
            assertEquals(new BigDecimal(100), older.getBloodGlucose());
            assertEquals("fasting", older.getExtras().get("meal"));
        }
    }

    @Test
    public void thermometerDropsAnEmptyNotification() throws Exception {
        // The empty notification is dropped; flags 0x03 mean Fahrenheit with a time stamp, and
        // FLOAT 0xFF0003DA is 986 × 10^-1 = 98.6.
        Biometrics temperature = (Biometrics) single(read(4, 30, "services:[{uuid:'1809',characteristics:[{uuid:'2A1C',"
                + "properties:['indicate'],notify:['','03 DA0300FF E807030F0A1E00']}]}]"));

        assertEquals(new BigDecimal("98.6"), temperature.getTemperature());
        assertEquals(Unit.Temperature.Fahrenheit, temperature.getTemperatureUnit());
        assertEquals(at(2024, 3, 15, 10, 30), temperature.getTimestamp());
    }

    @Test
    public void aMeterThatNeverAnswersEndsInTheReadingTimeoutAndTheGateRefusesTheOperation() throws Exception {
        // A reading timeout of 1 with a thermometer that never indicates ends the stream in
        // TimeoutException.
        run(4, 1, false, "services:[{uuid:'1809',characteristics:[{uuid:'2A1C',properties:['indicate']}]}]")
                .assertError(TimeoutException.class);
        // Called directly, performOperation meets the licence gate and throws
        // PackageAccessException.
        assertThrows(PackageAccessException.class, () -> controller.performOperation(null));
    }

    @Test
    public void pulseOximeterReadsSpO2AndPulse() throws Exception {
        // The first frame ends after one byte of the SpO2 value and is dropped; the second holds
        // SpO2 0x0062 = 98 and pulse 0x0048 = 72.
        Biometrics oxygen = (Biometrics) single(read(37, 30, "services:[{uuid:'1822',characteristics:[{uuid:'2A5F',"
                + "properties:['notify'],notify:['0062','00 6200 4800']}]}]"));

        assertEquals(new BigDecimal(98), oxygen.getBloodOxygen());
        assertEquals(new BigDecimal(72), oxygen.getRestingHeartrate());
    }

    @Test
    public void andBloodPressureMonitorAndScaleReadOnceTheirClockIsWritten() throws Exception {
        // the monitor sends its reading once the phone has written its Date Time; the scale's
        // truncated frame is dropped
        String clock = "{uuid:'1805',characteristics:[{uuid:'2A08',properties:['write'],onWrite:[{send:[%s]}]}]},";
        // The 2A35 characteristic notifies nothing itself: the reading arrives only in answer to
        // the write on 2A08, so a record proves the clock was written.
        assertBloodPressure(single(read(2, 30, "disconnectAfterMs:2000,services:[" + String.format(clock, "{characteristic:'2A35',value:'"
                + BP_120_80_PULSE_72 + "'}") + "{uuid:'1810',characteristics:[{uuid:'2A35',properties:['indicate']}]}]")));

        // The scale's clock write triggers nothing; its first frame stops inside the time stamp
        // and is dropped, the second carries 2024-03-15 10:30:00.
        Weight weight = (Weight) single(read(14, 30, "services:[" + String.format(clock, "") + "{uuid:'181D',characteristics:"
                + "[{uuid:'2A9D',properties:['indicate'],notify:['02BC02E807','02BC02E807030F0A1E00']}]}]"));
        assertEquals(new BigDecimal("70.0"), weight.getWeight());
        assertEquals(at(2024, 3, 15, 10, 30), weight.getTimestamp());
    }

    @Test
    public void omronMonitorSetsAWrongClockThenReadsItsIndicationsAndPairsWithoutThem() throws Exception {
        // the stored reading follows the clock write; a clock within ten minutes would not be written
        String monitor = "bondAnswer:'accept',disconnectAfterMs:2000,services:["
                + "{uuid:'1805',characteristics:[{uuid:'2A2B',properties:['notify','write'],notify:['D0070101000000010000'],"
                + "onWrite:[{send:[{characteristic:'2A35',value:'" + BP_120_80_PULSE_72 + "'}]}]}]},"
                + "{uuid:'180F',characteristics:[{uuid:'2A19',properties:['notify'],notify:['64']}]},"
                + "{uuid:'1810',characteristics:[{uuid:'2A35',properties:['indicate'],notify:['06']}]}]";

        // The clock 2A2B notifies is the wrong one, so a write goes there and the monitor answers
        // with the stored reading; the flags-only 2A35 indication is too short and dropped.
        assertBloodPressure(single(read(24, 30, monitor)));
        // Through the scanning controller with pairing, the same monitor completes with no records
        // and no error.
        run(24, 30, true, monitor).assertNoErrors().assertNoValues();
    }

    @Test
    public void advertisedScalesReadSettledKilogramsAndPounds() throws Exception {
        // Both scales are described only by manufacturer data under key 65535 with no GATT
        // services, so the weight comes from the advertisement.
        Weight kilograms = (Weight) single(read(16, 30, "manufacturerData:{'65535':'000000000000 01 0700'}"));
        Weight pounds = (Weight) single(read(17, 30, "manufacturerData:{'65535':'000000000000 03 1540'}"));

        assertEquals(new BigDecimal("70.0"), kilograms.getWeight());
        assertEquals(new BigDecimal("69.9"), pounds.getWeight());
    }

    @Test
    public void foraCareMeterDiscoversItsServicesOnceConnected() throws Exception {
        // the connection performOperation makes past its check: discovery finds the custom
        // characteristic, whose indications the state machine then listens to
        RxBleDevice device = meter(20, "services:[{uuid:'00001523-1212-EFDE-1523-785FEABCD123',characteristics:"
                + "[{uuid:'00001524-1212-EFDE-1523-785FEABCD123',properties:['indicate']}]}]");
        // The scanning controller is driven here by connecting directly and watching its state,
        // not through prepareRxDevice.
        BluetoothController fora = (BluetoothController) BluetoothControllerFactory.makeScanningController(peripheral(20, 30), device);

        fora.belnovelConnectGatt(device, false);

        // Up to 500 rounds of 20 ms, about 10 s, for discovery to reach LISTENING.
        for (int i = 0; i < 500 && fora.getState() != BluetoothController.ControllerState.LISTENING; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the state machine's steps are posted 20 ms ahead
        }
        assertEquals(BluetoothController.ControllerState.LISTENING, fora.getState());
        // Stops the listening controller so none of its work carries into the next test.
        fora.cancelOperation();
    }

    @Test
    public void aRefusedBondEndsTheOperationInPairingFailure() throws Exception {
        // the bonding of a meter that needs pairing, on the connection performOperation makes
        RxBleDevice device = meter(20, "bondAnswer:'refuse'");
        BluetoothController fora = (BluetoothController) BluetoothControllerFactory.makeScanningController(peripheral(20, 30), device);
        // A thread-safe list, since onFail may run on a different thread from the one polling in
        // waitFor.
        List<BluetoothError> failures = new CopyOnWriteArrayList<>();
        fora.bluetoothOperationListener = new BluetoothOperationListener() {
            @Override
            public void onSuccess(BluetoothOperationDriver driver, List<Record> records) {
            }

            @Override
            public void onFail(BluetoothOperationDriver driver, BelnovelBluetoothException error) {
                failures.add(error.getError());
            }
        };

        // Bonding starts only once the Rx connection is up; the refused answer reaches onFail.
        Disposable connection = fora.connectRxGatt(device, false).subscribe(c -> fora.createBond(device, c));
        BleAreaTestSupport.waitFor(() -> !failures.isEmpty());
        // Disposing the subscription releases the connection it holds.
        connection.dispose();
        // Exactly one failure, PairingFailure, and the controller no longer reports the operation
        // as running.
        assertEquals(Collections.singletonList(BluetoothError.PairingFailure), failures);
        assertFalse(fora.operationInProgress());
    }

    private List<Record> read(int peripheralId, int readingTimeout, String meter) throws Exception {
        // Any error the observer received fails the test here.
        return run(peripheralId, readingTimeout, false, meter).assertNoErrors().values();
    }

    /** Bonding answers reach the app on the main looper. */
    private TestObserver<Record> run(int peripheralId, int readingTimeout, boolean pairing, String meter) throws Exception {
        RxBleDevice device = meter(peripheralId, meter);
        BluetoothPeripheral peripheral = peripheral(peripheralId, readingTimeout);
        // Pairing runs take the scanning controller, all others the reading controller; the field
        // keeps it for assertions after run returns.
        controller = (RxBleController) (pairing ? BluetoothControllerFactory.makeScanningController(peripheral, device)
                : BluetoothControllerFactory.makeReadingController(peripheral, device));
        // test() subscribes at once, which starts the connection and the read.
        TestObserver<Record> observer = controller.prepareRxDevice(device).test();
        // Waits up to 500 × 20 ms, about 10 s, idling the main looper each round so work posted
        // there runs.
        for (int i = 0; i < 500 && !observer.awaitTerminalEvent(20, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if the stream neither completed nor errored within that time.
        return observer.assertTerminated();
    }

    /**
     * The radio is handed in as the app's start does, holding only this meter, named as its
     * peripheral entry expects.
     */
    private RxBleDevice meter(int peripheralId, String meter) {
        // The id fills the last octet as two decimal digits, e.g. 29 gives 00:00:00:00:00:29, and
        // the name XX29 is built the same way.
        String address = String.format("00:00:00:00:00:%02d", peripheralId);
        SimulatedBleClient client = SimulatedBleClient.fromJson(app, JsonParser.parseString(
                String.format("[{name:'XX%02d',address:'%s',%s}]", peripheralId, address, meter)).getAsJsonArray());
        // Replaced on every call; restoreRadio puts back the module that was there before the
        // test.
        BelnovelBluetoothInitializer.rxBluetoothModule = new RxBluetoothModule(app, client);
        return client.getBleDevice(address);
    }

    private BluetoothPeripheral peripheral(int id, int readingTimeout) throws Exception {
        try (Reader in = new InputStreamReader(app.getAssets().open("json/bluetooth.json"))) {
            for (JsonElement element : JsonParser.parseReader(in).getAsJsonArray()) {
                JsonObject entry = element.getAsJsonObject();
                // ReadingTimeout is written into the JSON entry before it becomes a
                // BluetoothPeripheral, so each test sets its own timeout.
                if (entry.get("PeripheralID").getAsInt() == id) {
                    entry.addProperty("ReadingTimeout", readingTimeout);
                    return GsonUtil.getInstance().fromJson(entry, BluetoothPeripheral.class);
                }
            }
        }
        // An id missing from bluetooth.json fails the test.
        throw new AssertionError("no peripheral " + id);
    }

    private static Record single(List<Record> records) {
        // Fails unless exactly one record was read.
        assertEquals(1, records.size());
        return records.get(0);
    }

    private static void assertBloodPressure(Record record) {
        Biometrics pressure = (Biometrics) record;
        assertEquals(new BigDecimal(120), pressure.getSystolic());
        assertEquals(new BigDecimal(80), pressure.getDiastolic());
        assertEquals(new BigDecimal(72), pressure.getRestingHeartrate());
        assertEquals(at(2024, 3, 15, 10, 30), pressure.getTimestamp());
    }

    private static java.util.Date at(int year, int month, int day, int hour, int minute) {
        // Calendar months start at 0, so at(2024, 3, 15, 10, 30) is 15 March 2024, 10:30.
        return new GregorianCalendar(year, month - 1, day, hour, minute).getTime();
    }
}
