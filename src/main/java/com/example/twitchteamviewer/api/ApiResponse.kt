/*
 * Body returned by TeamApiService.getStreamTeams, read from a JSON mainTeam field.
 */
package com.example.twitchteamviewer.api

data class ApiResponse(
    val mainTeam: StreamTeam
)
