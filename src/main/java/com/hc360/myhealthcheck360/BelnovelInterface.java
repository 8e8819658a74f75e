package com.hc360.myhealthcheck360;

import java.util.HashMap;

/**
 * Callbacks the Belnovel activities use to report pairing, readings and closing.
 */
public interface BelnovelInterface {
     void peripheralStartedPairing(HashMap eventParams);
     void peripheralFinishedPairing(HashMap eventParams);
     void receivedBLEData(HashMap bleData);

     void receivedOcrData(HashMap ocrData);
     void closeCurrentActivity();
}
