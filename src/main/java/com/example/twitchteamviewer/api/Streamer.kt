/*
 * One streamer's card data; each @SerializedName repeats its property name, so renaming an
 * annotated property keeps its JSON key, while name has none.
 */
package com.example.twitchteamviewer.api

import com.google.gson.annotations.SerializedName

data class Streamer(
    val name: String, // Twitch id
    @SerializedName("profileImage") val profileImage: String, // image url
    @SerializedName("title") val title: String,
    @SerializedName("gameName") val gameName: String,
    @SerializedName("isLive") val isLive: Boolean,
    @SerializedName("viewerCount") val viewerCount: Int
)
