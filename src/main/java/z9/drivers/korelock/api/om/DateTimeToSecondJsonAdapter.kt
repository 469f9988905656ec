package z9.drivers.korelock.api.om

// e.g. "2024-05-01T08:15:30" (UTC)
class DateTimeToSecondJsonAdapter : UtcDateTimeJsonAdapter("yyyy-MM-dd'T'HH:mm:ss")
