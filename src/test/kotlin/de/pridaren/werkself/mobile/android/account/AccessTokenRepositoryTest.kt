/*
 * Checks the application's access-token repository under Robolectric in three ways. A request that
 * succeeds moves the periodic-refresh mark 14 days ahead. A request rejected with status 401 while
 * no refresh token is stored throws after one attempt and leaves the mark alone. The login and
 * sign-out LiveData follow stored tokens and a triggered sign-out. Each test works on the running
 * application's own repository, so it sees whatever that application has stored.
 */
package de.pridaren.werkself.mobile.android.account

import org.robolectric.RuntimeEnvironment
import de.pridaren.werkself.mobile.android.account.AccessTokenRepository.SignOutReason
import de.pridaren.werkself.mobile.android.appframe.Bayer04Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AccessTokenRepositoryTest {
    /**
     * The repository is taken from the application rather than built here. The checks for -1 and
     * for a pending login therefore rely on the application starting each test with nothing
     * stored.
     */
    private val repository = (RuntimeEnvironment.getApplication() as Bayer04Application).accessTokenRepository

    @Test
    fun aSuccessfulRequestSetsTheNextRefreshFourteenDaysAhead() {
        // The time is read before the call, so the accepted window runs from 14 days after it to 5
        // seconds later. That margin covers the call itself: before = 1,000 gives 1,209,601,000 to
        // 1,209,606,000 ms.
        val before = System.currentTimeMillis()
        assertEquals("ok", repository.performRequestEventuallyRefreshingToken { "ok" })
        val expected = before + TimeUnit.DAYS.toMillis(14)
        assertTrue(repository.nextPeriodicTokenRefresh in expected..expected + 5_000)
    }

    @Test
    fun aRejectedRequestWithoutRefreshTokenFailsAndKeepsTheOldMark() {
        var calls = 0
        assertThrows(AccessTokenException::class.java) {
            repository.performRequestEventuallyRefreshingToken { calls++; throw AccessTokenException(statusCode = 401) }
        }
        // The block ran only once: with no refresh token stored, the 401 is passed on as the
        // exception instead of being retried.
        assertEquals(1, calls)
        // -1 is the mark the repository reports while no request has succeeded.
        assertEquals(-1L, repository.nextPeriodicTokenRefresh)
    }

    @Test
    fun aFreshInstallHasNoPendingSignOutAndWaitsForLogin() {
        // An observer is attached first so the LiveData is active while its values are read.
        repository.pendingLogoutReasonLiveData.observeForever { }
        assertNull(repository.pendingLogoutReasonLiveData.value)
        assertEquals(true, repository.isLoginPendingLiveData.value)

        repository.setTokens("access", "refresh", "jwt")
        assertEquals(false, repository.isLoginPendingLiveData.value)

        repository.triggerSignOut(SignOutReason.AGE_VERIFICATION)
        // Runs what the sign-out left queued on the main looper before the reason is read.
        ShadowLooper.idleMainLooper()
        assertEquals(SignOutReason.AGE_VERIFICATION, repository.pendingLogoutReasonLiveData.value)
        assertFalse(repository.isLoggedIn())
    }
}
