package z9.drivers.korelock.api

import z9.drivers.korelock.api.om.ActionSchedule
import z9.drivers.korelock.api.om.AutoLockSchedule
import z9.drivers.korelock.api.om.CredentialHolder
import z9.drivers.korelock.api.om.CredentialHolderWithGrants
import z9.drivers.korelock.api.om.Grant
import z9.drivers.korelock.api.om.HolidaySchedule
import z9.drivers.korelock.api.om.WeekSchedule

class KoreLockApi {
	private val logPrefix: String

	private val resourceForCredentialHolder: ResourceMetadata<CredentialHolder>
	private val resourceForWeekSchedule: ResourceMetadata<WeekSchedule>
	private val resourceForHolidaySchedule: ResourceMetadata<HolidaySchedule>
	private val resourceForActionSchedule: ResourceMetadata<ActionSchedule>
	private val resourceForAutoLockSchedule: ResourceMetadata<AutoLockSchedule>

	fun deleteCredentialHolder(id: String): Unit {
		return delete(resourceForCredentialHolder, id)
	}

	fun deleteCredentialHolderByExternalUuid(externalUuid: String): Unit {
		val id = externalUuidAsId(externalUuid)
		return delete(resourceForCredentialHolder, id)
	}


	fun getAllWeekSchedule(): ArrayList<WeekSchedule> {
		return getAll(resourceForWeekSchedule)
	}

	fun getWeekSchedule(id: String): WeekSchedule? {
		return get(resourceForWeekSchedule, id)
	}

	fun getWeekScheduleByExternalUuid(externalUuid: String): WeekSchedule? {
		val id = externalUuidAsId(externalUuid)
		return get(resourceForWeekSchedule, id)
	}

	fun createWeekSchedule(o: WeekSchedule): WeekSchedule {
		if (o.id != null) throw IllegalArgumentException("id must be null to create")
		return create(resourceForWeekSchedule, o)
	}

	fun updateWeekSchedule(id: String, o: WeekSchedule): WeekSchedule {
		if (o.id != null) throw IllegalArgumentException("id must be null to update")
		return update(resourceForWeekSchedule, id, o)
	}

	fun updateWeekScheduleByExternalUuid(externalUuid: String, o: WeekSchedule): WeekSchedule {
		if (o.externalUuid != null && o.externalUuid != externalUuid) throw IllegalArgumentException("externalUuid=${externalUuid} does not match o.externalUuid=${o.externalUuid}")
		val id = externalUuidAsId(externalUuid)
		return update(resourceForWeekSchedule, id, o)
	}

	fun deleteWeekSchedule(id: String): Unit {
		return delete(resourceForWeekSchedule, id)
	}

	fun deleteWeekScheduleByExternalUuid(externalUuid: String): Unit {
		val id = externalUuidAsId(externalUuid)
		return delete(resourceForWeekSchedule, id)
	}


	fun getAllHolidaySchedule(): ArrayList<HolidaySchedule> {
		return getAll(resourceForHolidaySchedule)
	}

	fun getHolidaySchedule(id: String): HolidaySchedule? {
		return get(resourceForHolidaySchedule, id)
	}

	fun getHolidayScheduleByExternalUuid(externalUuid: String): HolidaySchedule? {
		val id = externalUuidAsId(externalUuid)
		return get(resourceForHolidaySchedule, id)
	}

	fun createHolidaySchedule(o: HolidaySchedule): HolidaySchedule {
		if (o.id != null) throw IllegalArgumentException("id must be null to create")
		return create(resourceForHolidaySchedule, o)
	}

	fun updateHolidaySchedule(id: String, o: HolidaySchedule): HolidaySchedule {
		if (o.id != null) throw IllegalArgumentException("id must be null to update")
		return update(resourceForHolidaySchedule, id, o)
	}

	fun updateHolidayScheduleByExternalUuid(externalUuid: String, o: HolidaySchedule): HolidaySchedule {
		if (o.externalUuid != null && o.externalUuid != externalUuid) throw IllegalArgumentException("externalUuid=${externalUuid} does not match o.externalUuid=${o.externalUuid}")
		val id = externalUuidAsId(externalUuid)
		return update(resourceForHolidaySchedule, id, o)
	}

	fun deleteHolidaySchedule(id: String): Unit {
		return delete(resourceForHolidaySchedule, id)
	}

	fun deleteHolidayScheduleByExternalUuid(externalUuid: String): Unit {
		val id = externalUuidAsId(externalUuid)
		return delete(resourceForHolidaySchedule, id)
	}


	fun getAllActionSchedule(): ArrayList<ActionSchedule> {
		return getAll(resourceForActionSchedule)
	}

	fun getActionSchedule(id: String): ActionSchedule? {
		return get(resourceForActionSchedule, id)
	}

	fun getActionScheduleByExternalUuid(externalUuid: String): ActionSchedule? {
		val id = externalUuidAsId(externalUuid)
		return get(resourceForActionSchedule, id)
	}

	fun createActionSchedule(o: ActionSchedule): ActionSchedule {
		if (o.id != null) throw IllegalArgumentException("id must be null to create")
		return create(resourceForActionSchedule, o)
	}

	fun updateActionSchedule(id: String, o: ActionSchedule): ActionSchedule {
		if (o.id != null) throw IllegalArgumentException("id must be null to update")
		return update(resourceForActionSchedule, id, o)
	}

	fun updateActionScheduleByExternalUuid(externalUuid: String, o: ActionSchedule): ActionSchedule {
		if (o.externalUuid != null && o.externalUuid != externalUuid) throw IllegalArgumentException("externalUuid=${externalUuid} does not match o.externalUuid=${o.externalUuid}")
		val id = externalUuidAsId(externalUuid)
		return update(resourceForActionSchedule, id, o)
	}

	fun deleteActionSchedule(id: String): Unit {
		return delete(resourceForActionSchedule, id)
	}

	fun deleteActionScheduleByExternalUuid(externalUuid: String): Unit {
		val id = externalUuidAsId(externalUuid)
		return delete(resourceForActionSchedule, id)
	}



	fun getAllAutoLockSchedule(): ArrayList<AutoLockSchedule> {
		return getAll(resourceForAutoLockSchedule)
	}

	fun getAutoLockSchedule(id: String): AutoLockSchedule? {
		return get(resourceForAutoLockSchedule, id)
	}

	fun getAutoLockScheduleByExternalUuid(externalUuid: String): AutoLockSchedule? {
		val id = externalUuidAsId(externalUuid)
		return get(resourceForAutoLockSchedule, id)
	}

	fun createAutoLockSchedule(o: AutoLockSchedule): AutoLockSchedule {
		if (o.id != null) throw IllegalArgumentException("id must be null to create")
		return create(resourceForAutoLockSchedule, o)
	}

	fun updateAutoLockSchedule(id: String, o: AutoLockSchedule): AutoLockSchedule {
		if (o.id != null) throw IllegalArgumentException("id must be null to update")
		return update(resourceForAutoLockSchedule, id, o)
	}

	fun updateAutoLockScheduleByExternalUuid(externalUuid: String, o: AutoLockSchedule): AutoLockSchedule {
		if (o.externalUuid != null && o.externalUuid != externalUuid) throw IllegalArgumentException("externalUuid=${externalUuid} does not match o.externalUuid=${o.externalUuid}")
		val id = externalUuidAsId(externalUuid)
		return update(resourceForAutoLockSchedule, id, o)
	}

	fun deleteAutoLockSchedule(id: String): Unit {
		return delete(resourceForAutoLockSchedule, id)
	}

	fun deleteAutoLockScheduleByExternalUuid(externalUuid: String): Unit {
		val id = externalUuidAsId(externalUuid)
		return delete(resourceForAutoLockSchedule, id)
	}

	/*
	Grant Resource
	 */

	private fun buildResourceForGrant(credentialHolderId: String): ResourceMetadata<Grant> {
		val s = "credential_holders/${credentialHolderId}/grants"
		return ResourceMetadata(s, Grant::class.java, KoreLockApiBuildResourceForGrantClosure().type)
	}

	private fun buildResourceForGrantByExternalUuid(credentialHolderExternalUuid: String): ResourceMetadata<Grant> {
		val credentialHolderId = externalUuidAsId(credentialHolderExternalUuid)

		val s = "credential_holders/${credentialHolderId}/grants"
		return ResourceMetadata(s, Grant::class.java, KoreLockApiBuildResourceForGrantByExternalUuidClosure().type)
	}

	fun getAllGrant(credentialHolderId: String): ArrayList<Grant> {
		return getAll(buildResourceForGrant(credentialHolderId))
	}

	fun getAllGrantByExternalUuid(credentialHolderExternalUuid: String): ArrayList<Grant> {
		return getAll(buildResourceForGrantByExternalUuid(credentialHolderExternalUuid))
	}

	fun getGrant(credentialHolderId: String, id: String): Grant? {
		return get(buildResourceForGrant(credentialHolderId), id)
	}

	fun createGrant(credentialHolderId: String, o: Grant): Grant {
		if (o.id != null) throw IllegalArgumentException("id must be null to create")
		return create(buildResourceForGrant(credentialHolderId), o)
	}

	fun updateGrant(credentialHolderId: String, id: String, o: Grant): Grant {
		if (o.id != null) throw IllegalArgumentException("id must be null to update")
		return update(buildResourceForGrant(credentialHolderId), id, o)
	}

	fun deleteGrant(credentialHolderId: String, id: String): Unit {
		return delete(buildResourceForGrant(credentialHolderId), id)
	}

	fun deleteGrantByExternalUuid(credentialHolderExternalUuid: String, id: String): Unit {
		return delete(buildResourceForGrantByExternalUuid(credentialHolderExternalUuid), id)
	}

	/*
	CredentialHolderWithGrants Resource
	 */

	fun getAllCredentialHolderWithGrants(): ArrayList<CredentialHolderWithGrants> {
		val credentialHolders = getAllCredentialHolder()
		val result = ArrayList<CredentialHolderWithGrants>()
		for (credentialHolder in credentialHolders) {
			result.add(CredentialHolderWithGrants(credentialHolder, getAllGrant(credentialHolder.id!!)))
		}
		return result
	}

	fun getCredentialHolderWithGrants(id: String): CredentialHolderWithGrants? {
		val credentialHolder = getCredentialHolder(id) ?: run {
			if (logger.isTraceEnabled) logger.trace("${logPrefix}getCredentialHolderWithGrants: no CredentialHolder with id=${id}")
			return null
		}
		return CredentialHolderWithGrants(credentialHolder, getAllGrant(credentialHolder.id!!))
	}

	fun getCredentialHolderWithGrantsByExternalUuid(externalUuid: String): CredentialHolderWithGrants? {
		val credentialHolder = getCredentialHolderByExternalUuid(externalUuid) ?: run {
			if (logger.isTraceEnabled) logger.trace("${logPrefix}getCredentialHolderWithGrants: no CredentialHolder with externalUuid=${externalUuid}")
			return null
		}
		return CredentialHolderWithGrants(credentialHolder, getAllGrant(credentialHolder.id!!))
	}

	fun createCredentialHolderWithGrants(o: CredentialHolderWithGrants): CredentialHolderWithGrants {
		val credentialHolder = createCredentialHolder(o.credentialHolder)
		val oBoundToCredentialHolder = CredentialHolderWithGrants(credentialHolder, o.grants)
		val result            = CredentialHolderWithGrants(credentialHolder)
		// grants are created one by one under the newly created credential holder
		for (grant in oBoundToCredentialHolder.grants) result.grants.add(createGrant(credentialHolder.id!!, grant))
		return result
	}

	fun updateCredentialHolderWithGrants(id: String, o: CredentialHolderWithGrants): CredentialHolderWithGrants {
		val updated = updateCredentialHolder(id, o.credentialHolder)
		val result = CredentialHolderWithGrants(updated)
		updateCredentialHolderWithGrants(id, o, result)

		return result
	}

	fun updateCredentialHolderWithGrantsByExternalUuid(externalUuid: String, o: CredentialHolderWithGrants): CredentialHolderWithGrants {
		val updated = updateCredentialHolderByExternalUuid(externalUuid, o.credentialHolder)
		val id = updated.id!!
		val result = CredentialHolderWithGrants(updated)
		updateCredentialHolderWithGrants(id, o, result)

		return result
	}
}
