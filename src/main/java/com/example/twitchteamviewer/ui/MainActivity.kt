/*
 * Shows the team's live streams as full-screen pages in a vertical ViewPager2. The activity
 * watches the view model's streamer list and error message and switches between the pager and a
 * "no streams" message. It keeps the selected page index across recreation and puts it back each
 * time a new list arrives. Lifecycle and configuration events are forwarded to the adapter's
 * pause, resume and release calls for its players.
 */
package com.example.twitchteamviewer.ui

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.example.twitchteamviewer.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    /**
     * Fetched lazily through ViewModelProvider scoped to this activity, so the same view model
     * outlives recreation; first touched at the streamers observer, after setContentView.
     */
    private val viewModel: MainViewModel by lazy {
        ViewModelProvider(this).get(MainViewModel::class.java)
    }
    private lateinit var adapter: StreamAdapter
    /**
     * Index of the selected page, written by the page callback and saved to the bundle; e.g. page
     * 3 before a recreation is read back as 3, then reapplied once the list loads.
     */
    private var currentPosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Drawing behind the system bars and then hiding them gives edge-to-edge playback, and the
        // keep-screen-on flag stops the display sleeping while a stream plays.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        hideSystemBars()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Restore the current position if available
        if (savedInstanceState != null) {
            // Falls back to the first page when the key was never saved.
            currentPosition = savedInstanceState.getInt("currentPosition", 0)
        }

        adapter = StreamAdapter(this, this)
        binding.viewPager.adapter = adapter
        binding.viewPager.orientation = ViewPager2.ORIENTATION_VERTICAL

        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                currentPosition = position // Store the current position
                // The index is stored before the adapter is told, so a save triggered right after
                // a swipe already holds the new page.
                adapter.onPageSelected(position)
            }
        })

        // An empty list hides the pager and shows the message; a non-empty one refreshes the
        // adapter and jumps to the saved index without animation; the progress bar is hidden in
        // both cases.
        viewModel.streamers.observe(this, Observer { streamers ->
            if (streamers.isEmpty()) {
                binding.noStreamsText.visibility = View.VISIBLE
                binding.viewPager.visibility = View.GONE
            } else {
                binding.noStreamsText.visibility = View.GONE
                binding.viewPager.visibility = View.VISIBLE
                adapter.updateStreamers(streamers)
                binding.viewPager.setCurrentItem(currentPosition, false) // Restore position
            }
            binding.loadingProgress.visibility = View.GONE
        })

        // Null errors, which the view model sets at the start of every load, are ignored; any
        // message shows the same "no streams" view, and its text is not displayed.
        viewModel.error.observe(this, Observer { error ->
            error?.let {
                binding.loadingProgress.visibility = View.GONE
                binding.viewPager.visibility = View.GONE
                binding.noStreamsText.visibility = View.VISIBLE
            }
        })

        // Runs on every onCreate, so each recreation requests the teams again.
        viewModel.loadStreamTeams()
    }

    private fun hideSystemBars() {
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        // A swipe brings the bars back only for a while before they hide again.
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Hides the bars again whenever the window regains focus, since they can reappear while
        // focus is elsewhere.
        if (hasFocus) {
            hideSystemBars()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("currentPosition", currentPosition) // Save the current position
    }

    /**
     * Called instead of recreation only for changes the activity handles itself; players are
     * paused now and the current one resumed 500 ms later, posted on the pager so it runs on the
     * main thread.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Pause all players before handling the configuration change
        adapter.pauseAllPlayers()

        // Resume the current player after a short delay
        binding.viewPager.postDelayed({
            adapter.resumeCurrentPlayer()
            hideSystemBars()
        }, 500) // 500ms delay
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume, which resumes only the current player.
        adapter.pauseAllPlayers()
    }

    override fun onResume() {
        super.onResume()
        adapter.resumeCurrentPlayer()
        hideSystemBars()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Players are released last, after which the adapter is no longer driven by this activity.
        adapter.releaseAllPlayers() // Release all players
    }

    /**
     * Portrait goes to landscape and landscape to portrait; any other reported orientation is
     * treated as portrait and goes to landscape.
     */
    fun toggleOrientation() {
        requestedOrientation = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }
}
