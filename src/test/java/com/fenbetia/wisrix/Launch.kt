package com.fenbetia.wisrix

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.IOException
import java.net.Socket
import kotlin.system.exitProcess

/**
 * The README's start: launches Wisrix under Robolectric as the launcher would and prints what
 * the screen shows. Kept outside the suite; the tests start the app through [start] too.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun show() = print(start().window.decorView, "")

    private fun print(v: View, pad: String) {
        if (v.visibility != View.VISIBLE) return
        val text = (v as? TextView)?.let { " \"${it.text.ifEmpty { it.hint ?: "" }}\"" } ?: ""
        println(pad + v.javaClass.simpleName + text)
        if (v is ViewGroup) for (i in 0 until v.childCount) print(v.getChildAt(i), "$pad  ")
    }

    companion object {
        /** The activity of the manifest's MAIN/LAUNCHER entry, created and set up by Robolectric. */
        fun start(): MainActivity {
            val app = RuntimeEnvironment.getApplication()
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            return Robolectric.buildActivity(cls, intent).setup().get() as MainActivity
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val r = JUnitCore.runClasses(Launch::class.java)
            r.failures.forEach { println(it.trace) }
            exitProcess(if (r.wasSuccessful()) 0 else 1)
        }
    }
}

/** Clicks the item of the newest list dialog that starts with [label]. */
fun choose(label: String) {
    val d = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
    val i = d.items.indexOfFirst { it.startsWith(label) }
    check(i >= 0) { "$label not in ${d.items.toList()}" }
    d.clickOnItem(i)
}

fun MainActivity.menu(label: String) {
    b.btnMenu.performClick()
    choose(label)
}

/** Clicks a button of the newest dialog and runs what the click queued. */
fun press(button: Int = AlertDialog.BUTTON_POSITIVE) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Runs the main looper until [done] holds, for work that ends on other threads. */
fun await(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Starts a server of the tests' own, stopped when the run ends, and waits until it listens on [port]. */
fun server(port: Int, vararg command: String) {
    val p = ProcessBuilder(*command).inheritIO().start()
    Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
    for (i in 0..300) {
        try { return Socket("127.0.0.1", port).close() } catch (_: IOException) { Thread.sleep(100) }
    }
    error("${command.toList()} does not listen on $port")
}
