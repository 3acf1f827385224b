package com.soldetia.broadcastradio

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.session.MediaSessionService
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Does Android's part for the start and the tests: creates RadioService and hands its binder to
 * bindService (Robolectric does not create a bound service itself), starts MainActivity and drives
 * the main looper.
 */
class AppHost {
    val app = RuntimeEnvironment.getApplication()
    val service = Robolectric.buildService(RadioService::class.java).create()
    lateinit var activity: ActivityController<MainActivity>

    init {
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, RadioService::class.java),
            service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
    }

    fun open(): AppHost {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        pump { textOf("stations ·")?.contains("Searching") == false }
        return this
    }

    fun close() {
        activity.pause().stop().destroy()
        service.destroy()
        pump(200) { false }
    }

    /** Runs the main looper, 10 ms of its clock at a time, until [done] or [ms] of real time. */
    fun pump(ms: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
            if (done()) return true
            Thread.sleep(5)
        }
        return false
    }

    val root: View get() = activity.get().window.decorView

    /** The views that show [text] or describe themselves with it, in the screen or a dialog. */
    fun views(text: String, within: View = root): List<View> = ArrayList<View>().also {
        within.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
    }

    fun click(text: String, within: View = root) {
        views(text, within).first().performClick()
        pump(50) { false }
    }

    fun textOf(part: String): String? = (views(part).firstOrNull() as? TextView)?.text?.toString()

    /** Each listed station's row, bound as the list binds it. */
    fun rows(): List<ViewGroup> {
        val list = findList(root)!!
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return List(adapter.itemCount) { i ->
            adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, i) }.itemView as ViewGroup
        }
    }

    fun titles(): List<String> = rows().map { ((it.getChildAt(2) as ViewGroup).getChildAt(0) as TextView).text.toString() }

    private fun findList(view: View): RecyclerView? = view as? RecyclerView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findList(group.getChildAt(it)) } }
}
