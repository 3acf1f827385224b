/*
 * Runs the app under Robolectric for every test. The constructor creates RadioService and
 * registers its binder, so MainActivity's bindService reaches that one service. open() builds the
 * activity and pumps the main looper until a controller exists and the status stops reading
 * Searching. Readers such as status, list and controller pull private fields out of MainActivity
 * or RadioService by reflection, so they follow those field names. Taps act on top, which is the
 * showing dialog or else the activity window, and each tap ends with a short pump so that posted
 * work runs before the next check.
 */
package com.soldetia.broadcastradio

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.Spinner
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import stubs.RadioBrowserStub

/**
 * Does Android's part for the start and the tests: creates RadioService and hands its binder to
 * bindService (Robolectric does not create a bound service itself), starts MainActivity, drives
 * the main looper, and finds and taps what the screen, a dialog or a popup menu shows.
 */
class AppHost {
    val app = RuntimeEnvironment.getApplication()
    /**
     * Created once per host and before any activity, so the binder below and every player read
     * refer to this one instance.
     */
    val service = Robolectric.buildService(RadioService::class.java).create()
    /**
     * Set only by open(), which is why close() checks isInitialized.
     */
    lateinit var activity: ActivityController<MainActivity>

    init {
        // Must run before any bindService: Robolectric then answers a bind to RadioService's
        // component with the binder that onBind returns for the session interface intent.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, RadioService::class.java),
            service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
    }

    /** Starts MainActivity and waits for the controller and the first directory answer. */
    fun open(): AppHost {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Waits until MainActivity holds a MediaController and its first search has finished;
        // pump's result is dropped, so a timeout is not reported here.
        pump { controller != null && !searching }
        return this
    }

    fun close() {
        // The activity is torn down before the service it binds to; the check lets a host that
        // never opened still close.
        if (::activity.isInitialized) activity.pause().stop().destroy()
        service.destroy()
        // done is never true, so this only lets teardown work run for about 100 ms of real time.
        pump(100) { false }
    }

    /** Runs the main looper [step] ms of its clock at a time until [done] or [ms] of real time. */
    fun pump(ms: Long = 10_000, step: Long = 10, done: () -> Boolean): Boolean {
        // The limit is wall-clock time because player and network work run on other threads; each
        // pass also moves the looper clock by step, for example 10 ms slices for up to ten real
        // seconds with the defaults.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            // On success, 20 more ms of looper time let follow-up posts such as list updates land
            // before the caller asserts.
            if (done()) return true.also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
            // Gives real time to the background threads between passes.
            Thread.sleep(5)
        }
        return false
    }

    /**
     * Reads a private field by name from MainActivity unless another object is passed; a renamed
     * field throws NoSuchFieldException.
     */
    private inline fun <reified T> field(name: String, of: Any = activity.get()): T =
        of.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(of) as T

    val controller get() = field<MediaController?>("controller")
    /**
     * Read from the service, so it also works on a host that has no activity open, as the
     * saved-volume check needs.
     */
    val player get() = field<ExoPlayer>("player", service.get())
    val status get() = field<TextView>("status").text.toString()
    /**
     * A substring check: any status that mentions Searching counts as a search still running.
     */
    val searching get() = status.contains("Searching")
    val filters get() = field<TextView>("filters").text.toString()
    /**
     * Gives an empty string while the view is hidden, so callers test with isNotEmpty.
     */
    val empty get() = field<TextView>("empty").let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }
    val nowName get() = field<TextView>("nowName").text.toString()
    val nowDetail get() = field<TextView>("nowDetail").text.toString()
    val list get() = field<RecyclerView>("list")
    val loadMore get() = field<View>("loadMore")

    /**
     * Only the latest popup counts, and only while it is showing.
     */
    val popup: PopupMenu? get() = ShadowPopupMenu.getLatestPopupMenu()?.takeIf { shadowOf(it).isShowing }
    val dialog get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Where a tap lands: the open dialog, else the screen. */
    val top: View get() = dialog?.window?.decorView ?: activity.get().window.decorView

    /** The views that show [text] or describe themselves with it. */
    fun views(text: String, within: View = top): List<View> = ArrayList<View>().also {
        // findViewsWithText matches by substring ignoring case and only walks visible views.
        within.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
    }

    /** The views of [type] under [within], in screen order. */
    fun <T : View> all(type: Class<T>, within: View = top): List<T> = listOfNotNull(type.takeIf { it.isInstance(within) }?.cast(within)) +
        ((within as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(type, g.getChildAt(it)) } } ?: emptyList())

    /** Taps the open popup menu's item titled [text], else the first view that shows it. */
    fun click(text: String, within: View = top) {
        // Read once, because popup is evaluated again on each access and the menu is dismissed
        // below.
        val menu = popup
        // Titles match by substring, so a label still finds an item whose title starts with a
        // check mark.
        val item = menu?.menu?.let { m -> (0 until m.size()).map(m::getItem).firstOrNull { it.title.toString().contains(text) } }
        // Whenever a showing popup has a match, it wins over views on screen.
        if (item != null) menu.dismiss().also { menu.menu.performIdentifierAction(item.itemId, 0) }
        else views(text, within).let { found ->
            found.firstOrNull { (it as? TextView)?.text?.toString() == text || it.contentDescription == text } ?: found.firstOrNull()
        }?.performClick() ?: error("Nothing shows \"$text\"")
        pump(50) { false }
    }

    /** Each listed station's row, bound as the list binds it. */
    fun rows(): List<ViewGroup> {
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Binds a fresh holder for every position instead of reading the RecyclerView's children,
        // so rows beyond the screen are included; it uses view type 0 throughout.
        return List(adapter.itemCount) { i ->
            adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, i) }.itemView as ViewGroup
        }
    }

    /** The rows that the list shows now. */
    val shown get() = (0 until list.childCount).map { list.getChildAt(it) as ViewGroup }

    /** The row of [name]: its view in the list where it shows, else one bound for it. */
    fun row(name: String) = shown.firstOrNull { it.contentDescription == "Play $name" } ?: rows().first { it.contentDescription == "Play $name" }

    /** Taps the row of [name]. */
    fun play(name: String) {
        row(name).performClick()
        pump(50) { false }
    }

    /** A row's title (0) or detail (1) line. */
    fun line(row: ViewGroup, n: Int) = ((row.getChildAt(2) as ViewGroup).getChildAt(n) as TextView).text.toString()

    /**
     * Child 3 of a row, whose text the tests compare with ★.
     */
    fun star(row: ViewGroup) = row.getChildAt(3) as TextView

    /** Waits for the directory's answer. */
    fun settle() = pump { !searching }

    /**
     * Built from every bound row's content description with the Play prefix stripped, so the names
     * follow the full list order.
     */
    fun titles(): List<String> = rows().map { it.contentDescription.removePrefix("Play ").toString() }
}

/** Picks [value] in the spinner. */
fun Spinner.choose(value: String) = setSelection((0 until count).first { getItemAtPosition(it) == value })

/** A test of the app against the directory stand-in, on a screen tall enough to list a dozen rows. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
abstract class AppTestBase {
    // The property is set before AppHost exists, so the app's directory code reads this server's
    // URL.
    val stub = RadioBrowserStub().also { System.setProperty(RadioBrowserStub.SETTING, it.url) }
    // A var, so a test can close this host and start a new one to check what survives a restart.
    var host = AppHost()
    // A new RadioStore on each read, so values come from the saved preferences at that moment.
    val store get() = RadioStore(host.app)

    @After
    fun close() {
        // The host closes first, so the app stops using the server before the server closes.
        host.close()
        stub.close()
    }
}
