/*
 * Drives the Session singleton against a PlatformStandIn server under Robolectric: starting a
 * user, sending records, ending the session, licence checks and restoring a stored user. A
 * listener fills the started and stopped lists, and waitFor polls them while running main-looper
 * tasks, since the session reports back through callbacks. Each test ends any earlier session
 * before starting the server, so it begins with no user and empty lists.
 */
package com.belnovel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belnovel.mobile.auth.PackageAccess;
import com.belnovel.mobile.auth.PackageAccessException;
import com.belnovel.mobile.ble.R;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Weight;
import com.belnovel.platform.PlatformStandIn;
import com.google.gson.JsonParser;
import com.hc360.start.HostApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class SessionTest {

    private static final int PORT = 48080;

    private final List<User> started = new ArrayList<>();
    private final List<List<Record>> stopped = new ArrayList<>();
    private final Session.SessionConnectionListener listener = new Session.SessionConnectionListener() {
        @Override
        public void onSessionStarted(User user) {
            started.add(user);
        }

        @Override
        public void onSessionStopped(User user, List<Record> unsentRecords) {
            stopped.add(unsentRecords);
        }
    };
    private PlatformStandIn platform;

    @Before
    public void setUp() throws Exception {
        // The singleton outlives each test, so ending first clears a user left behind; doing it
        // before the listener is added keeps that stop out of stopped.
        Session.getInstance().endSession();
        platform = PlatformStandIn.start(PORT);
        Session.getInstance().addSessionConnectionListener(listener);
    }

    @After
    public void tearDown() {
        Session.getInstance().removeSessionConnectionListener(listener);
        Session.getInstance().endSession();
        // endSessionHandsBackUnsentRecords stops the server itself and sets this to null, so there
        // is nothing left to stop.
        if (platform != null) {
            platform.stop();
        }
    }

    @Test
    public void startedSessionGetsPlatformIdAndSubmitsRecords() {
        User user = new User("org-1", "user-1", "token-1");
        Session.getInstance().startSessionWithUser(user);
        waitFor(() -> !started.isEmpty());
        // The platform ID lands in the same User object that was passed in, so the original
        // reference shows it once onSessionStarted has fired.
        assertTrue(user.getBelnovelUserID().startsWith("bu-"));

        Session.getInstance().submitRecords(Arrays.asList(bloodPressure(), weight()));
        // Records reach the server in submit order: the blood pressure record as BIOMETRICS with
        // systolic 120, then the weight as WEIGHT.
        waitFor(() -> platform.getReceivedRecords().size() == 2);
        List<String> received = platform.getReceivedRecords();
        assertEquals("BIOMETRICS", type(received.get(0)));
        assertEquals(120, JsonParser.parseString(received.get(0)).getAsJsonObject().get("systolic").getAsInt());
        assertEquals("WEIGHT", type(received.get(1)));
    }

    @Test
    public void endSessionHandsBackUnsentRecords() {
        // With the server down the record cannot be sent, so endSession is expected to hand it
        // back through onSessionStopped.
        platform.stop();
        platform = null;
        User user = new User("org-1", "user-1", "token-1");
        Session.getInstance().startSessionWithUser(user);
        Biometrics record = bloodPressure();
        Session.getInstance().submitRecords(Arrays.asList(record));

        Session.getInstance().endSession();
        waitFor(() -> !stopped.isEmpty());
        assertEquals(Arrays.asList(record), stopped.get(0));
        assertNull(Session.getInstance().getUser());
        // A fresh Session reads the stored user, so null here shows that ending also cleared what
        // was kept.
        assertNull(new Session().getUser());
    }

    @Test
    public void everyFeatureIsRefusedWithInvalidLicenceMessage() {
        // Even with a started session, every PackageAccess feature is refused, and each refusal
        // carries the invalid_license string.
        Session.getInstance().startSessionWithUser(new User("org-1", "user-1", "token-1"));
        waitFor(() -> !started.isEmpty());
        String message = BelnovelMobile.getApplicationContext().getString(R.string.invalid_license);
        for (PackageAccess.Feature feature : PackageAccess.Feature.values()) {
            assertFalse(PackageAccess.hasAccess(feature));
            try {
                PackageAccess.throwAccessException(feature);
                fail(feature + " was granted");
            } catch (PackageAccessException e) {
                assertEquals(message, e.getMessage());
            }
        }
    }

    @Test
    public void storedUserSurvivesRestartWithPlatformId() {
        User user = new User("org-1", "user-1", "token-1");
        Session.getInstance().startSessionWithUser(user);
        waitFor(() -> !started.isEmpty());

        // A new Session loads the user stored by the started session; equality covers only org,
        // user and token, so the platform ID is checked on its own.
        User restored = new Session().getUser();
        assertEquals(user, restored);
        assertNotNull(restored.getBelnovelUserID());
        assertEquals(user.getBelnovelUserID(), restored.getBelnovelUserID());
    }

    @Test
    public void recordsKeptWithoutAuthorizedUserGoWithNextSubmit() throws Exception {
        // With the server down the blood pressure cannot be sent and stays with the session.
        platform.stop();
        User user = new User("org-1", "user-1", "token-1");
        Session.getInstance().startSessionWithUser(user);
        Session.getInstance().submitRecords(Arrays.asList(bloodPressure()));

        platform = PlatformStandIn.start(PORT);
        // After the restart on the same PORT, starting the same user again lets the kept blood
        // pressure go out ahead of the new weight: two records, BIOMETRICS then WEIGHT.
        Session.getInstance().startSessionWithUser(user);
        waitFor(() -> !started.isEmpty());
        Session.getInstance().submitRecords(Arrays.asList(weight()));
        waitFor(() -> platform.getReceivedRecords().size() == 2);
        assertEquals("BIOMETRICS", type(platform.getReceivedRecords().get(0)));
        assertEquals("WEIGHT", type(platform.getReceivedRecords().get(1)));
    }

    private static Biometrics bloodPressure() {
        Biometrics record = new Biometrics();
        record.setSystolic(new BigDecimal(120));
        record.setDiastolic(new BigDecimal(80));
        return record;
    }

    private static Weight weight() {
        Weight record = new Weight();
        record.setWeight(new BigDecimal("70.5"));
        return record;
    }

    private static String type(String json) {
        return JsonParser.parseString(json).getAsJsonObject().get("type").getAsString();
    }

    /**
     * Polls every 20 ms for up to 10 s, idling the main looper after each sleep so callbacks
     * posted to it run; a timeout fails the test.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
