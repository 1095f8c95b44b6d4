/*
 * Maps streamPlaybackAccessToken to token and videoPlaybackAccessToken to videoToken; only
 * videoToken is declared nullable.
 */
package com.example.twitchteamviewer.api

import com.google.gson.annotations.SerializedName

data class PlaybackTokenData(
    @SerializedName("streamPlaybackAccessToken")
    val token: TokenInfo,
    
    @SerializedName("videoPlaybackAccessToken")
    val videoToken: TokenInfo?
)
