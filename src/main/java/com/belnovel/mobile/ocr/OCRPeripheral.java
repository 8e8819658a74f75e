package com.belnovel.mobile.ocr;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.belnovel.common.GsonUtil;
import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.Peripheral;
import com.belnovel.mobile.PeripheralFactory;
import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.auth.PackageAccess;
import com.belnovel.mobile.auth.PackageAccessException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends {@link com.belnovel.mobile.Peripheral} for peripherals that are read
 * by OCR, such as glucose meters or thermometers
 */

public class OCRPeripheral extends Peripheral {

    /* Consts */
    private static final String OCR_PERIPHERAL_IMAGE_ASSET_FOLDER = "images/Overlays.xcassets/";
    /**
     * The overlay name is used twice in the path, as both the folder name and the file name; see
     * getOverlayImagePath.
     */
    private static final String OCR_PERIPHERAL_IMAGE_PERIPHERAL_SUBFOLDER_SUFFIX = ".imageset/";
    private static final String PNG_FILE_SUFFIX = ".png";

    /**
     * These JSON keys must match the entries in json/ocrdevices.json.
     */
    @Expose @SerializedName("OCRPeripheralType") private int ocrPeripheralType;
    @Expose @SerializedName("OverlayName") private String overlayImageName;
    @Expose @SerializedName("ScaleFactor") private float overlayScaleFactor;
    @Expose @SerializedName("ResultRecordPropMapping") private String[] resultMap;

    /**
     * This stays null until the first load. After that it is never null again, so a failed load is
     * not retried by getSupportedPeripherals.
     */
    private transient static volatile List<OCRPeripheral> peripherals;

    /* Loads the peripherals once BelnovelMobile is initialized */
    private static final BelnovelMobile.BelnovelMobileListener initListener =
            new BelnovelMobile.BelnovelMobileListener() {
                @Override
                public void onInitialized() {
                    // Each initialization reloads the asset and replaces the cached list.
                    loadPeripherals();
                }
            };

    static {
        // Load peripherals on init
        BelnovelMobile.getInstance().addListener(initListener);
    }

    public OCRPeripheral() {
        super(ConnectionType.OCR);
    }

    /**
     * Returns the first peripheral with a matching ID, or null if none matches.
     */
    public static OCRPeripheral getPeripheralForID(int id) {
        if (!PackageAccess.hasAccess(PackageAccess.Feature.OCR)) {
            PackageAccess.throwAccessException(PackageAccess.Feature.OCR);
        }

        List<OCRPeripheral> peripherals = getSupportedPeripherals();
        OCRPeripheral peripheral = null;
        for (OCRPeripheral p : peripherals) {
            if (p.getPeripheralID() == id) {
                peripheral = p;
                break;
            }
        }

        return peripheral;
    }

    /**
     * Returns the first peripheral with a matching OCR type, or null if none matches.
     */
    public static OCRPeripheral getPeripheralForOCRPeripheralType(int peripheralType) throws PackageAccessException {
        if (!PackageAccess.hasAccess(PackageAccess.Feature.OCR)) {
            PackageAccess.throwAccessException(PackageAccess.Feature.OCR);
        }

        List<OCRPeripheral> peripherals = getSupportedPeripherals();
        OCRPeripheral peripheral = null;
        for (OCRPeripheral p : peripherals) {
            if (p.getOcrPeripheralType() == peripheralType) {
                peripheral = p;
                break;
            }
        }

        return peripheral;
    }

    public static List<OCRPeripheral> getPeripheralsForType(PeripheralType type) throws PackageAccessException {
        if (!PackageAccess.hasAccess(PackageAccess.Feature.OCR)) {
            PackageAccess.throwAccessException(PackageAccess.Feature.OCR);
        }

        List<OCRPeripheral> peripherals = getSupportedPeripherals();
        List<OCRPeripheral> typePeripheral = new ArrayList<>();
        for (OCRPeripheral p : peripherals) {
            if (p.getType() == type) {
                typePeripheral.add(p);
            }
        }

        return typePeripheral;
    }

    public static List<OCRPeripheral> getSupportedPeripherals() throws PackageAccessException {
        if (!PackageAccess.hasAccess(PackageAccess.Feature.OCR)) {
            PackageAccess.throwAccessException(PackageAccess.Feature.OCR);
        }

        if (peripherals == null) {
            loadPeripherals();
        }

        // Callers get their own list, so changes to it leave the cache alone. The OCRPeripheral
        // objects inside are shared.
        return new ArrayList<>(peripherals);
    }

    private static void loadPeripherals() {

        // The list is replaced only once it is filled, so a lookup never sees it half-filled. If
        // opening or parsing throws, the cache is left empty or partly filled instead of null.
        List<OCRPeripheral> loaded = new ArrayList<>();
        try (InputStream peripheralsStream = BelnovelMobile.getApplicationContext().getAssets()
                    .open("json/ocrdevices.json");
             JsonReader reader = GsonUtil.getInstance().newJsonReader(new InputStreamReader(peripheralsStream))) {
            OCRPeripheral peripheralArray[] = GsonUtil.getInstance().fromJson(reader, OCRPeripheral[].class);
            for (OCRPeripheral p : peripheralArray) {
                // Entries marked disabled are dropped and can never be looked up.
                if (!p.isDisabled()) {
                    loaded.add(p);
                }
            }

            // The OCR builder is registered only when the whole load succeeds.
            PeripheralFactory.addPeripheralBuilder(ConnectionType.OCR.getName(), new OCRPeripheralBuilder());
        } catch (Exception ex) {
            BelnovelLog.e(ex);
        }
        peripherals = loaded;
    }

    @Override
    protected void copy(Peripheral periphetalCopy) {
        super.copy(periphetalCopy);
        OCRPeripheral ocrCopy = (OCRPeripheral) periphetalCopy;
        this.ocrPeripheralType = ocrCopy.ocrPeripheralType;
        this.overlayImageName = ocrCopy.overlayImageName;
        this.overlayScaleFactor = ocrCopy.overlayScaleFactor;
        // The array is shared with the source object, not duplicated.
        this.resultMap = ocrCopy.resultMap;
    }

    @Override
    public boolean equals(Object other) {
        // Equality is the base class's test plus the requirement that both objects are OCR
        // peripherals.
        return super.equals(other) && other instanceof OCRPeripheral;
    }

    /**
     * The ocr type of the peripheral
     *
     * @return the peripheral type
     */
    public int getOcrPeripheralType() {
        return ocrPeripheralType;
    }

    /**
     * Name of the overlay image to be displayed on the camera
     *
     * @return the overlay image name
     */
    protected String getOverlayImageName() {
        return overlayImageName;
    }

    /**
     * Full path and file name of overlay image to show on the OCR activity
     *
     * @return the full overly image path and name
     */
    public String getOverlayImagePath() {
        // For an overlay name "Foo", this gives "images/Overlays.xcassets/Foo.imageset/Foo.png".
        return OCR_PERIPHERAL_IMAGE_ASSET_FOLDER + getOverlayImageName() +
                OCR_PERIPHERAL_IMAGE_PERIPHERAL_SUBFOLDER_SUFFIX + getOverlayImageName() +
                PNG_FILE_SUFFIX;
    }

    /**
     * Scale factor for the overlay image
     *
     * @return the scale factor number
     */
    public float getOverlayScaleFactor() {
        return overlayScaleFactor;
    }

    /**
     * The key that coresponds to the result read
     *
     * @return string of the record read
     */
    public String[] getRecordMap() {
        return resultMap;
    }

}
