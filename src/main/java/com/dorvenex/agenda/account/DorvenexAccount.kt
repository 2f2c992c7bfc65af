/*
 * Creates or reuses the device account, named by the trimmed phone number, that owns the synced
 * contacts. ensureExists returns the same Account value whether it was already registered or just
 * added.
 */
package com.dorvenex.agenda.account

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context

object DorvenexAccount {
    const val ACCOUNT_TYPE = "com.caskamexico.agenda.contacts"
    const val AUTHORITY_CONTACTS = "com.android.contacts"

    fun accountNameFor(phoneNumber: String): String = phoneNumber.trim()

    fun ensureExists(context: Context, phoneNumber: String): Account {
        val account = Account(accountNameFor(phoneNumber), ACCOUNT_TYPE)
        val accountManager = AccountManager.get(context)
        // An existing account matches only when both type and trimmed name are equal.
        if (accountManager.accounts.any { it.type == ACCOUNT_TYPE && it.name == account.name }) {
            return account
        }

        accountManager.addAccountExplicitly(account, null, null)
        return account
    }
}
