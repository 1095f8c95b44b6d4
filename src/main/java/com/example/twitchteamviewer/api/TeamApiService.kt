package com.example.twitchteamviewer.api

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

interface TeamApiService {

    /**
     * Relative path, resolved against BASE_URL, so the request goes to .../teams.
     */
    @GET("teams")
    suspend fun getStreamTeams(): ApiResponse

    companion object {
        /**
         * The default of the system property team.api.url; each must end with a slash, or
         * Retrofit's baseUrl throws.
         */
        private const val BASE_URL = "https://api.streamteams.example/"

        fun create(): TeamApiService {
            // BODY level logs full headers and bodies of every request and response.
            val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BODY }

            val client = OkHttpClient.Builder()
                .addInterceptor(logging)
                .build()

            return Retrofit.Builder()
                .baseUrl(System.getProperty("team.api.url", BASE_URL))
                .client(client) // Attach logging
                .addConverterFactory(GsonConverterFactory.create()) // Convert JSON to Kotlin objects
                .build()
                .create(TeamApiService::class.java)
        }
    }
}
