/*
 * Tests Domain2KoreLock, which turns host domain objects (sites, schedules, holiday calendars,
 * creds with their bindings, doors) into KoreLock API objects and turns KoreLock events back into
 * Evt builders. Each test builds a small object graph with the top-level helpers at the end of the
 * file, then either compares the converter's output with expected API objects or checks that unfit
 * input raises SkipDomainObjectException or UnconvertableDomainObjectException. Most conversions
 * need no database. The event tests and loadDoorByLockId use the Db object, which saves accounts,
 * a controller, a door, holders and a card and commits them once. Synthetic UUIDs are checked by
 * extracting their owner and unid, not by comparing strings.
 */
package z9.drivers.korelock

import java.math.BigInteger
import java.sql.Time
import java.util.Date
import org.apache.logging.log4j.LogManager
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.korelock.KoreLockUuidSource.CRED_HOLDER_FROM_Z9_CRED
import z9.drivers.korelock.KoreLockUuidSource.GRANT_FROM_Z9_DOOR_ACCESS_PRIV_ELEMENT
import z9.drivers.korelock.KoreLockUuidSource.GRANT_FROM_Z9_PRIV_BINDING
import z9.drivers.korelock.api.om.ActionAtTime
import z9.drivers.korelock.api.om.AutoLockAtTime
import z9.drivers.korelock.api.om.CredentialHolder
import z9.drivers.korelock.api.om.DateInterval
import z9.drivers.korelock.api.om.Event
import z9.drivers.korelock.api.om.EventAction
import z9.drivers.korelock.api.om.EventMethod
import z9.drivers.korelock.api.om.Grant
import z9.drivers.korelock.api.om.Lock
import z9.drivers.korelock.api.om.LockSettings
import z9.drivers.korelock.api.om.TimeInterval
import z9.drivers.korelock.om.KoreLockDoorDevModConfig
import z9.drivers.korelock.om.KoreLockNfc
import z9.drivers.korelock.om.KoreLockWakeWifi
import z9.om.Account
import z9.om.Site
import z9.om.cred.AllowedPrivTypes
import z9.om.cred.CardPin
import z9.om.cred.CardPinTemplate
import z9.om.cred.Cred
import z9.om.cred.CredLifecycle
import z9.om.cred.CredTechnology
import z9.om.cred.CredTemplate
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.DoorAccessPrivElement
import z9.om.cred.priv.Priv
import z9.om.cred.priv.PrivBinding
import z9.om.credholder.CredHolder
import z9.om.credholder.CredHolderEmail
import z9.om.credholder.CredHolderEmailType
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.types.Controller
import z9.om.dev.types.DevGroup
import z9.om.dev.types.Door
import z9.om.dev.types.DoorModeType
import z9.om.dev.types.DoorModeType.FIRST_CRED_UNLOCK
import z9.om.dev.types.DoorModeType.LOCKED
import z9.om.dev.types.DoorModeType.UNLOCKED
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtCode.BATTERY_LOW
import z9.om.evt.EvtCode.BATTERY_OK
import z9.om.evt.EvtCode.DEV_STARTUP
import z9.om.evt.EvtCode.DOOR_ACCESS_DENIED
import z9.om.evt.EvtCode.DOOR_ACCESS_GRANTED
import z9.om.evt.EvtCode.DOOR_CLOSED
import z9.om.evt.EvtCode.DOOR_LOCKED
import z9.om.evt.EvtCode.DOOR_OPENED
import z9.om.evt.EvtCode.DOOR_UNLOCKED
import z9.om.evt.EvtCode.EXTERNAL
import z9.om.evt.EvtModifier
import z9.om.evt.EvtSubCode
import z9.om.policy.templated.ScheduledDoorModePolicy
import z9.om.sched.Hol
import z9.om.sched.HolCal
import z9.om.sched.HolType
import z9.om.sched.Sched
import z9.om.sched.SchedDay
import z9.om.sched.SchedDay.MON
import z9.om.sched.SchedDay.SUN
import z9.om.sched.SchedElement
import z9.om.sched.SchedLevel
import z9.om.sched.SchedRestriction
import z9.om.sched.SchedUses

class Domain2KoreLockTest {
    /**
     * One converter serves all the tests. The zone string passed here comes back unchanged as the
     * location's timeZone.
     */
    private val d2k = Domain2KoreLock("America/New_York", "test: ")

    @Test
    fun toLocation_convertsKoreLockSite_skipsOthers() {
        // "K52-3505" is the model of door()'s default DevMod DOOR_KORELOCK_K52_3505, following the
        // dash-to-underscore naming that the model test checks.
        assertTrue(d2k.modelsMap.containsKey("K52-3505"))
        val site = Site().apply { unid = 7; name = "HQ"; devPlatform = DevPlatform.KORELOCK }
        val location = d2k.toLocation(site)
        assertEquals("HQ", location.name)
        // The site has no address set, and the location carries "Undefined" in its place.
        assertEquals("Undefined", location.address)
        assertEquals("America/New_York", location.timeZone)
        // Site unid 7 is read back out of the location's synthetic externalUuid.
        assertEquals(7, extractUnidFromSyntheticUuid(location.externalUuid!!))
        // With no devPlatform the site no longer counts as a KoreLock site, so it is skipped
        // rather than converted.
        site.devPlatform = null
        assertThrows<SkipDomainObjectException> { d2k.toLocation(site) }
    }

    @Test
    fun toWeekSchedule_putsIntervalsOnTheirDays() {
        // daily(null) gives each day one element with no level, starting at the day's ordinal
        // hour: Monday 00:00 through Sunday 06:00, each lasting 30 minutes. Sunday also gets an
        // element running 20:00:00–23:59:59.
        val s = sched(3, *daily(null), el("20:00:00", "23:59:59", SUN))
        val ws = d2k.toWeekSchedule(s)
        // The intervals object has one field per weekday. Listing them Monday first lines them up
        // with the ordinals used by daily().
        val days = ws.intervals.run { listOf(mon, tue, wed, thu, fri, sat, sun) }
        // a stop at :59 seconds rounds up to the next minute, except 23:59:59
        assertEquals((0..5).map { listOf(TimeInterval("0$it:00", "0$it:30")) }, days.take(6))
        // Sunday holds its daily slot first and then the evening element, in the order the
        // elements were given. The daily stops end at :00 seconds, so "06:30:00" becomes "06:30"
        // with no rounding.
        assertEquals(listOf(TimeInterval("06:00", "06:30"), TimeInterval("20:00", "23:59")), days[6])
        // The week schedule takes the Sched's name, which sched() sets to "S" plus the unid.
        assertEquals("S3", ws.name)
        assertEquals(3, extractUnidFromSyntheticUuid(ws.externalUuid!!))
    }

    @Test
    fun toWeekSchedule_skipsMultiLevelAndDaylessScheds() {
        // A non-empty levels map makes sched() multi-level, and a multi-level sched is refused as
        // a week schedule.
        assertThrows<SkipDomainObjectException> { d2k.toWeekSchedule(sched(4, *daily(1), levels = mapOf(1 to UNLOCKED))) }
        // An element with no SchedDay gives the week nothing to hold, so it is skipped as well.
        assertThrows<SkipDomainObjectException> { d2k.toWeekSchedule(sched(4, el("08:00:00", "09:00:00"))) }
    }

    @Test
    fun toActionSchedule_unlocksAtStartAndLocksAtStopOfUnlockedLevels() {
        // Level 1 (UNLOCKED) is on every daily slot. Level 2 (LOCKED) is on a Monday element at
        // 10:00. Level 9 has no mapping at all and is on a Monday element at 12:00.
        val s = sched(5, *daily(1), el("10:00:00", "11:00:00", MON, level = 2), el("12:00:00", "13:00:00", MON, level = 9),
            levels = mapOf(1 to UNLOCKED, 2 to LOCKED))
        val a = d2k.toActionSchedule(s)
        // Only the level-1 elements produce actions: an unlock at the element's start and a lock
        // at its stop. For example, Monday gets unlock 00:00 and lock 00:30, and nothing from its
        // level-2 or level-9 elements.
        assertEquals((0..6).map { listOf(ActionAtTime(unlock = "0$it:00"), ActionAtTime(lock = "0$it:30")) },
            a.schedule.run { listOf(mon, tue, wed, thu, fri, sat, sun) })
        assertEquals("S5", a.name)
        assertEquals(5, extractUnidFromSyntheticUuid(a.externalUuid!!))
    }

    @Test
    fun toActionSchedule_skipsSchedsNotForDoorModesOrWithoutUnlockedLevel() {
        // Each failing condition is undone before the next one is set, so each assertion tests one
        // cause: not multi-level, not used for door modes, no level mapped to UNLOCKED.
        val s = sched(6, *daily(1), levels = mapOf(1 to UNLOCKED))
        s.multiLevel = false
        assertThrows<SkipDomainObjectException> { d2k.toActionSchedule(s) }
        s.multiLevel = true
        s.uses.doorMode = false
        assertThrows<SkipDomainObjectException> { d2k.toActionSchedule(s) }
        s.uses.doorMode = true
        s.levelMappings[1]!!.doorModeType = LOCKED
        assertThrows<SkipDomainObjectException> { d2k.toActionSchedule(s) }
    }

    @Test
    fun toAutoLockSchedulePair_normalFromFirstCredUnlockLevels_invertedFromOthers() {
        // Level 1 (FIRST_CRED_UNLOCK) is on the 00:00..06:00 slots. Level 2 (LOCKED) is on a
        // second daily set shifted by 10 hours, at 10:00..16:00.
        val s = sched(7, *daily(1), *daily(2, 10), levels = mapOf(1 to FIRST_CRED_UNLOCK, 2 to LOCKED))
        val p = d2k.toAutoLockSchedulePair(s)
        // The normal half comes from FIRST_CRED_UNLOCK periods: auto-lock goes off at the start
        // and back on at the stop.
        assertEquals((0..6).map { listOf(AutoLockAtTime(autoLockOff = "0$it:00"), AutoLockAtTime(autoLockOn = "0$it:30")) },
            p.normal!!.schedule.run { listOf(mon, tue, wed, thu, fri, sat, sun) })
        // The inverted half comes from the other levels and does the opposite. For example, Monday
        // turns auto-lock on at 10:00 and off at 10:30.
        assertEquals((10..16).map { listOf(AutoLockAtTime(autoLockOn = "$it:00"), AutoLockAtTime(autoLockOff = "$it:30")) },
            p.inverted!!.schedule.run { listOf(mon, tue, wed, thu, fri, sat, sun) })
        // The pair and both halves share unid 7 and differ only in the owner part of the UUID: 0
        // for the pair, 1 for normal, 2 for inverted.
        assertEquals(listOf(0, 1, 2), listOf(p.externalUuid, p.normal.externalUuid, p.inverted.externalUuid).map { extractOwnerFromSyntheticUuid(it!!) })
        assertEquals(listOf(7, 7, 7), listOf(p.externalUuid, p.normal.externalUuid, p.inverted.externalUuid).map { extractUnidFromSyntheticUuid(it!!) })
        assertEquals("S7 (Normal)" to "S7 (Inverted)", p.normal.name to p.inverted.name)
    }

    @Test
    fun toAutoLockSchedulePair_keepsTheHalfThatApplies_skipsWhenNone() {
        // With only a FIRST_CRED_UNLOCK level there is no other level to invert, so the pair keeps
        // its normal half and leaves the inverted half null.
        val s = sched(8, *daily(1), levels = mapOf(1 to FIRST_CRED_UNLOCK))
        d2k.toAutoLockSchedulePair(s).run { assertNotNull(normal); assertNull(inverted) }
        s.multiLevel = false
        assertThrows<SkipDomainObjectException> { d2k.toAutoLockSchedulePair(s) }
        s.multiLevel = true
        s.uses.doorMode = false
        assertThrows<SkipDomainObjectException> { d2k.toAutoLockSchedulePair(s) }
    }

    @Test
    fun toHolidaySchedules_onePerHolTypePermutation() {
        // HOL_A, HOL_B and HOL_C get unids 60, 61 and 62, and are destructured in that order.
        val (a, b, c) = listOf("HOL_A", "HOL_B", "HOL_C").mapIndexed { i, t -> holType(60 + i, t) }
        // Dates are built from the current year, so the checks for past and future holidays stay
        // true whenever the test runs.
        val y = DateTime().year
        // Calendar 70 has a one-day HOL_A holiday on the next year's Jan 10. It also has a HOL_B
        // July 4 holiday from 2021 that repeats y - 2021 + 3 times, which reaches y + 3.
        val cal = HolCal().apply { unid = 70; hols.add(hol("${y + 1}-01-10", 1, a)); hols.add(hol("2021-07-04", 0, b).apply { repeat = true; numYearsRepeat = y - 2021 + 3 }) }
        // HOL_E and OTHER are passed in too, but the expected names show no schedule built from
        // them.
        val r = d2k.toHolidaySchedules(cal, listOf(a, b, c, holType(63, "HOL_E"), holType(64, "OTHER")))
        // The seven schedules are the non-empty subsets of A, B and C, ordered like counting in
        // binary with A as the lowest bit.
        assertEquals(listOf("HOL_A", "HOL_B", "HOL_A | HOL_B", "HOL_C", "HOL_A | HOL_C", "HOL_B | HOL_C", "HOL_A | HOL_B | HOL_C"), r.map { it.name })
        // Each schedule's unid is its subset's bitmask. For example, "HOL_A | HOL_C" is 1 + 4 = 5.
        assertEquals((1..7).toList(), r.map { extractUnidFromSyntheticUuid(it.externalUuid!!) })
        assertEquals(70, extractOwnerFromSyntheticUuid(r[0].externalUuid!!))
        // numDays 1 puts the stop one day after the start: Jan 10 → Jan 11. A holiday with numDays
        // 0 starts and stops on the same date.
        assertEquals(listOf(DateInterval("${y + 1}-01-10", "${y + 1}-01-11")), r[0].dates)
        // Dates starting with the current year are filtered out, because this year's July 4 may or
        // may not be past yet. The repeats in years y+1..y+3 must all be present.
        assertEquals((1..3).map { DateInterval("${y + it}-07-04", "${y + it}-07-04") }, r[1].dates.filter { !it.dtStart.startsWith("$y") })
        // r[3] is HOL_C alone. No holiday in the calendar has that type, and the schedule carries
        // exactly this 2020-01-01 interval.
        assertEquals(listOf(DateInterval("2020-01-01", "2020-01-01")), r[3].dates)
        // HOL_D (ordinal 3) has its permutations too
        val d = holType(65, "HOL_D")
        // With HOL_D in the list the subsets run over four bits, giving 15 schedules with unids
        // 1..15.
        val withD = d2k.toHolidaySchedules(HolCal().apply { unid = 72; hols.add(hol("${y + 1}-02-02", 0, d)) }, listOf(a, b, c, d))
        assertEquals((1..15).toList(), withD.map { extractUnidFromSyntheticUuid(it.externalUuid!!) })
        assertEquals(listOf(DateInterval("${y + 1}-02-02", "${y + 1}-02-02")), withD.single { it.name == "HOL_D" }.dates)
    }

    @Test
    fun toHolidaySchedules_dropsPastHols_allHolTypesMatchesEach_noneWithoutHolTypes() {
        val a = holType(61, "HOL_A")
        val y = DateTime().year
        // Calendar 71 has a HOL_A holiday in the past year and a typeless holiday two years ahead
        // that has allHolTypes set.
        val cal = HolCal().apply { unid = 71; hols.add(hol("${y - 1}-03-01", 0, a)); hols.add(hol("${y + 2}-03-01", 0).apply { allHolTypes = true }) }
        val r = d2k.toHolidaySchedules(cal, listOf(a, holType(62, "HOL_B")))
        assertTrue(r.isNotEmpty())
        // The past holiday is dropped, and the allHolTypes holiday lands in every schedule, so
        // each schedule holds only the y+2 date.
        assertTrue(r.all { it.dates == listOf(DateInterval("${y + 2}-03-01", "${y + 2}-03-01")) })
        // With no hol types there are no subsets, so no schedules at all.
        assertEquals(0, d2k.toHolidaySchedules(cal, emptyList()).size)
    }

    @Test
    fun toName_joinsTags_refusesNoHolTypes() {
        // Tags are joined with " | " in the order given and are not sorted, so B comes before A.
        assertEquals("HOL_B | HOL_A", d2k.toName(listOf(holType(1, "HOL_B"), holType(2, "HOL_A"))))
        // An empty list is unconvertible, which is a different outcome from being skipped.
        assertThrows<UnconvertableDomainObjectException> { d2k.toName(emptyList()) }
    }

    @Test
    fun toCredentialHolderWithUnboundGrants_convertsCredAndGrantsOfItsBindings() {
        val c = cred(10).apply {
            effective = date(2020)
            credHolder = CredHolder().apply { enabled = true; emails.add(CredHolderEmail().apply { type = CredHolderEmailType.HOME; emailAddress = "a@x.io" }) }
        }
        // Binding 20 goes straight to door L1, is restricted by sched 40 and has effective 2030,
        // later than the cred's 2020.
        bind(20, c, door(30, "L1"), restrict = sched(40, el("08:00:00", "17:00:00", MON))).effective = date(2030)
        // Binding 21 is a group. Door X has no devPlatform, and no grant is expected for it.
        bind(21, c, group(31, door(32, "L2"), door(33, "X").apply { devPlatform = null }))
        // Binding 22 has a DoorAccessPriv expiring in 2040. Its element 51 names door L3 and its
        // element 52 names a group holding L4 (door 36).
        bind(22, c, priv = DoorAccessPriv().apply {
            expires = date(2040)
            elements.add(DoorAccessPrivElement().apply { unid = 51; door = door(34, "L3") })
            elements.add(DoorAccessPrivElement().apply { unid = 52; devGroup = group(35, door(36, "L4")) })
        })
        // Sched 40 maps to week schedule "WS". Key 3 is the bitmask of HOL_A | HOL_B under the
        // subset numbering above, and maps to "HS".
        val r = d2k.toCredentialHolderWithUnboundGrants(c, mapOf(40 to "WS"), setOf(holType(61, "HOL_A"), holType(62, "HOL_B")), mapOf(3 to "HS"))
        val ch = r.credentialHolder
        // The holder UUID has owner 0 and unid 10, and its name is C10. The card number is taken
        // from ch itself and checked separately on the next line.
        assertEquals(CredentialHolder(null, 0.toSyntheticUuid(10, CRED_HOLDER_FROM_Z9_CRED), "C10", "a@x.io", "1357", ch.cardNumber, date(2020), maxExpires()), ch)
        assertEquals(BigInteger.valueOf(1234), ch.cardNumber!!.toBigInteger())
        // dates narrowed by the binding's effective and the priv's expires
        assertEquals(setOf(
            Grant(null, 10.toSyntheticUuid(20, GRANT_FROM_Z9_PRIV_BINDING), "L1", "WS", "HS", date(2030), maxExpires()),
            Grant(null, 10.toSyntheticUuid(32, GRANT_FROM_Z9_PRIV_BINDING), "L2", null, null, date(2020), maxExpires()),
            Grant(null, 10.toSyntheticUuid(51, GRANT_FROM_Z9_DOOR_ACCESS_PRIV_ELEMENT), "L3", null, null, date(2020), date(2040)),
            Grant(null, 10.toSyntheticUuid(36, GRANT_FROM_Z9_DOOR_ACCESS_PRIV_ELEMENT), "L4", null, null, date(2020), date(2040)),
        ), r.grants.toSet())
    }

    @Test
    fun toCredentialHolder_sendsOnlyUniqueComplexPinsOf4To10Digits() {
        // pin() returns the PIN sent for a cred with the given PIN, unique flag and card number
        // (default card 1234).
        fun pin(p: String, unique: Boolean = true, card: Long? = 1234) = holder(cred(11, p, unique, card)).pin
        assertEquals("1357", pin("1357", card = null))
        assertEquals("1357924680", pin("1357924680"))
        // Rejected PINs: ascending and descending digit runs, one repeated digit, 3 digits, and 11
        // digits. With a card present only the PIN is dropped. Without a card nothing is left to
        // send, so the cred is skipped.
        for (p in listOf("1234", "9876", "7777", "135", "13579246801")) {
            assertNull(pin(p))
            assertThrows<SkipDomainObjectException> { pin(p, card = null) }
        }
        // A PIN not marked unique is dropped the same way.
        assertNull(pin("1357", unique = false))
        assertThrows<SkipDomainObjectException> { pin("1357", unique = false, card = null) }
    }

    @Test
    fun toCredentialHolder_sendsOnlyKoreLockCardsInRange() {
        // A template technology other than KORELOCK means the card is not sent, but the PIN still
        // is.
        val other = cred(12).apply { credTemplate.cardPinTemplate.credTechnology = null }
        assertEquals(null to "1357", holder(other).run { cardNumber to pin })
        // With the PIN also gone there is nothing to send, so the cred is skipped.
        other.cardPin.pin = null
        assertThrows<SkipDomainObjectException> { holder(other) }
        // Card numbers 0 and 12_345_678_901 are outside the accepted range. The card is dropped
        // and the PIN kept.
        assertEquals(null to "1357", holder(cred(12, card = 0)).run { cardNumber to pin })
        assertEquals(null to "1357", holder(cred(12, card = 12_345_678_901)).run { cardNumber to pin })
        assertThrows<SkipDomainObjectException> { holder(cred(12, pin = null, card = 0)) }
    }

    @Test
    fun toCredentialHolder_skipsCredsUnfitForDoors() {
        // Each lambda changes a fresh cred 13 in one way, and every change must lead to a skip.
        // The changes are: door privs not allowed, no template, no card/pin template, disabled, a
        // bare CredHolder, a COMMAND or COMMAND_CODE lifecycle, and an expiry in the past (2021).
        listOf<Cred.() -> Unit>(
            { allowedPrivTypes.door = false }, { credTemplate = null }, { credTemplate.cardPinTemplate = null }, { enabled = false },
            { credHolder = CredHolder() }, { lifecycle = CredLifecycle.COMMAND }, { lifecycle = CredLifecycle.COMMAND_CODE }, { expires = date(2021) },
        ).forEach { assertThrows<SkipDomainObjectException> { holder(cred(13).apply(it)) } }
    }

    @Test
    fun toUnboundGrants_skipsBindingsUnfitForTheLock() {
        // Card-only cred. The bindings are: a plain door, a door with no lock id, a KLM_9500 door,
        // an inverted restriction, and a restriction whose sched is missing from grants()'s empty
        // map. The last binding has no device at all.
        val card = cred(14, pin = null)
        val s = sched(41, el("08:00:00", "17:00:00", MON))
        bind(23, card, door(37, "OK"))
        bind(24, card, door(38, null))
        bind(25, card, door(39, "KLM", DevMod.DOOR_KORELOCK_KLM_9500))
        bind(26, card, door(40, "INV"), restrict = s).schedRestriction.invert = true
        bind(27, card, door(41, "NOSCHED"), restrict = s)
        bind(28, card)
        // Only door "OK" survives. A KLM_9500 door yields no grant for a card-only cred.
        assertEquals(listOf("OK"), grants(card))
        val pin = cred(15, card = null)
        bind(29, pin, door(42, "PDQ", DevMod.DOOR_KORELOCK_PDQ_G1_C))
        bind(30, pin, door(43, "KLM", DevMod.DOOR_KORELOCK_KLM_9500))
        // For a PIN-only cred the outcome flips: the PDQ_G1_C door yields no grant and the
        // KLM_9500 door does.
        assertEquals(listOf("KLM"), grants(pin))
        // a card of more than 10 digits is not sent: the PIN is, where the lock takes PINs
        val longCard = cred(16, card = 12_345_678_901)
        bind(31, longCard, door(46, "PDQ", DevMod.DOOR_KORELOCK_PDQ_G1_C))
        bind(32, longCard, door(47, "KLM", DevMod.DOOR_KORELOCK_KLM_9500))
        assertEquals(listOf("KLM"), grants(longCard))
    }

    @Test
    fun toLockWithSettings_convertsDoor_clampsSettings_takesScheduleIdsFromCorrelationCache() {
        // alarmTriggerTime 500 is expected to come out as 120 and manualAutoLockTimeout 1 as 5.
        // heartbeatInterval 60 is kept.
        val cfg = KoreLockDoorDevModConfig().apply { alarmTriggerTime = 500; manualAutoLockTimeout = 1; heartbeatInterval = 60; mute = true; programmingCode = "2468" }
        val d = lockDoor(FIRST_CRED_UNLOCK, sched(42, el("08:00:00", "09:00:00", MON))).apply { devModConfig = cfg }
        // The cache maps sched 42, the door's policy schedule, to the ids of its action schedule
        // and its normal and inverted auto-lock schedules.
        val cc = CorrelationCache().apply { actionScheduleMap[42] = "AS"; autoLockScheduleMap_Normal[42] = "N"; autoLockScheduleMap_Inverted[42] = "I" }
        val l = d2k.toLockWithSettings(d, cc)
        // locationId comes from the site's externalId and modelCode from the door's DevMod. The
        // lock id "L45" does not appear in Lock.
        assertEquals(Lock(name = "D45", locationId = "LOC", serialNumber = "SN", modelCode = "K52-3505"), l.lock)
        // With default mode FIRST_CRED_UNLOCK and a policy schedule, autoLock is "schedule" and
        // uses the inverted id "I". autoLockTimeout 5 comes with lockDoor's strikeTime of 3000.
        assertEquals(LockSettings(alarmTriggerTime = 120, autoLock = "schedule", autoLockTimeout = 5, heartbeatInterval = 60, mute = true,
            programmingCode = "2468", actionScheduleId = "AS", autoLockScheduleId = "I", manualAutoLockTimeout = 5), l.settings)
        // The two enums are zipped by position, and each value must be sent as its lower-case
        // name.
        assertEquals(listOf("off/user_action", "always_on/heartbeat_interval", "on_keypress/user_action_except_manual"),
            KoreLockNfc.entries.zip(KoreLockWakeWifi.entries).map { (n, w) ->
                cfg.nfc = n
                cfg.wakeWifi = w
                // Called without a cache here; only nfc and wakeWifi are compared.
                d2k.toLockWithSettings(d).settings.run { "$nfc/$wakeWifi" }
            })
    }

    @Test
    fun toLockWithSettings_autoLockFollowsDefaultDoorMode_skipsUnfitDoors() {
        val d = lockDoor(LOCKED, sched(43, el("08:00:00", "09:00:00", MON)))
        val cc = CorrelationCache().apply { autoLockScheduleMap_Normal[43] = "N"; autoLockScheduleMap_Inverted[43] = "I" }
        // A LOCKED default mode gives autoLock "enabled" with the normal schedule "N".
        assertEquals("enabled" to "N", d2k.toLockWithSettings(d, cc).settings.run { autoLock to autoLockScheduleId })
        d.doorConfig.defaultDoorModeType = FIRST_CRED_UNLOCK
        d.templatedPolicies.clear()
        // FIRST_CRED_UNLOCK with no policy schedule gives "disabled" and no schedule id.
        assertEquals("disabled" to null, d2k.toLockWithSettings(d, cc).settings.run { autoLock to autoLockScheduleId })
        // Each change makes the door skipped: no serial, no site, disabled, a platform other than
        // KoreLock, or a controller DevMod.
        listOf<Door.() -> Unit>({ serialNum = null }, { site = null }, { enabled = false }, { devPlatform = null }, { devMod = DevMod.IO_CONTROLLER_KORELOCK_API })
            .forEach { assertThrows<SkipDomainObjectException> { d2k.toLockWithSettings(lockDoor(LOCKED, null).apply(it)) } }
        // assertThrows also accepts subclasses, so the is-check is what shows that a site without
        // externalId fails as unconvertible and not as a skip.
        assertFalse(assertThrows<UnconvertableDomainObjectException> { d2k.toLockWithSettings(lockDoor(LOCKED, null).apply { site.externalId = null }) } is SkipDomainObjectException)
    }

    @Test
    fun modelCodeToDevMod_devModToModelCode_matchEveryModel() {
        for (m in d2k.models) {
            val devMod = d2k.modelCodeToDevMod(m.name)
            assertEquals("DOOR_KORELOCK_" + m.name.replace('-', '_'), devMod.name)
            assertEquals(m.name, d2k.devModToModelCode(devMod))
        }
        // Every DevMod that has a model code must map back to itself through modelCodeToDevMod.
        DevMod.entries.mapNotNull(d2k::devModToModelCode).forEach { assertEquals(it, d2k.devModToModelCode(d2k.modelCodeToDevMod(it))) }
        assertEquals(DevMod.DOOR_KORELOCK, d2k.modelCodeToDevMod("X-1"))
        assertEquals(DevMod.DOOR_KORELOCK, d2k.modelCodeToDevMod(null))
        // An unknown or null model falls back to plain DOOR_KORELOCK, which has no model code of
        // its own.
        assertNull(d2k.devModToModelCode(DevMod.DOOR_KORELOCK))
    }

    @Test
    fun toEvtBuilder_mapsTypeAndActionToEvtCodes() {
        // code() returns the EvtCode built for one primary flag, or null when nothing comes back
        // for that flag.
        fun code(type: String, action: String, primary: Boolean, card: String? = null) = build(evt(type, action, card = card), primary)?.evtCode
        // Read the two lists pairwise. One KoreLock event can yield a different Evt per primary
        // flag or none. For example, access/unlocked gives DOOR_UNLOCKED when not primary, and
        // DOOR_ACCESS_GRANTED when primary but only if a card is present. Unmapped actions fall
        // back to EXTERNAL.
        assertEquals(
            listOf(DOOR_UNLOCKED, DOOR_ACCESS_GRANTED, null, DOOR_ACCESS_DENIED, null, DOOR_LOCKED, EXTERNAL,
                BATTERY_LOW, null, BATTERY_OK, EXTERNAL, DOOR_OPENED, DOOR_CLOSED, EXTERNAL, null, DEV_STARTUP, null, EXTERNAL),
            listOf(code("access", "unlocked", false, "77"), code("access", "unlocked", true, "77"), code("access", "unlocked", true),
                code("access", "access_denied", false), code("access", "access_denied", true), code("access", "locked", false),
                code("access", "factory_reset", false), code("battery", "battery_low", true), code("battery", "battery_low", false),
                code("battery", "batteries_replaced", false), code("battery", "batteries_replaced", true),
                code("door_state", "door_opened", true), code("door_state", "door_closed", true), code("door_state", "door_state_unknown", true),
                code("door_state", "door_opened", false), code("reset", "power_on", true), code("reset", "power_on", false),
                code("settings_sync", "settings_updated", true)),
        )
        assertEquals(EvtSubCode.LOCK, build(evt("reset", "power_on"), true)!!.evtSubCode)
        // An unmapped combination keeps type, action and method joined by dots as its external
        // code id, and gets readable text.
        build(evt("settings_sync", "settings_updated", "wifi"), true)!!.run {
            assertEquals("settings_sync.settings_updated.wifi", externalEvtCodeId)
            assertEquals("Settings updated - Wi-Fi", externalEvtCodeText)
        }
        // An event with no action cannot be converted at all.
        assertThrows<UnconvertableDomainObjectException> { build(evt("access", null), false) }
    }

    @Test
    fun toEvtBuilder_findsCredByCardOrPin_elseCredHolderOrCardNumber() {
        // Card "1234" matches Db.card, whose number is cred()'s default. The method "nfc" is
        // expected as data "NFC", and the event's id and time are copied.
        val byCard = build(evt("access", "unlocked", "nfc", card = "1234"), true)!!
        assertSame(Db.card, byCard.cred)
        assertSame(Db.holder, byCard.credHolder)
        assertEquals(setOf(EvtModifier.USED_CARD), byCard.evtModifiers)
        assertEquals("NFC", byCard.data)
        assertEquals(Db.door.unid, byCard.evtDevRef.unid)
        assertEquals("E1" to Date(1_700_000_000_000), byCard.externalId to byCard.hwTime)
        // The same card number under another account finds no cred.
        assertNull(build(evt("access", "unlocked", card = "1234"), true, Db.other)!!.cred)
        // An unknown card still records its number in evtCredRef.
        assertEquals(BigInteger.valueOf(999), build(evt("access", "unlocked", card = "999"), true)!!.evtCredRef.credNum)
        assertThrows<UnconvertableDomainObjectException> { build(evt("access", "unlocked", card = "12x"), true) }
        // PIN "1357" is also cred()'s default and finds the same cred.
        val byPin = build(evt("access", "unlocked", pin = "1357"), true)!!
        assertSame(Db.card, byPin.cred)
        assertEquals(setOf(EvtModifier.USED_PIN), byPin.evtModifiers)
        // "8642" matches no cred's PIN, but it does match pinHolder's own PIN, so only the holder
        // is set.
        build(evt("access", "unlocked", pin = "8642"), true)!!.run { assertNull(cred); assertSame(Db.pinHolder, credHolder) }
    }

    @Test
    fun toEvtBuilder_linksStatusEventsToTheCredOfTheHolderUuid() {
        // credential_sync events carry the holder UUID built from the cred's unid, and the cred is
        // found through it.
        val uuid = 0.toSyntheticUuid(Db.card.unid, CRED_HOLDER_FROM_Z9_CRED)
        assertSame(Db.card, build(evt("credential_sync", "upsert_success", uuid = uuid), true)!!.cred)
        assertSame(Db.card, build(evt("credential_sync", "delete_success", uuid = uuid), true)!!.cred)
        // The lookup fails on the wrong account, on a UUID that is not synthetic, and on a unid
        // with no cred.
        assertNull(build(evt("credential_sync", "upsert_success", uuid = uuid), true, Db.other)!!.cred)
        assertNull(build(evt("credential_sync", "upsert_success", uuid = "not-synthetic"), true)!!.cred)
        assertNull(build(evt("credential_sync", "delete_success", uuid = 0.toSyntheticUuid(99999, CRED_HOLDER_FROM_Z9_CRED)), true)!!.cred)
    }

    @Test
    fun loadDoorByLockId_refusesDoorOfOtherControllerOrAccount() {
        // Defaults: lock id "L1", Db's controller and Db's account.
        fun load(id: String = "L1", ctl: Int = Db.ctl.unid, acct: Account? = Db.acct) =
            d2k.loadDoorByLockId(id, Db.facade, Db.session, ctl, acct?.let(::EvtAccountRef))
        assertSame(Db.door, load())
        // A null account reference skips the account check and still finds the door.
        assertSame(Db.door, load(acct = null))
        // Refused: another controller unid, another account, an unknown id, and "CTL", which is
        // the controller's own externalId and not a door's.
        listOf({ load(ctl = Db.ctl.unid + 1000) }, { load(acct = Db.other) }, { load("nope") }, { load("CTL") })
            .forEach { assertThrows<UnconvertableDomainObjectException> { it() } }
    }

    @Test
    fun toExternalEvtCodeText_comesFromMessages() {
        assertEquals("Unlocked - Keypad", d2k.toExternalEvtCodeText(evt("access", "unlocked", "keypad")))
        assertEquals("Battery low", d2k.toExternalEvtCodeText(evt("battery", "battery_low")))
        // No display string may start with "!", checked for every action in EventAction.ALL.
        EventAction.ALL.forEach { assertFalse(d2k.eventActionToDisplayString(it).startsWith("!"), it) }
        // EventMethod's String constants are found by reflection, so a newly added method is
        // checked without editing this test.
        EventMethod::class.java.fields.filter { it.type == String::class.java }.map { it.get(null) as String }
            .forEach { assertFalse(d2k.eventMethodToDisplayString(it).startsWith("!"), it) }
    }

    /**
     * The maps are empty, so no grant gets schedule ids and any binding restricted by a sched
     * yields no grant.
     */
    private fun holder(c: Cred) = d2k.toCredentialHolderWithUnboundGrants(c, emptyMap(), emptySet(), emptyMap()).credentialHolder

    private fun grants(c: Cred) = d2k.toCredentialHolderWithUnboundGrants(c, emptyMap(), emptySet(), emptyMap()).grants.map { it.doorId }

    private fun build(e: Event, primary: Boolean, acct: Account = Db.acct) =
        d2k.toEvtBuilder(e, primary, Db.facade, Db.session, Db.door, Db.ctl.unid, EvtAccountRef(acct))?.evt

    /**
     * The Db object is initialised once, on its first use. One session stays open for all tests,
     * and every object is saved in declaration order.
     */
    private object Db {
        val facade = DbFacade(LogManager.getLogger("Domain2KoreLockTest"), Z9DaemonGlobals())
        val session = facade.openSession()!!
        val acct = save(Account())
        val other = save(Account())
        val ctl = save(Controller().apply { account = acct; externalId = "CTL" })
        val door = save(door(null, "L1").apply { account = acct; physicalParent = ctl })
        val holder = save(CredHolder().apply { account = acct })
        /**
         * Db.card keeps cred()'s defaults of card 1234 and PIN 1357, but has no template.
         */
        val card = save(cred(null).apply { credTemplate = null; credHolder = holder; account = acct })
        val pinHolder = save(CredHolder().apply { pin = "8642"; account = acct })

        /**
         * save returns its argument, so each property is saved and assigned in one expression.
         */
        private fun <T> save(o: T): T = o.also { session.save(it) }

        init {
            // The init block runs after the property initialisers above it, so everything is
            // committed before any test reads it.
            DbFacade.flushAndCommit(session)
        }
    }
}

/**
 * Jan 1 at midnight of the given year, in Joda's default zone.
 */
private fun date(year: Int) = DateTime(year, 1, 1, 0, 0).toDate()

/**
 * Times are parsed by Time.valueOf, so they must be in "HH:mm:ss" form. With no days the element
 * is dayless.
 */
private fun el(start: String, stop: String, vararg days: SchedDay, level: Int? = null) = SchedElement().apply {
    this.start = Time.valueOf(start)
    this.stop = Time.valueOf(stop)
    this.level = level
    schedDays.addAll(days)
}

// one element a day, starting h + the day's ordinal o'clock, for half an hour
private fun daily(level: Int?, h: Int = 0) =
    SchedDay.entries.map { el("%02d:00:00".format(h + it.ordinal), "%02d:30:00".format(h + it.ordinal), it, level = level) }.toTypedArray()

/**
 * A non-empty levels map also sets multiLevel and the doorMode use. An empty map leaves both at
 * the Sched defaults.
 */
private fun sched(unid: Int, vararg els: SchedElement, levels: Map<Int, DoorModeType> = emptyMap()) = Sched().apply {
    this.unid = unid
    name = "S$unid"
    elements.addAll(els)
    if (levels.isNotEmpty()) {
        multiLevel = true
        uses = SchedUses().apply { doorMode = true }
    }
    levels.forEach { (level, type) -> levelMappings[level] = SchedLevel().apply { doorModeType = type } }
}

private fun holType(unid: Int, tag: String) = HolType().apply { this.unid = unid; this.tag = tag }

/**
 * Types are optional, and allHolTypes is left for callers to set.
 */
private fun hol(date: String, numDays: Int, vararg types: HolType) = Hol().apply {
    this.date = java.sql.Date.valueOf(date)
    this.numDays = numDays
    holTypes.addAll(types)
}

/**
 * Defaults: PIN 1357 marked unique, card 1234, KORELOCK technology, enabled, and door privs
 * allowed. No holder is set.
 */
private fun cred(unid: Int?, pin: String? = "1357", unique: Boolean = true, card: Long? = 1234) = Cred().apply {
    this.unid = unid
    name = "C$unid"
    enabled = true
    allowedPrivTypes = AllowedPrivTypes().apply { door = true }
    credTemplate = CredTemplate().apply { cardPinTemplate = CardPinTemplate().apply { credTechnology = CredTechnology.KORELOCK } }
    cardPin = CardPin().apply { this.pin = pin; pinUnique = unique; credNum = card?.toBigInteger() }
}

/**
 * lockId becomes externalId and may be null. The model defaults to K52-3505.
 */
private fun door(unid: Int?, lockId: String?, devMod: DevMod = DevMod.DOOR_KORELOCK_K52_3505) = Door().apply {
    this.unid = unid
    externalId = lockId
    name = "D$unid"
    enabled = true
    devPlatform = DevPlatform.KORELOCK
    this.devMod = devMod
}

private fun group(unid: Int, vararg devs: Dev) = DevGroup().apply { this.unid = unid; members.addAll(devs) }

/**
 * The binding adds itself to the cred's privBindings, which is where the converter finds it.
 * restrict is wrapped in a SchedRestriction.
 */
private fun bind(unid: Int, c: Cred, dev: Dev? = null, priv: Priv? = null, restrict: Sched? = null) = PrivBinding().apply {
    this.unid = unid
    cred = c
    devAsDoorAccessPriv = dev
    this.priv = priv
    schedRestriction = restrict?.let { s -> SchedRestriction().apply { sched = s } }
    c.privBindings.add(this)
}

/**
 * Door 45 with lock id L45, serial "SN", a site whose externalId is "LOC", and strikeTime 3000. A
 * ScheduledDoorModePolicy is added only when a sched is given.
 */
private fun lockDoor(mode: DoorModeType, policySched: Sched?) = door(45, "L45").apply {
    serialNum = "SN"
    site = Site().apply { externalId = "LOC" }
    doorConfig.strikeTime = 3000
    doorConfig.defaultDoorModeType = mode
    policySched?.let { templatedPolicies.add(ScheduledDoorModePolicy().apply { sched = it }) }
}

/**
 * Every event shares id "E1" and the same timestamp. The optional fields are left null unless
 * named.
 */
private fun evt(type: String, action: String?, method: String? = null, card: String? = null, pin: String? = null, uuid: String? = null) =
    Event("E1", Date(1_700_000_000_000), type, action, method, pin = pin, cardNumber = card, credentialHolderExternalUuid = uuid)
