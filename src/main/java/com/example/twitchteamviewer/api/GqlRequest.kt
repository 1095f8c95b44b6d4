/*
 * Holds a GraphQL operation name, query text and variables keyed by name.
 */
package com.example.twitchteamviewer.api

data class GqlRequest(
    val operationName: String,
    val query: String,
    val variables: Map<String, Any>
)
