package com.belnovel.mobile.ble

import com.polidea.rxandroidble2.internal.util.ScanRecordParser
import com.polidea.rxandroidble2.scan.ScanRecord

/**
 * An advertisement parsed from its raw bytes: flags, service UUIDs, service data, manufacturer
 * data, TX power and local name.
 */
class CompatScanRecord private constructor(record: ScanRecord) : ScanRecord by record {

    companion object {

        @JvmStatic
        fun parseFromBytes(scanRecord: ByteArray): CompatScanRecord =
                CompatScanRecord(ScanRecordParser().parseFromBytes(scanRecord))
    }
}
