/*
 * Filters a ticket JSON document down to recent tickets, writes it to an encrypted file in the
 * no-backup directory, and enqueues a WorkManager job that downloads the logos those tickets
 * reference into a plain cache under filesDir. Loading reads the encrypted tickets, merges a
 * second encrypted file of per-ticket code overrides into an in-memory map, and patches each
 * ticket's "code" from that map before wrapping the result in UserTickets. Both encrypted files
 * share one master key, and read failures yield empty JSON instead of throwing. The worker and
 * getLogoFile locate cached logos through the same companion path function.
 */
package de.pridaren.werkself.mobile.android.api.repository

import android.content.Context
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKeys
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import de.pridaren.werkself.mobile.android.api.model.UserTicket
import de.pridaren.werkself.mobile.android.api.model.UserTickets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Persists and loads the user's tickets in encrypted storage, keeps locally overridden
 * ticket codes and caches the logos referenced by stored tickets.
 */
class TicketRepository(context: Context, private val coroutineContext: CoroutineContext = Dispatchers.IO) {
    private val applicationContext: Context = context.applicationContext
    /**
     * Created once per repository and used for both encrypted files.
     */
    private val storageMasterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
    private val oldTicketThreshold: Duration = 12.toDuration(DurationUnit.HOURS)
    /**
     * Filled from the override file and never cleared, so entries persist for the repository's
     * lifetime; a later entry for the same ticketId replaces an earlier one.
     */
    private val overriddenTicketCodes = HashMap<String, String>()
    private val walletFile = File(context.noBackupFilesDir, "usertickets.store")
    private val ticketCodeOverrideFile = File(context.noBackupFilesDir, "ticketcodeoverride.store")
    /**
     * Null only if the vault could not be built even after deleting the old file; storeTickets
     * then writes nothing and schedules no logo download.
     */
    private val ticketVault: EncryptedFile? = openVaultFile(
        walletFile,
        context,
        storageMasterKeyAlias
    )
    private val ticketOverrideVault: EncryptedFile? = openVaultFile(
        ticketCodeOverrideFile,
        context,
        storageMasterKeyAlias
    )

    val isWalletEncryptionUsable: Boolean
        get() = ticketVault != null

    /**
     * Replaces the stored wallet with a filtered copy of the given document and schedules caching
     * of every logo referenced by the tickets it kept.
     */
    suspend fun storeTickets(userTickets: JSONObject) {
        withContext(coroutineContext) {
            val relevantTickets = JSONObject()
            val relevantLogoUrls = HashSet<String>()

            // Keys other than "tickets" are copied through unchanged.
            userTickets.keys().forEach { key ->
                if (key == "tickets") {
                    val list = JSONArray()
                    val tickets: JSONArray = userTickets.getJSONArray(key)
                    // Tickets whose kickoff lies further back than the threshold are dropped
                    val oldTicketThreshold = Clock.System.now() - this@TicketRepository.oldTicketThreshold

                    for (i in 0 until tickets.length()) {
                        val ticket = UserTicket(tickets.getJSONObject(i))

                        // A ticket without a kickoff is kept. With the 12-hour threshold, a
                        // kickoff 13 hours ago is dropped and one 11 hours ago is kept.
                        if (ticket.kickoff?.let { it < oldTicketThreshold } != true) {
                            // The raw JSON element is stored rather than the parsed UserTicket, so
                            // fields that UserTicket ignores are preserved.
                            list.put(tickets[i])

                            ticket.competitionLogo?.let(relevantLogoUrls::add)
                            ticket.homeTeamLogo?.let(relevantLogoUrls::add)
                            ticket.guestTeamLogo?.let(relevantLogoUrls::add)
                        }
                    }

                    relevantTickets.put(key, list)
                } else {
                    relevantTickets.put(key, userTickets.get(key))
                }
            }

            // EncryptedFile refuses to open an output over an existing file, so the old wallet
            // must be removed first; if the write then fails, the old tickets are gone.
            walletFile.delete()
            ticketVault?.let { vault ->
                OutputStreamWriter(vault.openFileOutput(), Charsets.UTF_8).use { output ->
                    output.write(relevantTickets.toString())
                }

                // Each call enqueues a separate one-time request; earlier requests are not
                // replaced.
                val workManager = WorkManager.getInstance(applicationContext)

                val logoWorkData = Data.Builder()
                    .putStringArray("logourls", relevantLogoUrls.toTypedArray())
                    .build()

                // The worker runs only while the network is connected, and a retry result waits 10
                // seconds, growing linearly with each attempt.
                val logoWorkRequest = OneTimeWorkRequestBuilder<LogoWorker>()
                    .setInputData(logoWorkData)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
                    .setConstraints(
                        Constraints(requiredNetworkType = NetworkType.CONNECTED)
                    )
                    .build()

                workManager.enqueue(logoWorkRequest)
            }
        }
    }

    /**
     * Returns null for a null or malformed URL, or when the logo has not been downloaded yet.
     */
    fun getLogoFile(context: Context, url: String?): File? {
        return runCatching {
            url?.let {
                getFileForUrl(context, URL(it)).takeIf(File::exists)
            }
        }.getOrNull()
    }

    /**
     * Returns an empty array when the vault is missing, the file does not exist yet, or its
     * content cannot be read or parsed.
     */
    private suspend fun loadTicketOverrideFile(): JSONArray {
        return withContext(coroutineContext) {
            runCatching {
                ticketOverrideVault
                    ?.let { vault ->
                        JSONArray(
                            vault.openFileInput().reader().use { it.readText() }
                        )
                    }
                    ?: JSONArray()
            }.getOrElse {
                JSONArray()
            }
        }
    }

    private fun updateOverriddenTicketCodes(json: JSONArray) {
        for (i in 0 until json.length()) {
            val obj = json.getJSONObject(i)
            overriddenTicketCodes[obj.getString("ticketId")] = obj.getString("code")
        }
    }

    /**
     * Appends a new entry even if the ticketId already has one, so the file can hold duplicates;
     * the map keeps the last entry. Any failure is swallowed and nothing is stored.
     */
    suspend fun overrideTicketCode(ticketId: String, code: String) {
        withContext(coroutineContext) {
            runCatching {
                val codeOverrideFile = loadTicketOverrideFile()
                val item = JSONObject()
                item.put("ticketId", ticketId)
                item.put("code", code)
                codeOverrideFile.put(item)

                // Updates the in-memory map before writing, so later loads in this instance use
                // the new code even if the write fails.
                updateOverriddenTicketCodes(codeOverrideFile)
                // Deleted before rewriting for the same reason as the wallet file.
                ticketCodeOverrideFile.delete()

                ticketOverrideVault?.let { vault ->
                    OutputStreamWriter(vault.openFileOutput(), Charsets.UTF_8).use { output ->
                        output.write(codeOverrideFile.toString())
                    }
                }
            }
        }
    }

    /**
     * The override map must be filled before the overrides are applied, otherwise codes from the
     * file would be missing.
     */
    suspend fun loadTickets(): UserTickets {
        updateOverriddenTicketCodes(loadTicketOverrideFile())
        val tickets = loadUserTicketsJson()
        applyCodeOverrides(tickets)
        return UserTickets(tickets)
    }

    private fun applyCodeOverrides(userTickets: JSONObject) {
        userTickets.optJSONArray("tickets")?.let {
            for (i in 0 until it.length()) {
                val ticket = it.getJSONObject(i)
                val ticketId = ticket.optString("id")
                val overrideCode = overriddenTicketCodes[ticketId]
                if (overrideCode != null) {
                    // Changes the loaded JSON in place, so UserTickets receives the overridden
                    // code.
                    ticket.put("code", overrideCode)
                }
            }
        }
    }

    private suspend fun loadUserTicketsJson(): JSONObject {
        return withContext(coroutineContext) {
            runCatching {
                ticketVault?.let { vault ->
                    JSONObject(vault.openFileInput().reader().use { it.readText() })
                }
                    ?: JSONObject()
            }.getOrNull() ?: JSONObject()
        }
    }

    class LogoWorker(val context: Context, workParameter: WorkerParameters) : CoroutineWorker(context, workParameter) {
        override suspend fun doWork(): Result {
            val logoUrls = inputData.getStringArray("logourls")?.asList() ?: emptyList()

            // Stays true only if every logo is cached; the loop continues after a failure so the
            // other logos are still fetched.
            var fetched = true
            for (logoUrl in logoUrls) {
                if (!this.fetchImage(logoUrl)) fetched = false
            }

            // A logo that failed to download is tried again after the backoff.
            return if (fetched) Result.success() else Result.retry()
        }

        /** Whether the logo is in the cache afterwards. */
        private suspend fun fetchImage(logoUrl: String): Boolean {
            return withContext(Dispatchers.IO) {
                val url = URL(logoUrl)
                val target = getFileForUrl(context, url)

                // An existing file counts as cached and is not downloaded again.
                if (!target.exists()) {
                    runCatching {
                        FileOutputStream(target).use { fileOut ->
                            url.openStream().use { input ->
                                input.copyTo(fileOut)
                            }
                        }
                    }.onFailure {
                        // Removes a partially written file so the exists check below reports
                        // failure and triggers a retry.
                        target.delete()
                    }
                }
                target.exists()
            }
        }
    }

    companion object {
        fun getFileForUrl(context: Context, url: URL): File {
            val basedir = File(context.filesDir, "ticketlogos")
            if (!basedir.isDirectory) {
                basedir.mkdirs()
            }

            return File(basedir, File(url.path).name)
        }

        fun openVaultFile(
            vaultFile: File,
            context: Context,
            masterKeyAlias: String
        ): EncryptedFile? {
            // The first attempt leaves an existing file in place.
            var vault = runCatching {
                EncryptedFile.Builder(vaultFile, context, masterKeyAlias, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build()
            }.getOrNull()

            // An unreadable vault is discarded and recreated
            if (vault == null) {
                vault = runCatching {
                    if (vaultFile.exists()) {
                        vaultFile.delete()
                    }

                    EncryptedFile.Builder(vaultFile, context, masterKeyAlias, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build()
                }.getOrNull()
            }

            return vault
        }
    }
}
