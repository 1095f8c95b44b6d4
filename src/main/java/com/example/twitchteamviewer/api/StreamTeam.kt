/*
 * Groups a team's streamers into separate partners, affiliates and others lists.
 */
package com.example.twitchteamviewer.api

data class StreamTeam(
    val partners: List<Streamer>,
    val affiliates: List<Streamer>,
    val others: List<Streamer>
)
