/*
 * Builds the Retrofit client used to POST a GQL request and get back a playback access token.
 * create() makes an OkHttp client in which one interceptor first adds the Client-ID header, plus
 * an OAuth Authorization header when a token is set. A second interceptor then logs full bodies.
 * The base URL is read from the gql.api.url system property on every create() call, so a property
 * set before that call redirects the service.
 */
package com.example.twitchteamviewer.api

import com.example.twitchteamviewer.BuildConfig
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

interface TwitchApiService {

    /**
     * Relative path, resolved against BASE_URL, so the request goes to .../gql.
     */
    @POST("gql")
    suspend fun getPlaybackAccessToken(@Body request: GqlRequest): PlaybackAccessToken

    companion object {
        /**
         * The default of the system property gql.api.url; each must end with a slash.
         */
        private const val BASE_URL = "https://gql.twitch.tv/"

        fun create(): TwitchApiService {
            // This interceptor is added after the header interceptor, so the requests it logs
            // already carry the headers set above.
            val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BODY }

            val client = OkHttpClient.Builder()
                .addInterceptor { chain ->
                    val request = chain.request().newBuilder().header("Client-ID", BuildConfig.TWITCH_CLIENT_ID)
                    // With an empty token, no Authorization header is sent and only Client-ID goes
                    // out.
                    if (BuildConfig.TWITCH_ACCESS_TOKEN.isNotEmpty()) {
                        request.header("Authorization", "OAuth ${BuildConfig.TWITCH_ACCESS_TOKEN}")
                    }
                    chain.proceed(request.build())
                }
                .addInterceptor(logging)
                .build()

            // If the property's value has a path without a trailing slash, baseUrl throws
            // IllegalArgumentException here.
            return Retrofit.Builder()
                .baseUrl(System.getProperty("gql.api.url", BASE_URL))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(TwitchApiService::class.java)
        }
    }
}
