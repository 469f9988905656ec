/*
 * Looks up strings in the driver's message bundle, in the default locale or a given one, through a
 * single MultiLocaleMessages instance.
 */
package z9.drivers.korelock

import java.util.Locale

import z9.presentation.MultiLocaleMessages

object Messages {
    private const val BUNDLE_NAME = "z9.drivers.korelock.messages"

    fun getString(key: String): String {
        return multiLocaleMessages.getString_DefaultLocale(key)
    }

    fun getString(locale: Locale?, key: String): String {
        return multiLocaleMessages.getString(locale, key)
    }

    fun hasString(locale: Locale?, key: String): Boolean {
        return multiLocaleMessages.hasString(locale, key)
    }

    private val multiLocaleMessages = MultiLocaleMessages(BUNDLE_NAME, Messages::class.java)
}
