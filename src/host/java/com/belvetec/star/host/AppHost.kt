/*
 * Starts the API server on a port the system picks, points the star.api.host property at it, then
 * runs the Launch class through JUnit so that Robolectric hosts the app. Launch builds the
 * launcher activity and lets the main looper run so replies can land. It then prints and draws
 * that screen, and builds whichever activity the screen started, for up to five screens. The
 * server is stopped only after the whole run, and the exit code reports whether it passed.
 */
package com.belvetec.star.host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import apiserver.ApiServer
import com.belvetec.star.ui.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * The app's start here: the API stand-in on a free port, the API host setting pointed at it, and
 * the launcher activity under Robolectric, followed into each activity it starts. Each screen is
 * printed (title, texts, buttons) and written as a PNG under target/screens.
 */
object AppHost {
    @JvmStatic
    fun main(args: Array<String>) {
        val server = ApiServer.load().start(0)
        System.setProperty("star.api.host", "http://127.0.0.1:${server.port}")
        val result = JUnitCore.runClasses(Launch::class.java)
        result.failures.forEach { println(it.trace) }
        server.stop()
        // Exit code 0 only when every test passed and 1 otherwise, so a calling script can tell
        // the two apart.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    /**
     * At xhdpi a dp is two pixels, so screens render at 720 by 1280 pixels; native graphics mode
     * makes draw() produce real pixels for the PNGs.
     */
    @RunWith(RobolectricTestRunner::class)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    class Launch {
        @Test
        fun start() {
            // setup() takes the activity through create, start and resume until it is visible, so
            // its views exist before they are printed and drawn.
            var activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            for (screen in 1..5) {
                settle()
                show(activity, screen)
                // The loop ends as soon as a screen starts no other activity; with fresh
                // preferences MainActivity starts LoginActivity, which becomes screen 2.
                val next = shadowOf(activity).nextStartedActivity ?: break
                // The started intent is handed to the new activity so it keeps its extras, such as
                // the URL a banner page gives WebViewActivity.
                activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
            }
        }

        /**
         * Always waits the full 2.5 seconds, idling the main looper every 50 ms so that work
         * posted through runOnUiThread has run before the screen is shown.
         */
        private fun settle() {
            val end = System.currentTimeMillis() + 2500
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
        }

        private fun show(activity: Activity, screen: Int) {
            println("== ${activity.javaClass.simpleName}: ${activity.title}")
            print(activity.window.decorView, "  ")
            val decor = activity.window.decorView
            // createBitmap rejects a zero width or height, so a view that was never laid out still
            // gets a 1 by 1 bitmap instead of an exception.
            val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            // Named by step and class, e.g. screen 1 of MainActivity becomes 1-MainActivity.png;
            // mkdirs creates target/screens on first use.
            val file = File("target/screens/$screen-${activity.javaClass.simpleName}.png")
            file.parentFile.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("   (${file.path})")
        }

        private fun print(view: View, indent: String) {
            // A hidden view is skipped together with all of its children.
            if (view.visibility != View.VISIBLE) return
            // Button is tested before TextView because a Button is also a TextView and would
            // otherwise print as plain text; views of other kinds print nothing.
            when (view) {
                is Button -> println("$indent[${view.text}]")
                is TextView -> if (view.text.isNotEmpty() || !view.hint.isNullOrEmpty()) {
                    // An empty field shows its hint in parentheses, e.g. an empty field with the
                    // hint Email prints (Email).
                    println("$indent${view.text.ifEmpty { "(${view.hint})" }}")
                }
                is ViewGroup -> for (i in 0 until view.childCount) print(view.getChildAt(i), indent)
            }
        }
    }
}
