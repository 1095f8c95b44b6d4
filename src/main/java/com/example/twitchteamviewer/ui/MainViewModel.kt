/*
 * Loads the stream team from the API service and publishes the live members for the activity to
 * show. All three categories are merged, kept only when live and sorted by viewer count, highest
 * first, then set on streamers. Any exception instead sets a readable message on error, and
 * isLoading is true only while a request runs.
 */
package com.example.twitchteamviewer.ui

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.twitchteamviewer.api.Streamer
import com.example.twitchteamviewer.api.TeamApiService
import kotlinx.coroutines.launch

class MainViewModel : ViewModel() {
    private val _streamers = MutableLiveData<List<Streamer>>()
    val streamers: LiveData<List<Streamer>> = _streamers

    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error

    private val _isLoading = MutableLiveData<Boolean>()
    val isLoading: LiveData<Boolean> = _isLoading

    /**
     * Created once per view model and reused by every load.
     */
    private val apiService = TeamApiService.create()

    fun loadStreamTeams() {
        // viewModelScope runs on the main thread, which setting LiveData values requires, and
        // cancels the request when the view model is cleared.
        viewModelScope.launch {
            try {
                _isLoading.value = true
                // Clears an earlier failure so a retry that succeeds does not leave the error
                // showing.
                _error.value = null
                
                Log.d("API_CALL", "Starting to fetch teams")
                val response = apiService.getStreamTeams()
                Log.d("API_CALL", "Raw API Response: $response")
                
                // Combine all streamers from different categories
                val allStreamers = mutableListOf<Streamer>()
                // Merged in the order partners, affiliates, others, with no de-duplication, so a
                // streamer listed in two categories appears twice.
                allStreamers.addAll(response.mainTeam.partners)
                allStreamers.addAll(response.mainTeam.affiliates)
                allStreamers.addAll(response.mainTeam.others)

                Log.d("API_CALL", "Total streamers: ${allStreamers.size}")
                Log.d("API_CALL", "Partners: ${response.mainTeam.partners.size}")
                Log.d("API_CALL", "Affiliates: ${response.mainTeam.affiliates.size}")
                Log.d("API_CALL", "Others: ${response.mainTeam.others.size}")

                // Log each streamer's status
                allStreamers.forEach { streamer ->
                    Log.d("API_CALL", "Streamer ${streamer.name}: isLive=${streamer.isLive}")
                    if (streamer.isLive) {
                        Log.d("API_CALL", "Live streamer details: ${streamer.name} - ${streamer.viewerCount} viewers - Playing ${streamer.gameName}")
                    }
                }

                // Filter only live streamers
                val liveStreamers = allStreamers.filter { it.isLive }

                Log.d("API_CALL", "Found ${liveStreamers.size} live streamers out of ${allStreamers.size} total")
                if (liveStreamers.isEmpty()) {
                    Log.w("API_CALL", "No live streamers found - this might indicate an API issue")
                }

                // The sort is stable: viewers 50 (partner), 120 (affiliate), 50 (other) become
                // 120, 50 partner, 50 other; an empty result is still published so the activity
                // shows its message.
                _streamers.value = liveStreamers.sortedByDescending { it.viewerCount }
                
            } catch (e: Exception) {
                Log.e("API_CALL", "Error loading stream teams", e)
                // A null exception message yields "Error: null".
                _error.value = "Error: ${e.message}"
            } finally {
                // Runs after success and failure alike, so loading never stays true.
                _isLoading.value = false
            }
        }
    }
}
