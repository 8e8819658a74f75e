package com.belnovel.mobile.ble;

public final class R {
    private R() {
    }

    public static final class bool {
        public static final int enable_system_alarm_service_default = 0x7f050002;

        public static final int enable_system_foreground_service_default = 0x7f050003;
        public static final int enable_system_job_service_default = 0x7f050004;
        public static final int workmanager_test_configuration = 0x7f050006;
        private bool() {
        }
    }

    public static final class string {
        public static final int BluetoothTurnedOff = 0x7f100006;
        public static final int CommunicationFailure = 0x7f100007;
        public static final int ConnectionFailure = 0x7f100008;
        public static final int ConnectionTimeout = 0x7f100009;
        public static final int InvalidPermissions = 0x7f10000b;
        public static final int NoReading = 0x7f10000c;
        public static final int NoUser = 0x7f10000d;
        public static final int PairingFailure = 0x7f10000e;
        public static final int ReadingTimeout = 0x7f10000f;
        public static final int APIErrorCodeInvalidRecordType = 0x7f100000;
        public static final int APIErrorCodeInvalidRecords = 0x7f100001;

        public static final int APIErrorCodeMismatchedRecordTypes = 0x7f100002;
        public static final int APIErrorCodeMissingRecord = 0x7f100003;
        public static final int APIErrorCodeMissingRecordID = 0x7f100004;
        public static final int AuthorizationNewUserUrl = 0x7f100005;
        public static final int Duplicate = 0x7f10000a;
        public static final int BelnovelErrorInvalidPin = 0x7f100010;
        public static final int BelnovelErrorNone = 0x7f100011;
        public static final int BelnovelErrorUnknown = 0x7f100012;
        public static final int androidx_startup = 0x7f100031;
        public static final int app_name = 0x7f100032;
        public static final int error_code_cancelled = 0x7f100070;
        public static final int invalid_license = 0x7f100083;
        public static final int location_off = 0x7f100085;

        private string() {
        }
    }
}
