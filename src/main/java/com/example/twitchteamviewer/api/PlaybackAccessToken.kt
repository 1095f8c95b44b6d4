/*
 * Wraps the JSON top-level data object that holds the playback tokens.
 */
package com.example.twitchteamviewer.api

import com.google.gson.annotations.SerializedName

data class PlaybackAccessToken(
    @SerializedName("data")
    val data: PlaybackTokenData
)
