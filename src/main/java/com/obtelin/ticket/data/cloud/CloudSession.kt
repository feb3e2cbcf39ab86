/*
 * Holds the signed-in cloud user, subscription, billing config, verification flag and warning as
 * StateFlows, and derives entitlements such as premium status and router caps from them. A session
 * enters through setSession, which marks it verified, writes a snapshot via persist and records
 * the token in the saved-accounts list. It can also enter through restoreFromCache, which reads
 * that snapshot back but leaves it unverified. The saved-accounts list is read once at
 * construction and rewritten on every change. With no prefs, all state lives in memory only.
 */
package com.obtelin.ticket.data.cloud

import com.obtelin.ticket.data.prefs.AppPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.Clock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * In-process holder for the signed-in cloud user and their subscription.
 * The session token itself lives in [com.obtelin.ticket.data.prefs.AppPreferences].
 *
 * [restoreFromCache] keeps the user signed in offline from the last persisted
 * snapshot. A stored subscription counts as active only while its
 * `expiresAtEpochMs` is in the future, or when it has no expiry.
 */
class CloudSession(private val prefs: AppPreferences? = null) {

    /**
     * ignoreUnknownKeys lets a cached snapshot or account list with fields this model lacks still
     * decode, instead of failing into the empty fallbacks below.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private val _user = MutableStateFlow<CloudUser?>(null)
    val user: StateFlow<CloudUser?> = _user.asStateFlow()

    private val _subscription = MutableStateFlow(SubscriptionState())
    val subscription: StateFlow<SubscriptionState> = _subscription.asStateFlow()

    /** Latest billing/shop config for the signed-in account, set through
     *  [updateBillingConfig]. */
    private val _billingConfig = MutableStateFlow(BillingConfig())
    val billingConfig: StateFlow<BillingConfig> =
        _billingConfig.asStateFlow()

    /** Whether this session has reached the cloud since it was restored. A fresh
     *  [restoreFromCache] starts unverified; [setSession] with a user marks it
     *  verified. */
    private val _verified = MutableStateFlow(false)
    val verified: StateFlow<Boolean> = _verified.asStateFlow()

    /** Non-null while the session could not be re-verified yet (see [markUnverified]).
     *  Cleared by [setSession] with a user, [clearWarning] or [clear]. */
    private val _warning = MutableStateFlow<String?>(null)
    val warning: StateFlow<String?> = _warning.asStateFlow()

    /** Cloud accounts this device has signed into (most-recent first, capped at
     *  [MAX_SAVED_ACCOUNTS]), persisted across launches. */
    private val _savedAccounts = MutableStateFlow(loadSavedAccounts())
    /**
     * The initializer above calls loadSavedAccounts during construction, and that reads json;
     * property initializers run top to bottom, so json must stay declared before it.
     */
    val savedAccounts: StateFlow<List<SavedCloudAccount>> = _savedAccounts.asStateFlow()

    /**
     * Also true for a session restored from cache that has not been verified yet.
     */
    val isLoggedIn: Boolean get() = _user.value != null

    /** Premium features: an active subscription, OR the account's own role is
     *  `admin` / `root`. */
    val isPremium: Boolean
        get() = hasActiveSubscription || _user.value?.role in setOf("admin", "root")

    /** The router cap reported with the subscription (-1 = unlimited). Use
     *  [allowedRouters] / [usableRouterCount] for behaviour. */
    val maxRouters: Int get() = _subscription.value.maxRouters

    /** No active subscription while the stored one is marked lapsed. */
    val subscriptionLapsed: Boolean
        get() = !hasActiveSubscription && _subscription.value.lapsed

    /** The paywall math — an active, non-expired subscription. Ignores the
     *  admin/root role. */
    val hasActiveSubscription: Boolean
        get() {
            val sub = _subscription.value
            if (!sub.active) return false
            // No expiry → trust `active`.
            val expiresAt = sub.expiresAtEpochMs ?: return true
            // Strict comparison: with expiresAtEpochMs 1000, a clock at 999 still counts as active
            // and a clock at 1000 does not.
            return expiresAt > Clock.System.now().toEpochMilliseconds()
        }

    /** How many routers the account may actually manage. -1 = unlimited. Admins/root
     *  always have unlimited; a paid plan carries its tier cap (at least 1); a
     *  non-admin without an active plan gets [LOCAL_FREE_ROUTERS]; no session → 0. */
    fun allowedRouters(): Int {
        val user = _user.value ?: return 0
        // Role checks come first, so an admin is unlimited even with no subscription or a lapsed
        // one.
        if (user.role == "admin" || user.role == "root") return -1
        if (!hasActiveSubscription) return LOCAL_FREE_ROUTERS
        // A reported cap of 0 with an active plan becomes 1, and any negative cap means unlimited;
        // for example, maxRouters 5 gives 5 and -1 gives -1.
        return if (maxRouters < 0) -1 else maxRouters.coerceAtLeast(1)
    }

    /** Same as [allowedRouters] but as a finite count: the usable-router limit. */
    fun usableRouterCount(): Int = allowedRouters().let { if (it < 0) Int.MAX_VALUE else it }

    /** Whether the router at 0-based [index] is usable. */
    fun isRouterUnlocked(index: Int): Boolean = index < usableRouterCount()

    fun canAddRouter(currentCount: Int): Boolean {
        val allowed = allowedRouters()
        // With allowed 3, counts 0 to 2 may add and 3 may not; since LOCAL_FREE_ROUTERS is 0, a
        // signed-in user without an active plan cannot add any.
        return allowed < 0 || currentCount < allowed
    }

    /** True when a signed-in cloud user is NOT premium, doesn't hold an active
     *  subscription, and hasn't made their activation choice yet
     *  ([activationDecided]). */
    fun needsPlanChoice(activationDecided: Boolean): Boolean =
        _user.value != null && !isPremium && !hasActiveSubscription && !activationDecided

    /** Apply an authenticated session and mark it verified. A null [subscription]
     *  keeps the last known one. A null [user] signs out and drops the persisted
     *  cache. Persists when a user is set. */
    fun setSession(user: CloudUser?, subscription: SubscriptionState?) {
        // The subscription is replaced before persist runs, so the snapshot carries the new one,
        // and the user is set first because persist returns early while _user is null.
        _user.value = user
        if (subscription != null) _subscription.value = subscription
        if (user != null) {
            _verified.value = true
            _warning.value = null
            persist()
            // Remember the token so this account can be switched back to later.
            prefs?.cloudToken?.let { rememberAccount(user, it) }
        } else {
            // Sign-out: a stale cache must not resurrect it next launch.
            prefs?.cloudSessionCache = null
        }
    }

    /** Refresh only the subscription; persists while signed in. */
    fun updateSubscription(subscription: SubscriptionState) {
        _subscription.value = subscription
        if (_user.value != null) persist()
    }

    /** Replace the cached billing/shop config for the signed-in account. */
    fun updateBillingConfig(config: BillingConfig) {
        _billingConfig.value = config
    }

    /**
     * Rehydrate the last signed-in user + subscription from disk, leaving the
     * session unverified until [setSession] confirms it. Returns whether a
     * snapshot could be read.
     */
    fun restoreFromCache(): Boolean {
        // Missing prefs, no cache or a snapshot that fails to decode all return false and leave
        // the current state untouched.
        val raw = prefs?.cloudSessionCache ?: return false
        val persisted = runCatching { json.decodeFromString<PersistedSession>(raw) }.getOrNull() ?: return false
        _user.value = persisted.user
        _subscription.value = persisted.subscription
        // The warning is not reset here, so a reason set earlier by markUnverified survives a
        // restore.
        _verified.value = false
        return true
    }

    /** Mark the session unverified with a human-readable [reason]. */
    fun markUnverified(reason: String?) {
        _verified.value = false
        _warning.value = reason
    }

    fun clearWarning() { _warning.value = null }

    /**
     * Resets every per-session flow except billingConfig, which keeps its last value until
     * updateBillingConfig replaces it.
     */
    fun clear() {
        _user.value = null
        _subscription.value = SubscriptionState()
        _verified.value = false
        _warning.value = null
        prefs?.cloudSessionCache = null
        // Signing out clears the activation choice so the next sign-in asks again.
        prefs?.activationDecided = false
        // Deliberately NOT clearing the saved-accounts list: those accounts
        // stay available after a sign-out. Removing one is the explicit
        // forgetAccount() action's job.
    }

    /** Other signed-in accounts this device remembers, minus the active one. */
    fun otherAccounts(): List<SavedCloudAccount> {
        val current = _user.value?.id
        // With no user the id is null, so every saved account with a non-blank token is returned.
        return _savedAccounts.value.filter { it.userId != current && it.token.isNotBlank() }
    }

    /** Forget one saved account (drop its bearer token from disk). */
    fun forgetAccount(userId: String) {
        _savedAccounts.value = _savedAccounts.value.filter { it.userId != userId }
        persistSavedAccounts()
    }

    /** Forget the currently signed-in account — call BEFORE [clear] on logout so
     *  the token dies with the session. */
    fun forgetCurrentAccount() { _user.value?.id?.let { forgetAccount(it) } }

    /** Remember (or refresh) an account's bearer token and move it to the front.
     *  The list is capped at [MAX_SAVED_ACCOUNTS]. */
    private fun rememberAccount(user: CloudUser, token: String) {
        if (token.isBlank()) return
        val entry = SavedCloudAccount(
            userId = user.id,
            email = user.email,
            // Fall back to the email when there's no display name.
            displayName = user.displayName.ifBlank { user.email },
            token = token,
        )
        // take applies to the filtered list before the new entry is prepended. With eight saved
        // accounts A to H, remembering C removes C, keeps the other seven and puts C first, giving
        // eight again. Remembering a new account keeps A to G and drops H.
        _savedAccounts.value = listOf(entry) + _savedAccounts.value.filterNot { it.userId == user.id }
            .take(MAX_SAVED_ACCOUNTS - 1)
        persistSavedAccounts()
    }

    /**
     * Missing prefs, no stored JSON or JSON that fails to decode all yield an empty list.
     */
    private fun loadSavedAccounts(): List<SavedCloudAccount> =
        prefs?.savedCloudAccountsJson
            ?.let { runCatching { json.decodeFromString<List<SavedCloudAccount>>(it) }.getOrNull() }
            ?: emptyList()

    private fun persistSavedAccounts() {
        val p = prefs ?: return
        // An encoding or storage failure is swallowed, leaving the in-memory list ahead of what is
        // on disk.
        runCatching {
            p.savedCloudAccountsJson =
                json.encodeToString<List<SavedCloudAccount>>(_savedAccounts.value)
        }
    }

    private fun persist() {
        // Nothing is written while signed out or without prefs.
        val user = _user.value ?: return
        val p = prefs ?: return
        runCatching {
            // The current time is stored with the user and subscription, but restoreFromCache
            // reads only the user and subscription back.
            p.cloudSessionCache = json.encodeToString(
                PersistedSession(user, _subscription.value, Clock.System.now().toEpochMilliseconds()),
            )
        }
    }

    companion object {
        /** Stored-account cap, current one included. */
        private const val MAX_SAVED_ACCOUNTS = 8

        /** The router cap for a signed-in non-admin without an active subscription. */
        const val LOCAL_FREE_ROUTERS = 0
    }
}
