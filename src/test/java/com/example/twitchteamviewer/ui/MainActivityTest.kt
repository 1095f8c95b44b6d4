/*
 * Robolectric tests that drive MainActivity through loading, paging, playback, lifecycle and
 * rotation, while Stubs answers its team, token and playlist requests. Each test gets a fresh
 * temporary copy of stubs/team.json, which some tests rewrite before launch to change who is live.
 * startStubs runs before every test, and Stubs.start() sets team.api.url, gql.api.url and
 * hls.server.url. A test that overrides one of these must therefore do it after that and before
 * launch(). Most checks poll with waitUntil, which advances the main looper, and read views
 * through the screen() and page() bindings.
 */
package com.example.twitchteamviewer.ui

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import androidx.lifecycle.ViewModelProvider
import com.example.twitchteamviewer.R
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.Stubs
import stubs.page
import stubs.player
import stubs.screen
import stubs.waitUntil

/** Runs MainActivity against the stand-ins, with a copy of stubs/team.json that a test may rewrite. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit creates a new instance for each test method, so this copy is made per test and one
     * test's rewrite never reaches another. deleteOnExit removes the file only when the JVM exits.
     */
    private val team = File.createTempFile("team", ".json").apply { deleteOnExit(); writeText(File("stubs/team.json").readText()) }
    /**
     * Stubs records every request it serves in requests, which tests search by text.
     */
    private val stubs = Stubs(team)

    @Before fun startStubs() { stubs.start() }
    @After fun stopStubs() = stubs.stop()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * A GONE spinner counts as loaded whatever the outcome. The result is false if that has not
     * happened within ten seconds.
     */
    private fun loaded(activity: MainActivity) = waitUntil { activity.screen().loadingProgress.visibility == View.GONE }

    /**
     * The safe calls keep this false while the page is not laid out or has no player, so polling
     * simply continues.
     */
    private fun playing(activity: MainActivity, position: Int) = waitUntil { activity.page(position)?.player()?.isPlaying == true }

    /** Turns the device to landscape and returns the clock's time of the configuration change. */
    private fun rotate(controller: ActivityController<MainActivity>): Long {
        // The qualifiers must change before configurationChange(), so that the new configuration
        // is landscape.
        RuntimeEnvironment.setQualifiers("+land")
        // The time is read before the change, so callers can measure how long afterwards something
        // happened.
        return SystemClock.uptimeMillis().also { controller.configurationChange() }
    }

    /**
     * The result is true only when both the status and the navigation bars are requested hidden,
     * meaning the AND with their combined mask is zero.
     */
    private fun barsHidden(activity: MainActivity) =
        activity.window.insetsController!!.requestedVisibleTypes and (WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()) == 0

    private fun assertNothingToShow(activity: MainActivity) {
        assertTrue(loaded(activity))
        assertEquals(View.VISIBLE, activity.screen().noStreamsText.visibility)
        assertEquals(View.GONE, activity.screen().viewPager.visibility)
    }

    @Test
    fun startsFullScreenWithTheSpinnerAndLoadsTheTeam() {
        // Only create() has run at this point, so the spinner, the keep-screen-on flag and the
        // theme are checked before start and resume.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val activity = controller.get()
        assertEquals(View.VISIBLE, activity.screen().loadingProgress.visibility)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(R.style.Theme_TwitchTeamViewer, shadowOf(activity).callGetThemeResId())
        controller.start().resume().visible()
        assertTrue(barsHidden(activity))
        // The bars are shown by hand, and regaining window focus must hide them again.
        activity.window.insetsController!!.show(WindowInsets.Type.systemBars())
        assertFalse(barsHidden(activity))
        activity.onWindowFocusChanged(true)
        assertTrue(barsHidden(activity))
        // The team request is made on its own after startup, so the test polls the recorded
        // requests for it.
        assertTrue(waitUntil { "team API: GET /teams" in stubs.requests })
    }

    @Test
    fun pagesLiveMembersOfAllGroupsByViewerCount() {
        val activity = launch().get()
        assertTrue(loaded(activity))
        // ViewModelProvider returns the same instance for the same owner, so this is the list the
        // activity itself displays.
        val streamers = ViewModelProvider(activity)[MainViewModel::class.java].streamers.value!!
        // carol (affiliate, 200) first; alice (partner) keeps her place before dave (other) at 50.
        assertEquals(listOf("carol", "alice", "dave"), streamers.map { it.name })
        assertEquals(3, activity.screen().viewPager.adapter!!.itemCount)
        assertEquals(View.VISIBLE, activity.screen().viewPager.visibility)
        assertEquals(View.GONE, activity.screen().noStreamsText.visibility)
    }

    @Test
    fun showsNoStreamsWhenNobodyIsLive() {
        // Every true isLive is replaced by false. The textual match depends on the exact spacing
        // used in stubs/team.json.
        team.writeText(team.readText().replace("\"isLive\": true", "\"isLive\": false"))
        assertNothingToShow(launch().get())
    }

    @Test
    fun showsNoStreamsWhenTheTeamRequestFails() {
        // Contexts match by path prefix, and /missing/teams matches no context of the stub, so
        // HttpServer answers 404. The failed load must still end on the no-streams text.
        System.setProperty("team.api.url", "${stubs.url}/missing/")
        assertNothingToShow(launch().get())
    }

    @Test
    fun pageShowsTheMemberOrTheGameWhenTheTitleIsEmpty() {
        val activity = launch().get()
        // The test also waits for the profile image to be set, so the text checks run on a fully
        // bound page.
        assertTrue(loaded(activity) && waitUntil { activity.page(0)?.profileImage?.drawable != null })
        val page = activity.page(0)!!
        // Position 0 holds carol, the member with the most viewers.
        assertEquals(listOf("carol", "200 viewers", "Late night builds", "Building"),
            listOf(page.streamerName, page.viewerCount, page.streamTitle, page.gameName).map { it.text.toString() })
        // Going to position 2 without smooth scrolling jumps there directly. That member is
        // expected to have an empty title, shown as "Playing" followed by the game.
        activity.screen().viewPager.setCurrentItem(2, false)
        assertTrue(waitUntil { activity.page(2) != null })
        assertEquals("Playing Puzzles", activity.page(2)!!.streamTitle.text.toString())
    }

    @Test
    fun currentPagePlaysTheStreamOfItsToken() {
        val activity = launch().get()
        assertTrue(playing(activity, 0))
        assertEquals(1f, activity.page(0)!!.player().volume)
        assertTrue("GQL API: token for carol" in stubs.requests)
        assertTrue(stubs.requests.any {
            // The query must carry the URL-encoded token value {"channel":"carol"} and a sig
            // parameter, both of which the HLS stub verifies before it accepts.
            it.startsWith("HLS: carol token accepted") && "token=%7B%22channel%22%3A%22carol%22%7D&sig=" in it
        })
    }

    @Test
    fun failedTokenRequestShowsAToast() {
        // A base URL the stub does not serve makes the token request fail. The activity must
        // report this in a Toast starting "Error loading stream".
        System.setProperty("gql.api.url", "${stubs.url}/missing/")
        launch()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Error loading stream") == true })
    }

    @Test
    fun swipingPausesAndMutesThePreviousPage() {
        val activity = launch().get()
        assertTrue(playing(activity, 0))
        val previous = activity.page(0)!!.player()
        // Assigning currentItem scrolls smoothly, unlike the setCurrentItem(..., false) calls in
        // other tests.
        activity.screen().viewPager.currentItem = 1
        assertTrue(playing(activity, 1))
        assertEquals(1f, activity.page(1)!!.player().volume)
        // The previous page's player must stop playing when ready and also drop to volume 0.
        assertFalse(previous.playWhenReady)
        assertEquals(0f, previous.volume)
    }

    @Test
    fun pauseResumeRotationAndDestroyDriveThePlayers() {
        val controller = launch()
        val activity = controller.get()
        assertTrue(playing(activity, 0))
        val player = activity.page(0)!!.player()
        controller.pause()
        assertFalse(player.playWhenReady)
        controller.resume()
        assertTrue(player.playWhenReady)
        val rotated = rotate(controller)
        // configurationChange() keeps the same instance only when the activity handles the change
        // itself, and this asserts that it does.
        assertSame(activity, controller.get())
        // Right after rotation playback is paused. It must resume only after at least 500 ms of
        // Robolectric's looper clock, which waitUntil advances.
        assertFalse(player.playWhenReady)
        assertTrue(waitUntil { player.playWhenReady })
        assertTrue(SystemClock.uptimeMillis() - rotated >= 500)
        // Destroy must release the same player that survived rotation.
        controller.pause().stop().destroy()
        assertTrue(player.isReleased)
    }

    @Test
    fun recycledPageReleasesItsPlayer() {
        // Every false isLive becomes true, giving at least five pages. Moving to position 4 then
        // lets the pager recycle page 0's view holder.
        team.writeText(team.readText().replace("\"isLive\": false", "\"isLive\": true"))
        val activity = launch().get()
        assertTrue(playing(activity, 0))
        val first = activity.page(0)!!.player()
        for (position in 1..4) {
            activity.screen().viewPager.setCurrentItem(position, false)
            assertTrue(waitUntil { activity.page(position) != null })
        }
        assertTrue(waitUntil { first.isReleased })
    }

    @Test
    fun recycledPageAndDestroyCancelTheirTokenRequests() {
        team.writeText(team.readText().replace("\"isLive\": false", "\"isLive\": true"))
        // A GQL API that takes each token request and never answers it.
        val gql = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        System.setProperty("gql.api.url", "http://${gql.inetAddress.hostAddress}:${gql.localPort}/")
        val calls = LinkedBlockingQueue<Socket>()
        // Each accepted socket is one unanswered token request. When gql is closed, accept throws
        // and runCatching ends the loop quietly.
        thread(isDaemon = true) { runCatching { while (true) calls.add(gql.accept()) } }
        // readBytes returns only at end of stream, that is, when the app closes the connection. If
        // the app does not close it within 3 s, the read times out and the result is false.
        fun closedByTheApp(call: Socket) = runCatching { call.soTimeout = 3000; call.getInputStream().readBytes() }.isSuccess
        val controller = launch()
        assertTrue(waitUntil { calls.isNotEmpty() })
        // take() removes the first connection, which is page 0's token request, and leaves any
        // later ones for the final check.
        val first = calls.take()
        for (position in 1..4) {
            controller.get().screen().viewPager.setCurrentItem(position, false)
            assertTrue(waitUntil { controller.get().page(position) != null })
        }
        assertTrue(closedByTheApp(first))
        controller.pause().stop().destroy()
        // Every other connection still open at destroy must be closed by the app. isNotEmpty makes
        // sure at least one was checked.
        assertTrue(calls.isNotEmpty() && calls.all(::closedByTheApp))
        gql.close()
    }

    @Test
    fun recreatedActivityReturnsToTheSavedPage() {
        val first = launch()
        assertTrue(loaded(first.get()))
        first.get().screen().viewPager.setCurrentItem(2, false)
        assertTrue(waitUntil { first.get().page(2) != null })
        // The bundle is filled as Android would fill it before killing the activity, and the new
        // activity is set up from it.
        val saved = Bundle().also { first.saveInstanceState(it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup(saved).get()
        assertTrue(waitUntil { activity.page(2) != null })
        assertEquals(2, activity.screen().viewPager.currentItem)
    }

    @Test
    fun toggleOrientationTurnsLandscapeThenPortrait() {
        val controller = launch()
        // From the starting orientation the first toggle requests landscape. After rotate() makes
        // the configuration landscape, the next toggle requests portrait.
        controller.get().toggleOrientation()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().requestedOrientation)
        rotate(controller)
        controller.get().toggleOrientation()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, controller.get().requestedOrientation)
    }
}
