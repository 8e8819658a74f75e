package com.belnovel.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.auth.PackageAccess;
import com.belnovel.mobile.ble.R;
import com.belnovel.mobile.record.Record;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The session of the current user with the health platform. The user is kept in SharedPreferences, so a restarted
 * app finds it again. Starting a session authorizes the user with the platform, which gives the platform's id for
 * the user and the licence of the organisation; records are transmitted to the platform for the session's user.
 * <p>
 * All network calls run in order on one background thread. Listeners are told on the main looper.
 */
public final class Session {

    /**
     * Told when a session has started (the platform authorized its user) and when it has stopped.
     */
    public interface SessionConnectionListener {

        void onSessionStarted(User user);

        void onSessionStopped(User user, List<Record> unsentRecords);
    }

    private static final String PREFS_NAME = "com.belnovel.mobile.session";
    private static final String ORG_ID = "orgId";
    private static final String USER_ID = "userId";
    private static final String ACCESS_TOKEN = "accessToken";
    private static final String BELNOVEL_USER_ID = "belnovelUserID";
    private static final String LICENSED_FEATURES = "licensedFeatures";
    private static final int TIMEOUT_MS = 15000;

    private static final Session INSTANCE = new Session();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "BelnovelSession");
        thread.setDaemon(true);
        return thread;
    });
    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
    private final List<SessionConnectionListener> listeners = new CopyOnWriteArrayList<>();
    /** Records submitted and not yet accepted by the platform, oldest first. */
    private final List<Record> pendingRecords = new ArrayList<>();
    private final ConcurrentHashMap<Integer, ConcurrentHashMap<String, ConcurrentHashMap<String, Object>>> peripheralData =
            new ConcurrentHashMap<>();

    private User user;
    private boolean userLoaded;
    private volatile Set<PackageAccess.Feature> licensedFeatures = Collections.emptySet();

    /**
     * Package-private so that a new instance can read the stored user as an app restart does.
     */
    Session() {
    }

    public static Session getInstance() {

        return INSTANCE;
    }

    /**
     * @return the user of the session, read from SharedPreferences the first time; null when there is none
     */
    public synchronized User getUser() {

        if (!userLoaded) {
            SharedPreferences prefs = getPreferences();
            if (prefs != null) {
                userLoaded = true;
                if (prefs.contains(USER_ID)) {
                    user = new User(prefs.getString(ORG_ID, null), prefs.getString(USER_ID, null),
                            prefs.getString(ACCESS_TOKEN, null));
                    user.setBelnovelUserID(prefs.getString(BELNOVEL_USER_ID, null));
                    Set<PackageAccess.Feature> features = EnumSet.noneOf(PackageAccess.Feature.class);
                    for (String feature : prefs.getStringSet(LICENSED_FEATURES, Collections.emptySet())) {
                        features.add(PackageAccess.Feature.valueOf(feature));
                    }
                    licensedFeatures = Collections.unmodifiableSet(features);
                }
            }
        }
        return user;
    }

    /**
     * @return true when the session has a user that the platform has authorized
     */
    public boolean isActive() {

        User current = getUser();
        return current != null && current.getBelnovelUserID() != null && !current.getBelnovelUserID().isEmpty();
    }

    /**
     * @return the features the platform's licence for the session listed, stored with the user; empty when it
     * refused or before it first answered for the user
     */
    public Set<PackageAccess.Feature> getLicensedFeatures() {

        getUser();
        return licensedFeatures;
    }

    public void addSessionConnectionListener(SessionConnectionListener listener) {

        listeners.add(listener);
    }

    public void removeSessionConnectionListener(SessionConnectionListener listener) {

        listeners.remove(listener);
    }

    /**
     * Makes the user the session's user and stores it at once, then authorizes it with the platform in the
     * background. Once the platform has given its id for the user and the organisation's licence, the listeners are
     * told onSessionStarted. The stored user keeps its licence until the platform answers again; another user has
     * none until then.
     */
    public void startSessionWithUser(final User newUser) {

        synchronized (this) {
            if (!newUser.equals(getUser())) {
                licensedFeatures = Collections.emptySet();
            }
            user = newUser;
            userLoaded = true;
            storeUser(newUser);
        }
        final String platformUrl = getPlatformUrl();
        executor.execute(() -> authorize(newUser, platformUrl));
    }

    /**
     * Queues the records for the session's user and transmits every record not yet sent. Records the platform does
     * not accept, or submitted without an authorized user, stay pending and go with the next submit.
     */
    public void submitRecords(List<? extends Record> records) {

        final User sessionUser = getUser();
        final String platformUrl = getPlatformUrl();
        synchronized (pendingRecords) {
            pendingRecords.addAll(records);
        }
        executor.execute(() -> transmitPending(sessionUser, platformUrl));
    }

    /**
     * Clears the stored user, the licence and the Bluetooth peripheral data, then, once the transmissions already
     * queued are done, tells the listeners onSessionStopped with the records that were not sent.
     */
    public void endSession() {

        final User endedUser;
        synchronized (this) {
            endedUser = getUser();
            user = null;
            userLoaded = true;
            storeUser(null);
        }
        licensedFeatures = Collections.emptySet();
        peripheralData.clear();
        executor.execute(() -> {
            final List<Record> unsent;
            synchronized (pendingRecords) {
                unsent = new ArrayList<>(pendingRecords);
                pendingRecords.clear();
            }
            if (endedUser != null) {
                onMainLooper(() -> {
                    for (SessionConnectionListener listener : listeners) {
                        listener.onSessionStopped(endedUser, unsent);
                    }
                });
            }
        });
    }

    /**
     * @return the data kept for the Bluetooth peripheral, per device identifier; never null
     */
    public ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> getDataForBluetoothPeripheralID(int peripheralID) {

        return peripheralData.computeIfAbsent(peripheralID, id -> new ConcurrentHashMap<>());
    }

    public void setDataForBluetoothPeripheral(int peripheralID, ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> data) {

        peripheralData.put(peripheralID, data);
    }

    private void authorize(final User sessionUser, String platformUrl) {

        try {
            JsonObject body = new JsonObject();
            body.addProperty(ORG_ID, sessionUser.getOrgId());
            body.addProperty(USER_ID, sessionUser.getUserId());
            body.addProperty(ACCESS_TOKEN, sessionUser.getAccessToken());
            Reply reply = request("POST", platformUrl, sessionUser.getAccessToken(), body.toString());
            if (reply.code != HttpURLConnection.HTTP_OK) {
                BelnovelLog.w("User authorization refused: %d %s", reply.code, reply.body);
                return;
            }
            sessionUser.setBelnovelUserID(JsonParser.parseString(reply.body).getAsJsonObject().get(BELNOVEL_USER_ID).getAsString());

            Set<PackageAccess.Feature> features = requestLicence(sessionUser, platformUrl);
            synchronized (this) {
                // A session ended or replaced meanwhile is not started.
                if (user != sessionUser) {
                    return;
                }
                licensedFeatures = features;
                storeUser(sessionUser);
            }
            onMainLooper(() -> {
                for (SessionConnectionListener listener : listeners) {
                    listener.onSessionStarted(sessionUser);
                }
            });
        } catch (IOException | RuntimeException e) {
            BelnovelLog.e("User authorization failed", e);
        }
    }

    /**
     * @return the features the licence lists; none unless the platform answers 200 with a "features" list
     */
    private Set<PackageAccess.Feature> requestLicence(User sessionUser, String platformUrl) throws IOException {

        Reply reply = request("GET", getUserUrl(platformUrl, sessionUser) + "/license", sessionUser.getAccessToken(), null);
        if (reply.code != HttpURLConnection.HTTP_OK) {
            BelnovelLog.w("Licence refused: %d %s", reply.code, reply.body);
            return Collections.emptySet();
        }
        Set<PackageAccess.Feature> features = EnumSet.noneOf(PackageAccess.Feature.class);
        JsonElement listed = JsonParser.parseString(reply.body).getAsJsonObject().get("features");
        if (listed != null && listed.isJsonArray()) {
            for (JsonElement feature : listed.getAsJsonArray()) {
                for (PackageAccess.Feature known : PackageAccess.Feature.values()) {
                    if (known.name().equals(feature.getAsString())) {
                        features.add(known);
                    }
                }
            }
        }
        return Collections.unmodifiableSet(features);
    }

    private void transmitPending(User sessionUser, String platformUrl) {

        if (sessionUser == null || sessionUser.getBelnovelUserID() == null) {
            BelnovelLog.w("No authorized user: records kept until the next submit");
            return;
        }
        final List<Record> batch;
        synchronized (pendingRecords) {
            batch = new ArrayList<>(pendingRecords);
        }
        if (batch.isEmpty()) {
            return;
        }
        JsonArray json = new JsonArray();
        for (Record record : batch) {
            JsonObject item = gson.toJsonTree(record).getAsJsonObject();
            item.addProperty("type", record.getType().name());
            json.add(item);
        }
        try {
            Reply reply = request("POST", getUserUrl(platformUrl, sessionUser) + "/records", sessionUser.getAccessToken(), json.toString());
            if (reply.code / 100 != 2) {
                BelnovelLog.w("Records not accepted: %d %s", reply.code, reply.body);
                return;
            }
            synchronized (pendingRecords) {
                // Only this thread removes records, and new ones are appended, so the batch is still at the start.
                pendingRecords.subList(0, Math.min(batch.size(), pendingRecords.size())).clear();
            }
            BelnovelLog.i("Transmitted %d records", batch.size());
        } catch (IOException e) {
            BelnovelLog.e("Records not transmitted", e);
        }
    }

    private void storeUser(User sessionUser) {

        SharedPreferences prefs = getPreferences();
        if (prefs == null) {
            return;
        }
        if (sessionUser == null) {
            prefs.edit().clear().apply();
        } else {
            Set<String> features = new HashSet<>();
            for (PackageAccess.Feature feature : licensedFeatures) {
                features.add(feature.name());
            }
            prefs.edit()
                    .putStringSet(LICENSED_FEATURES, features)
                    .putString(ORG_ID, sessionUser.getOrgId())
                    .putString(USER_ID, sessionUser.getUserId())
                    .putString(ACCESS_TOKEN, sessionUser.getAccessToken())
                    .putString(BELNOVEL_USER_ID, sessionUser.getBelnovelUserID())
                    .apply();
        }
    }

    private static SharedPreferences getPreferences() {

        Context context = BelnovelMobile.getApplicationContext();
        return context == null ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The platform's user authorization address, the string resource AuthorizationNewUserUrl. The user's other
     * addresses are below it.
     */
    private static String getPlatformUrl() {

        String url = BelnovelMobile.getApplicationContext().getString(R.string.AuthorizationNewUserUrl);
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static String getUserUrl(String platformUrl, User sessionUser) throws IOException {

        return platformUrl + "/" + URLEncoder.encode(sessionUser.getBelnovelUserID(), "UTF-8");
    }

    private static void onMainLooper(Runnable runnable) {

        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static Reply request(String method, String address, String token, String body) throws IOException {

        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = stream.read(buffer)) != -1) {
                        text.write(buffer, 0, read);
                    }
                }
            }
            return new Reply(code, new String(text.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    private static final class Reply {

        final int code;
        final String body;

        Reply(int code, String body) {

            this.code = code;
            this.body = body;
        }
    }
}
