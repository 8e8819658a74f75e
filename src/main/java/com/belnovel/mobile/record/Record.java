package com.belnovel.mobile.record;

import com.belnovel.mobile.Peripheral;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * A health record that is transmitted to the platform: when it was taken, where it came from, and its measures (in
 * the subclasses).
 */
public abstract class Record implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One value per kind of record.
     */
    public enum RecordType {
        BIOMETRICS, DIABETES, NUTRITION, ROUTINE, SLEEP, WEIGHT
    }

    private Date timestamp;
    private String title;
    private String sourcePeripheral;
    private String originalSource;
    private String intermediarySource;
    private String sourceName;
    private String activityID;
    private String hashedActivityId;
    private Boolean validated;
    private Map<String, Object> extras = new HashMap<>();

    public Record() {
    }

    /**
     * A record taken now by the peripheral: its name is the source peripheral and its manufacturer the original
     * source.
     */
    public Record(Peripheral peripheral) {

        timestamp = new Date();
        sourcePeripheral = peripheral.getName();
        originalSource = peripheral.getManufacturer();
    }

    public abstract RecordType getType();

    /**
     * @return the number of records of each type; empty for an empty list
     */
    public static Map<RecordType, Integer> createSummary(List<? extends Record> records) {

        Map<RecordType, Integer> summary = new EnumMap<>(RecordType.class);
        for (Record record : records) {
            Integer count = summary.get(record.getType());
            summary.put(record.getType(), count == null ? 1 : count + 1);
        }
        return summary;
    }

    /**
     * @return the SHA-256 digest of the UTF-8 text as lower-case hex
     */
    public static String getHashedString(String s) throws NoSuchAlgorithmException {

        byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Sets the timestamp to the start of the day that holds date in that time zone.
     */
    public void setTimeStampToMidnight(Date date, TimeZone zone) {

        Calendar calendar = Calendar.getInstance(zone);
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        timestamp = calendar.getTime();
    }

    public Date getTimestamp() {

        return timestamp;
    }

    public void setTimestamp(Date timestamp) {

        this.timestamp = timestamp;
    }

    public String getTitle() {

        return title;
    }

    public void setTitle(String title) {

        this.title = title;
    }

    public String getSourcePeripheral() {

        return sourcePeripheral;
    }

    public void setSourcePeripheral(String sourcePeripheral) {

        this.sourcePeripheral = sourcePeripheral;
    }

    public String getOriginalSource() {

        return originalSource;
    }

    public void setOriginalSource(String originalSource) {

        this.originalSource = originalSource;
    }

    public String getIntermediarySource() {

        return intermediarySource;
    }

    public void setIntermediarySource(String intermediarySource) {

        this.intermediarySource = intermediarySource;
    }

    public String getSourceName() {

        return sourceName;
    }

    public void setSourceName(String sourceName) {

        this.sourceName = sourceName;
    }

    public String getActivityID() {

        return activityID;
    }

    public void setActivityID(String activityID) {

        this.activityID = activityID;
    }

    public String getHashedActivityId() {

        return hashedActivityId;
    }

    /**
     * Stores the SHA-256 hash of the raw activity id.
     */
    public void setHashedActivityId(String raw) throws NoSuchAlgorithmException {

        hashedActivityId = getHashedString(raw);
    }

    public Boolean getValidated() {

        return validated;
    }

    public void setValidated(Boolean validated) {

        this.validated = validated;
    }

    /**
     * @return the extra values of the record; never null
     */
    public Map<String, Object> getExtras() {

        return extras;
    }

    public void setExtras(Map<String, Object> extras) {

        this.extras = extras == null ? new HashMap<>() : extras;
    }
}
