package com.belnovel.mobile.ble;

/**
 * Command frames and steps shared by the ForaCare controllers. A frame is the command bytes, then
 * its data, then a checksum byte. The command payloads stay blank, like those of the ForaCare
 * thermometer controller.
 */
class ForaCareBaseController {

    static final byte[] WRITE_CLOCK_TIME = new byte[]{};
    static final byte[] SHUTOFF_PERIPHERAL = new byte[]{};

    enum BelnovelBluetoothForaCareReadingControllerStates {
        SEND_CUSTOM_INDICATION_COMMAND("Send custom indication command"),
        SEND_WRITE_CLOCK_TIME_REQUEST("Send write clock time request"),
        LISTEN_FOR_CLOCK_TIME("Listen for clock time"),
        SEND_SHUTOFF_PERIPHERAL_REQUEST("Send shutoff peripheral request"),
        DONE("Done");

        private final String text;

        BelnovelBluetoothForaCareReadingControllerStates(String text) {
            this.text = text;
        }

        String getText() {
            return text;
        }
    }

    /**
     * Puts the current date and time (the SIG Date Time layout) after the command bytes, as far
     * as it fits before the checksum byte.
     */
    static void setWriteClockData(byte[] frame) {
        byte[] clock = BLEStandard.CurrentTimeService.getCurrentTime();
        int length = Math.min(BLEStandard.DateTime.LENGTH, frame.length - 1 - WRITE_CLOCK_TIME.length);
        if (length > 0) {
            System.arraycopy(clock, 0, frame, WRITE_CLOCK_TIME.length, length);
        }
    }

    /**
     * Stores the low byte of the sum of all other bytes in the last byte, and returns the frame.
     */
    static byte[] setCheckSum(byte[] frame) {
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i] & 0xFF;
        }
        frame[frame.length - 1] = (byte) sum;
        return frame;
    }
}
