/*
 * A screen-level view model that tracks whether the app is ready and whether something is loading,
 * routes contact-pick results, opens images, fetches app suggestions and relays
 * notification-permission changes. Calling setAppReady flips one flag, and the loading indicator
 * and the geofencing-introduction prompt both follow that flag. A contact-pick result only reaches
 * its observers after setPickContactRequestId has been called. openImage and suggestApps run on
 * background dispatchers and switch to the main thread before they touch LiveData.
 */
package de.pridaren.werkself.mobile.android.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope

import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.appframe.Bayer04Application
import de.pridaren.werkself.mobile.android.appframe.Stage
import de.pridaren.werkself.mobile.android.appframe.asBayer04
import de.pridaren.werkself.mobile.android.passbook.AppSuggestion
import de.pridaren.werkself.mobile.android.passbook.AppSuggestionsRequest
import de.pridaren.werkself.mobile.android.passbook.toAppSuggestion
import de.pridaren.werkself.mobile.android.push.location.GeofencingIntroductionPendingLiveData
import de.pridaren.werkself.mobile.android.ui.picture.DataUrlPictureLoader
import de.pridaren.werkself.mobile.android.ui.picture.HttpPictureLoader
import de.pridaren.werkself.mobile.android.ui.view.EmailContact
import de.pridaren.werkself.mobile.android.util.debug

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

class MainFragmentViewModel(application: Application) : AndroidViewModel(application) {

    private val appReadyMutableStateFlow = MutableStateFlow(false)
    val appReadyStateFlow = appReadyMutableStateFlow.asStateFlow()
    /**
     * The LiveData is collected in viewModelScope's context, so it follows the StateFlow only
     * while it has active observers.
     */
    val appReadyLiveData = appReadyStateFlow.asLiveData(viewModelScope.coroutineContext)

    private val loadingImageLiveData = MutableLiveData(false)

    // Loading until the app is ready, afterwards only while an image is being loaded
    val isLoadingLiveData = MediatorLiveData<Boolean>().apply {
        // Starts as true so the UI shows loading before either source emits. If readiness becomes
        // true while no image is loading, the value becomes false.
        value = true
        addSource(appReadyLiveData) {
            // While an image is loading, readiness changes leave the value alone, so the indicator
            // stays on until openImage clears it.
            if (loadingImageLiveData.value != true) {
                value = !it
            }
        }
        addSource(loadingImageLiveData) {
            // Before readiness, image-loading changes are ignored and loading stays true.
            if (appReadyLiveData.value == true) {
                value = it
            }
        }
    }.distinctUntilChanged()

    val geofencing = application.asBayer04.geofencing

    val showSettingsPendingLiveData = geofencing.showSettingsPendingLiveData

    private val geofencingIntroductionPendingLiveData =
        GeofencingIntroductionPendingLiveData(geofencing)
    /**
     * Emits false until the app is ready. For example, readiness false with the introduction
     * pending gives false, and readiness true with it pending gives true.
     */
    val showGeofencingIntroductionPendingLiveData = appReadyLiveData.switchMap { appReady ->
        geofencingIntroductionPendingLiveData.map { geofencingIntro -> appReady && geofencingIntro }
    }

    val pickContactResultLiveData = MutableLiveData<Pair<String, EmailContact?>>()
    /**
     * Null means no pick is pending, and dispatchPickedContact then drops its result.
     */
    private var pickContactRequestId: String? = null

    val suggestedAppsStateFlow = MutableStateFlow<ArrayList<AppSuggestion>?>(null)
    var suggestAppsJob: Job? = null

    /**
     * With one slot and DROP_OLDEST, trySend never fails for lack of space, and only the latest
     * unconsumed grant state is kept.
     */
    val postNotificationPermissionUpdate = Channel<Boolean>(
        capacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    fun setAppReady() {
        appReadyMutableStateFlow.value = true
    }

    fun setPickContactRequestId(id: String) {
        debug { "pickContact: Updating request id to $id" }
        this.pickContactRequestId = id
    }

    fun clearPickContactRequest() {
        pickContactRequestId = null
        // Resetting the result to null stops a new observer from receiving the previous pair,
        // since LiveData replays its last value.
        pickContactResultLiveData.value = null
    }

    fun openImage(url: String, context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            // LiveData values must be set on the main thread, hence each switch to
            // Dispatchers.Main.
            withContext(Dispatchers.Main) {
                loadingImageLiveData.value = true
            }
            val app: Bayer04Application = getApplication()
            // The HTTP loader is tried first, and the data-URL loader is used when that factory
            // returns null. If both return null, the error toast is shown.
            val pictureLoader = HttpPictureLoader.PictureLoaderFactory(app).createLoader(url)
                ?: DataUrlPictureLoader.PictureLoaderFactory(app).createLoader(url)

            val localFile = pictureLoader?.load()
            if (localFile == null) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        app, R.string.picture_view_error, Toast.LENGTH_SHORT
                    ).show()
                    loadingImageLiveData.value = false
                }
                return@launch
            }
            // The authority must match a FileProvider declared in the app manifest, or
            // getUriForFile throws.
            val fileUri = FileProvider.getUriForFile(app, "de.pridaren.newone.fileprovider", localFile)

            val intent = Intent(Intent.ACTION_VIEW, fileUri).apply {
                // Grants the receiving viewer read access to the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            withContext(Dispatchers.Main) {
                // Starting the activity can throw, for example when no app handles the intent. The
                // loading flag is reset whether or not it succeeds.
                try {
                    ContextCompat.startActivity(context, intent, null)
                } catch (ex: Exception) {
                    Log.i("MainFragmentViewModel", "Open image failed", ex)
                    Toast.makeText(
                        app, R.string.picture_view_error, Toast.LENGTH_SHORT
                    ).show()
                }
                loadingImageLiveData.value = false
            }
        }
    }

    fun dispatchPickedContact(contact: EmailContact?) {
        if (Stage.CURRENT.isPreProduction) Log.d("MainFragmentViewModel",
            "Dispatching to pickContact: $contact")

        pickContactRequestId?.let { requestId ->
            pickContactResultLiveData.value = Pair(requestId, contact)
        }
    }

    fun suggestApps(appHostFlow: Flow<String>) {
        // Cancelling the previous job means only the newest request can write suggestions.
        suggestAppsJob?.cancel()

        suggestAppsJob = viewModelScope.launch(Dispatchers.Default) {
            // Network or JSON failures are swallowed here, so suggestedAppsStateFlow keeps its
            // previous value.
            runCatching {
                val appSuggestionsJson = withContext(Dispatchers.IO) {
                    // Suspends until appHostFlow emits its first host.
                    AppSuggestionsRequest(appHostFlow.first()).invoke()
                }
                val googleSuggestions = appSuggestionsJson.getJSONArray("google")
                ArrayList<AppSuggestion>(googleSuggestions.length()).apply {
                    for (idx in 0 until googleSuggestions.length()) {
                        // Entries that are not JSON objects, or that toAppSuggestion maps to null,
                        // are skipped. Three entries with one non-object give two suggestions.
                        googleSuggestions.optJSONObject(idx)?.toAppSuggestion()?.let(::add)
                    }
                    suggestedAppsStateFlow.value = this
                }
                googleSuggestions
            }
        }
    }

    fun postNotificationsPermissionUpdated(granted: Boolean) {
        postNotificationPermissionUpdate.trySend(granted)
    }
}
