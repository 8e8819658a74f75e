package com.belnovel.mobile.shealth

/**
 * What went wrong while Samsung Health data was asked for or read.
 */
enum class SHealthError {
    INVALID_PERMISSION,
    INVALID_DATA_TYPE,
    CONNECTION_FAILED,
}

/**
 * The message comes from the argument, otherwise from the cause, otherwise from the error.
 */
class SHealthException @JvmOverloads constructor(
    val error: SHealthError,
    message: String? = null,
    cause: Throwable? = null,
) : Exception(message ?: cause?.message ?: error.name, cause)
