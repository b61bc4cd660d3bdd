package de.pridaren.werkself.mobile.android.ui

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import de.pridaren.werkself.mobile.android.api.model.UserTicket
import de.pridaren.werkself.mobile.android.appframe.Bayer04AppViewModel
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * The offline wallet's data: the tickets stored by [de.pridaren.werkself.mobile.android.api.repository.TicketRepository]
 * and their cached logos.
 */
class WalletViewModel(application: Application) : Bayer04AppViewModel(application) {

    private val ticketRepository = bayer04Application.ticketRepository

    /**
     * Emits the stored tickets once per collection.
     */
    val userTickets: Flow<List<UserTicket>> = flow {
        // Each collector loads the tickets again; nothing is cached here.
        emit(ticketRepository.loadTickets().tickets)
    }

    /**
     * The downloaded logo for the logo URL [id], or null when there is none yet.
     */
    fun getLogoFile(id: String?): File? = ticketRepository.getLogoFile(getApplication(), id)

    /**
     * False when the encrypted ticket store cannot be opened on this device.
     */
    fun isWalletAvailable(): LiveData<Boolean> = liveData {
        // Each call returns a new LiveData, so every caller gets a fresh reading.
        emit(ticketRepository.isWalletEncryptionUsable)
    }
}
