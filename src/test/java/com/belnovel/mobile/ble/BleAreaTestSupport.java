package com.belnovel.mobile.ble;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.belnovel.common.GsonUtil;
import com.belnovel.mobile.Session;
import com.belnovel.stubs.ble.SimulatedBleClient;
import com.belnovel.stubs.ble.SimulatedPeripheral;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.hc360.start.HostApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Set-up shared by the request, scan and passive tests: the simulated radio with the devices a test names, handed to
 * the Bluetooth module as init(context, client) does, and the peripherals of bluetooth.json read past the licence
 * check, as loadPeripherals reads them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
abstract class BleAreaTestSupport {

    protected Context context;
    protected SimulatedBleClient client;
    protected List<SimulatedPeripheral> simulated;
    protected RxBluetoothModule module;
    private RxBluetoothModule startModule;

    /** The simulated devices, a JSON array. */
    protected abstract String devices();

    @Before
    public void setUpRadio() {
        context = RuntimeEnvironment.getApplication();
        simulated = new ArrayList<>();
        for (JsonElement device : JsonParser.parseString(devices()).getAsJsonArray()) {
            simulated.add(SimulatedPeripheral.fromJson(device.getAsJsonObject()));
        }
        client = new SimulatedBleClient(context, simulated);
        // The module is static and only the first init in a JVM builds it: each test gets one on its own radio.
        startModule = BelnovelBluetoothInitializer.rxBluetoothModule;
        module = new RxBluetoothModule(context, client);
        BelnovelBluetoothInitializer.rxBluetoothModule = module;
    }

    @After
    public void tearDown() {
        BelnovelBluetoothInitializer.rxBluetoothModule = startModule;
        // Stored peripherals outlive a test and would be looked up through the licence check in the next one.
        BLESharedPrefsManager.clear();
        Session.getInstance().endSession();
    }

    static String device(String name, String address, String service) {
        return "{\"name\":\"" + name + "\",\"address\":\"" + address + "\",\"advertisedServices\":["
                + (service == null ? "" : "\"" + service + "\"") + "]}";
    }

    static BluetoothPeripheral peripheral(int id) throws Exception {
        try (InputStreamReader in = new InputStreamReader(
                RuntimeEnvironment.getApplication().getAssets().open("json/bluetooth.json"))) {
            for (BluetoothPeripheral p : GsonUtil.getInstance().<BluetoothPeripheral[]>fromJson(
                    GsonUtil.getInstance().newJsonReader(in), BluetoothPeripheral[].class)) {
                if (p.getPeripheralID() == id) {
                    return p;
                }
            }
        }
        throw new AssertionError("no peripheral " + id);
    }

    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
