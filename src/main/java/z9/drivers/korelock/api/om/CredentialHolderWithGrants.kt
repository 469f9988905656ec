/*
 * Pairs a credential holder with its grants, which start empty.
 */
package z9.drivers.korelock.api.om

data class CredentialHolderWithGrants(
    val credentialHolder: CredentialHolder,
    val grants: MutableList<Grant> = ArrayList()
)
