// The app's host here, in place of a device: starts the stand-ins of Stubs.kt with the team file
// that -Dteam names (stubs/team.json by default), runs MainActivity, the launcher activity, under
// Robolectric, lets it load, prints each page in order (or the no-streams text), which page's player
// plays and what each stand-in was asked, and saves a screenshot to target/screen.png.
// Run it with: mvn -q test -Dtest=StartApp [-Dteam=FILE]
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.RecyclerView
import com.example.twitchteamviewer.databinding.ActivityMainBinding
import com.example.twitchteamviewer.databinding.ItemStreamBinding
import com.example.twitchteamviewer.ui.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Runs the main looper, with its clock, until [done] holds or ten seconds have passed. */
fun waitUntil(done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return true
        Thread.sleep(10)
    }
    return false
}

fun MainActivity.screen(): ActivityMainBinding = ActivityMainBinding.bind(findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))

/** The bound page at [position], or null where the pager has none laid out. */
fun MainActivity.page(position: Int): ItemStreamBinding? =
    ((screen().viewPager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(position))
        ?.let { ItemStreamBinding.bind(it.itemView) }

fun ItemStreamBinding.player(): ExoPlayer = playerView.player as ExoPlayer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val stubs = Stubs(File(System.getProperty("team", "stubs/team.json"))).start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = activity.screen()
        waitUntil { screen.loadingProgress.visibility == View.GONE }
        if (screen.noStreamsText.visibility == View.VISIBLE) println("screen: ${screen.noStreamsText.text}")
        val count = screen.viewPager.adapter?.itemCount ?: 0
        for (position in 0 until count) {
            screen.viewPager.currentItem = position
            waitUntil { activity.page(position) != null }
            val page = activity.page(position)!!
            println("page $position: ${page.streamerName.text} | ${page.viewerCount.text} | ${page.streamTitle.text} | ${page.gameName.text}")
        }
        if (count > 0) {
            screen.viewPager.currentItem = 0
            waitUntil { activity.page(0)?.player()?.isPlaying == true }
            for (position in 0 until count) activity.page(position)?.player()?.let {
                println("player $position: playing=${it.isPlaying} playWhenReady=${it.playWhenReady} volume=${it.volume} state=${it.playbackState}")
            }
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screen.png")
        stubs.requests.forEach { println("asked: $it") }
        stubs.stop()
    }
}
