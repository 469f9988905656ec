package z9.drivers.korelock.api

/**
 * Exception class used to represent various exceptional conditions that can occur inside of a [KoreLockApi] when
 * invoking a command on a device.
 */
class KoreLockApiInvocationException : Exception {
    /**
     * Constructor to create a new [KoreLockApiInvocationException] with a custom message.
     * @param message The custom message to be used.
     * @param cause The [Throwable] that caused the invocation to fail.
     */
    constructor(message: String, cause: Throwable) : super(message, cause)

    /**
     * Constructor to create a new [KoreLockApiInvocationException] with a cause.
     * @param cause The [Throwable] that caused the command to fail.
     */
    constructor(cause: Throwable) : super(cause)
}
