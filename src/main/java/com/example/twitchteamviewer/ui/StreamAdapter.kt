/*
 * Shows a list of streamers as pages of a RecyclerView, each with a profile picture, texts and a
 * live video player. Each bound holder builds its own ExoPlayer, stores it in a map keyed by
 * adapter position, and then starts a coroutine. That coroutine fetches a playback access token
 * over GraphQL, builds an HLS playlist URL from the token and prepares the player on the main
 * thread. The host calls onPageSelected when the page changes, so only the selected position plays
 * with sound while the others stay paused and muted. Players are released one at a time when
 * holders are recycled, and all together when the list is replaced.
 */
package com.example.twitchteamviewer.ui

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.twitchteamviewer.BuildConfig
import com.example.twitchteamviewer.api.GqlRequest
import com.example.twitchteamviewer.api.Streamer
import com.example.twitchteamviewer.api.TwitchApiService
import com.example.twitchteamviewer.databinding.ItemStreamBinding
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The adapter owns every player it creates, so the host must call releaseAllPlayers or
 * updateStreamers to free players that are still held.
 */
class StreamAdapter(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner
) : RecyclerView.Adapter<StreamAdapter.StreamViewHolder>() {

    /**
     * Replaced as a whole by updateStreamers, and getItemCount reads its size, so the position
     * passed to onBindViewHolder is always a valid index.
     */
    private var streamers: List<Streamer> = emptyList()
    /**
     * Maps an adapter position to the player built for the holder bound there. An entry is added
     * in initializePlayer and removed on recycle or release, so a lookup for a position with no
     * entry does nothing.
     */
    private val players = mutableMapOf<Int, ExoPlayer>()
    /**
     * Holds the position last passed to onPageSelected. It is null before any selection and after
     * releaseAllPlayers. The ready listener and the load coroutine compare against it, so only
     * that page starts playing.
     */
    private var currentlyPlayingPosition: Int? = null
    /**
     * Jobs launched here start on the main thread. Only its children are cancelled and the scope
     * itself is kept, so it can still launch jobs after a list update.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)
    private val apiService = TwitchApiService.create()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StreamViewHolder {
        val binding = ItemStreamBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return StreamViewHolder(binding)
    }

    /**
     * Each bind builds a new player for the holder, so rebinding a position replaces the map entry
     * for that position.
     */
    override fun onBindViewHolder(holder: StreamViewHolder, position: Int) {
        val streamer = streamers[position]
        holder.bind(streamer)
    }

    override fun getItemCount(): Int = streamers.size

    /**
     * Players are keyed by positions in the old list, so they are freed before those positions
     * come to refer to different streamers.
     */
    fun updateStreamers(newStreamers: List<Streamer>) {
        // Release all existing players before updating
        releaseAllPlayers()
        streamers = newStreamers
        // Rebinds the visible holders, and each one then builds a fresh player for its new
        // streamer.
        notifyDataSetChanged()
    }

    /**
     * For example, selecting 2 after 1 pauses and mutes players[1], resumes players[2] and records
     * 2. Selecting the same position again skips the pause and only resumes it. If the position
     * has no player yet, the STATE_READY listener or the load coroutine starts it later, once it
     * matches the recorded position.
     */
    fun onPageSelected(position: Int) {
        // Stop previous player
        currentlyPlayingPosition?.let { prevPos ->
            if (prevPos != position) {
                players[prevPos]?.apply {
                    playWhenReady = false
                    volume = 0f
                    pause()
                }
            }
        }

        // Start current player
        resumePlayer(position)
        currentlyPlayingPosition = position
    }

    /**
     * Does nothing when no player is stored at this position.
     */
    private fun resumePlayer(position: Int) {
        players[position]?.apply {
            playWhenReady = true
            volume = 1f
            prepare()  // Ensure player is prepared
            play()    // Start playback
        }
    }

    /**
     * Leaves currentlyPlayingPosition unchanged, so resumeCurrentPlayer can later restart the same
     * page.
     */
    fun pauseAllPlayers() {
        players.values.forEach { player ->
            player.apply {
                playWhenReady = false
                volume = 0f
                pause()
            }
        }
    }

    fun resumeCurrentPlayer() {
        currentlyPlayingPosition?.let { position ->
            resumePlayer(position)
        }
    }

    /**
     * Clearing the position as well keeps a stale index from matching a newly bound holder;
     * cancelling the scope's jobs keeps a token request in flight from preparing a released player.
     */
    fun releaseAllPlayers() {
        // Each player is stopped and emptied before release, and the map is cleared afterwards, so
        // later lookups find nothing to touch.
        players.values.forEach { player ->
            player.apply {
                playWhenReady = false
                volume = 0f
                stop()
                clearMediaItems()
                release()
            }
        }
        players.clear()
        coroutineScope.coroutineContext.cancelChildren()
        currentlyPlayingPosition = null
    }

    /**
     * The load job is cancelled first, so its coroutine cannot set a media source on the player
     * released below. When the holder has no adapter position, its map entry is left for
     * releaseAllPlayers to free.
     */
    override fun onViewRecycled(holder: StreamViewHolder) {
        super.onViewRecycled(holder)
        holder.loadJob?.cancel()
        val position = holder.bindingAdapterPosition
        if (position != RecyclerView.NO_POSITION) {
            players[position]?.apply {
                playWhenReady = false
                volume = 0f
                stop()
                clearMediaItems()
                release()
            }
            players.remove(position)
            // Clearing this keeps resumeCurrentPlayer from targeting a position whose player is
            // now gone.
            if (currentlyPlayingPosition == position) {
                currentlyPlayingPosition = null
            }
        }
    }

    /**
     * An inner class, so it can reach the adapter's player map, scope, context and current
     * position.
     */
    inner class StreamViewHolder(
        private val binding: ItemStreamBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        /** The token request and stream setup for this page's player, cancelled with that player. */
        var loadJob: Job? = null

        fun bind(streamer: Streamer) {
            Glide.with(binding.root)
                .load(streamer.profileImage)
                .circleCrop()
                .into(binding.profileImage)

            binding.streamerName.text = streamer.name
            // For example, 1200 viewers is shown as "1200 viewers".
            binding.viewerCount.text = "${streamer.viewerCount} viewers"
            // An empty title falls back to the game, so the title "" with the game "Chess" shows
            // "Playing Chess".
            binding.streamTitle.text = if(streamer.title.isNotEmpty()) streamer.title else "Playing ${streamer.gameName}"
            binding.gameName.text = streamer.gameName
            
            // Initialize player for this position
            initializePlayer(streamer)
        }
        
        /**
         * The outer try covers building the player and attaching it to the view. Network and token
         * failures happen later inside the coroutine and are caught there.
         */
        private fun initializePlayer(streamer: Streamer) {
            try {
                // With the minimum and maximum buffer both at 100000 ms, the player aims to keep
                // about 100 seconds loaded. Playback may start after 5 s is buffered, and after a
                // stall it waits for 10 s. Prioritising time means the time targets count for more
                // than the byte-size limit.
                val loadControl = DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                        100000,  // minBufferMs
                        100000,  // maxBufferMs
                        5000,    // bufferForPlaybackMs - minimum buffer required for playback start
                        10000    // bufferForPlaybackAfterRebufferMs - minimum buffer required after rebuffer
                    )
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .build()

                val player = ExoPlayer.Builder(context)
                    .setLoadControl(loadControl)
                    .build().apply {
                        // Every new player starts paused and silent. Only a matching current
                        // position makes it audible, through onPageSelected, the ready listener or
                        // the load coroutine.
                        playWhenReady = false
                        volume = 0f
                        // If the stream ends, it repeats the current item instead of stopping.
                        repeatMode = Player.REPEAT_MODE_ONE
                        videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
                        
                        addListener(object : Player.Listener {
                            override fun onPlayerError(error: PlaybackException) {
                                Log.e("StreamAdapter", "Player error for ${streamer.name}: ${error.message}", error)
                                // A playback failure only logs and shows a toast. The player is
                                // kept in the map and is freed by the usual recycle or release
                                // path.
                                Toast.makeText(context, "Error playing stream: ${error.message}", Toast.LENGTH_SHORT).show()
                            }
                            
                            override fun onPlaybackStateChanged(playbackState: Int) {
                                when (playbackState) {
                                    Player.STATE_IDLE -> Log.d("StreamAdapter", "Player idle for ${streamer.name}")
                                    Player.STATE_BUFFERING -> Log.d("StreamAdapter", "Player buffering for ${streamer.name}")
                                    // Preparing is asynchronous, so the player may only become
                                    // ready after the page has been selected. This check starts it
                                    // in that case.
                                    Player.STATE_READY -> {
                                        Log.d("StreamAdapter", "Player ready for ${streamer.name}")
                                        // Only play if this is the current position
                                        if (bindingAdapterPosition == currentlyPlayingPosition) {
                                            volume = 1f
                                            play()
                                        }
                                    }
                                    Player.STATE_ENDED -> Log.d("StreamAdapter", "Playback ended for ${streamer.name}")
                                }
                            }
                            
                            override fun onIsLoadingChanged(isLoading: Boolean) {
                                Log.d("StreamAdapter", "Loading state changed for ${streamer.name}: $isLoading")
                            }
                        })
                    }

                // Attaching the player to the view lets the view show its video, its controls and
                // the buffering spinner.
                binding.playerView.apply {
                    setPlayer(player)
                    useController = true  // Enable playback controls
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
                    setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)
                }
                
                // Store player for cleanup
                players[bindingAdapterPosition] = player
                
                // Start loading stream data
                loadJob = coroutineScope.launch {
                    // Any exception from the token request or from building the source is caught
                    // below, and this page's player is then left unprepared.
                    try {
                        // Get authentication token using GQL
                        val tokenResponse = withContext(Dispatchers.IO) {
                            // The query runs on the IO dispatcher. With isLive true and isVod
                            // false, the @include directives keep only the stream token branch.
                            // The empty vodID only fills the required ID variable.
                            apiService.getPlaybackAccessToken(
                                GqlRequest(
                                    "PlaybackAccessToken_Template",
                                    "query PlaybackAccessToken_Template(\$login: String!, \$isLive: Boolean!, \$vodID: ID!, \$isVod: Boolean!, \$playerType: String!) {\n  streamPlaybackAccessToken(channelName: \$login, params: {platform: \"web\", playerBackend: \"mediaplayer\", playerType: \$playerType}) @include(if: \$isLive) {\n    value\n    signature\n    __typename\n  }\n  videoPlaybackAccessToken(id: \$vodID, params: {platform: \"web\", playerBackend: \"mediaplayer\", playerType: \$playerType}) @include(if: \$isVod) {\n    value\n    signature\n    __typename\n  }\n}",
                                    mapOf(
                                        "isLive" to true,
                                        "login" to streamer.name,
                                        "isVod" to false,
                                        "vodID" to "",
                                        "playerType" to "site"
                                    )
                                )
                            )
                        }

                        // Construct HLS URL with token
                        val token = tokenResponse.data.token
                        // The base address comes from the hls.server.url system property, with a
                        // default. The name "abc" gives the path /api/channel/hls/abc.m3u8,
                        // followed by the query parameters. Only the token value is
                        // percent-encoded; the signature is appended unchanged.
                        val hlsUrl = buildString {
                            append(System.getProperty("hls.server.url", "https://usher.ttvnw.net"))
                            append("/api/channel/hls/")
                            append(streamer.name)
                            append(".m3u8?")
                            append("client_id=${BuildConfig.TWITCH_CLIENT_ID}")
                            append("&token=")
                            append(URLEncoder.encode(token.value, "UTF-8"))
                            append("&sig=")
                            append(token.signature)
                            append("&allow_source=true")
                            append("&allow_audio_only=true")
                            append("&fast_bread=true")
                            append("&player_backend=mediaplayer")
                        }

                        // Setup media source
                        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
                            .setUserAgent("TwitchTeamViewer")
                            .setConnectTimeoutMs(15000)
                            .setReadTimeoutMs(15000)
                            .setAllowCrossProtocolRedirects(true)

                        // Lets http and https URIs go through the configured HTTP factory, with
                        // its user agent, 15 s timeouts and cross-protocol redirects.
                        val dataSourceFactory = DefaultDataSource.Factory(context, httpDataSourceFactory)

                        // Giving the mime type marks the URI as an HLS playlist even if its
                        // extension were not recognised.
                        val mediaItem = MediaItem.Builder()
                            .setUri(hlsUrl)
                            .setMimeType(MimeTypes.APPLICATION_M3U8)
                            .build()

                        // Chunkless preparation lets the player get ready from the playlist alone,
                        // without first loading media chunks. The policy retries a failing load up
                        // to a minimum of 6 times.
                        val hlsMediaSource = HlsMediaSource.Factory(dataSourceFactory)
                            .setAllowChunklessPreparation(true)
                            .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(6))
                            .createMediaSource(mediaItem)

                        // The player was built on the main thread, so it is configured and
                        // prepared there as well.
                        withContext(Dispatchers.Main) {
                            player.setMediaSource(hlsMediaSource)
                            player.prepare()
                            // Start playback if this is the current position
                            if (bindingAdapterPosition == currentlyPlayingPosition) {
                                player.play()
                            }
                        }
                    } catch (e: Exception) {
                        // A failure here leaves the player stored but with no media source. A
                        // later resume on it has no stream to play.
                        Log.e("StreamAdapter", "Error initializing player for ${streamer.name}", e)
                        withContext(Dispatchers.Main) {
                            Toast.makeText(context, "Error loading stream: ${e.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } catch (e: Exception) {
                // The player view is left without a new player, and nothing is added to the map
                // for this position.
                Log.e("StreamAdapter", "Error creating player for ${streamer.name}", e)
                Toast.makeText(context, "Error playing stream", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
