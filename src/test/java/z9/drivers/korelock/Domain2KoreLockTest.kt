package z9.drivers.korelock

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import z9.drivers.SkipDomainObjectException
import z9.om.Site
import z9.om.dev.DevPlatform

class Domain2KoreLockTest {
    private val d2k = Domain2KoreLock("America/New_York", "test: ")

    @Test
    fun toLocation_convertsKoreLockSite_skipsOthers() {
        assertTrue(d2k.modelsMap.containsKey("K52-3505"))
        val site = Site().apply { unid = 7; name = "HQ"; devPlatform = DevPlatform.KORELOCK }
        val location = d2k.toLocation(site)
        assertEquals("HQ", location.name)
        assertEquals("Undefined", location.address)
        assertEquals("America/New_York", location.timeZone)
        assertEquals(7, extractUnidFromSyntheticUuid(location.externalUuid!!))
        site.devPlatform = null
        assertThrows<SkipDomainObjectException> { d2k.toLocation(site) }
    }
}
