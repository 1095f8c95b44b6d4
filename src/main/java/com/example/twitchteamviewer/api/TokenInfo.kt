/*
 * A token value with its signature, both read from same-named JSON keys.
 */
package com.example.twitchteamviewer.api

import com.google.gson.annotations.SerializedName

data class TokenInfo(
    @SerializedName("value")
    val value: String,
    
    @SerializedName("signature")
    val signature: String
)
