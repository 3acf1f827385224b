/*
 * Runs the app once as a scripted walk-through that prints what it sees rather than asserting. It
 * opens an AppHost against a RadioBrowserStub and then works through each comma-separated step
 * from the taps property. A step either taps a label through AppHost.click or fills a field
 * through enter, then waits for searching and connecting to end. show prints the same views the
 * tests read and draws the top view into a PNG, which needs the native graphics mode set on the
 * class.
 */
package com.soldetia.broadcastradio

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.RadioBrowserStub

/**
 * The start: `mvn -q test -Dtest=Launch [-Dtaps="Load more stations,Worldwide,…"]`. Runs the app
 * with the directory stand-in, prints what the screen shows, then takes each step that -Dtaps
 * names and prints it again: a label to tap (a button, a row's "Play <name>", a dialog button or a
 * menu item), or label=value to type into a field or pick in a spinner.
 * Each screen is saved as target/screen-N.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() = RadioBrowserStub().use { stub ->
        System.setProperty(RadioBrowserStub.SETTING, stub.url)
        val host = AppHost().open()
        show(host, 0, "start")
        // A missing property gives no steps, and blank entries from stray commas are skipped.
        System.getProperty("taps").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
            .forEachIndexed { i, tap ->
                if ('=' in tap) enter(host, tap.substringBefore('='), tap.substringAfter('=')) else host.click(tap)
                // 700 ms of looper time let delayed work, such as a typed search, fire before the
                // real-time wait.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
                // Waits up to five real seconds; on a timeout the screen is printed anyway.
                host.pump(5_000) { !host.searching && !host.nowDetail.startsWith("Connecting") }
                show(host, i + 1, tap)
            }
        host.close()
    }

    /** Types [value] into the field whose hint or label shows [label], or picks it in that spinner. */
    private fun enter(host: AppHost, label: String, value: String) {
        val views = host.all(View::class.java)
        // A field whose hint holds the label comes first; otherwise this takes the first field or
        // spinner after the first plain TextView showing the label, in depth-first order.
        val input = views.firstOrNull { it is EditText && it.hint?.contains(label, true) == true }
            ?: views.drop(views.indexOfFirst { it is TextView && it !is EditText && it.text.contains(label, true) })
                .first { it is EditText || it is Spinner }
        if (input is Spinner) input.choose(value)
        else (input as EditText).setText(value)
    }

    private fun show(host: AppHost, n: Int, after: String) {
        // Only laid-out rows are printed; the rest are counted below.
        val rows = host.shown
        println("\n=== screen $n (after: $after) ===")
        println(host.status)
        if (host.empty.isNotEmpty()) println(host.empty)
        rows.forEach { row ->
            println("  ${host.star(row).text} ${host.line(row, 0)} — ${host.line(row, 1)}")
        }
        val count = host.list.adapter!!.itemCount
        if (count > rows.size) println("  … ${count - rows.size} more in the list")
        println("Player: ${host.nowName} · ${host.nowDetail}")
        host.popup?.menu?.let { m -> println("Menu: " + (0 until m.size()).joinToString(" | ") { "${m.getItem(it).title}" }) }
        if (host.dialog != null) println("Dialog: " + host.all(TextView::class.java).flatMap { view ->
            listOfNotNull(view.text.toString(), view.error?.let { "⚠ $it" }).filter { it.isNotBlank() }
        }.joinToString(" | "))
        // The dialog's window while one shows, else the activity's, so a dialog screenshot shows
        // the dialog alone.
        val screen = host.top
        // Sized from the laid-out view, whose size the qualifiers on the class set.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // Written relative to the working directory, into a target folder that must already exist.
        File("target/screen-$n.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
