package z9.drivers.korelock.om

import z9.om.dev.DevModConfig
import z9.om.dev.DevModConfigType

/**
 * The [DevModConfig] of a KoreLock door: the lock settings kept in the host, sent as `LockSettings`.
 * A null value leaves the lock's own setting alone.
 */
class KoreLockDoorDevModConfig : DevModConfig() {
    var alarmTriggerTime: Int? = null
    var keypadLockoutCount: Int? = null
    var keypadLockoutTime: Int? = null
    var heartbeatInterval: Int? = null
    var manualAutoLockTimeout: Int? = null
    var mute: Boolean? = null
    var muteAlarm: Boolean? = null
    var noEnterCode: Boolean? = null
    var onlineAutoLock: Boolean? = null
    var smartPinEnabled: Boolean? = null
    var wifiEnabled: Boolean? = null
    var programmingCode: String? = null
    var smartPinSeed: String? = null
    var nfc: KoreLockNfc? = null
    var wakeWifi: KoreLockWakeWifi? = null

    override fun getType(): DevModConfigType = DevModConfigType.DOOR_KORELOCK
}
