/*
 * Spawns python3 stubs/backend/server.py on backend.port (default 8765), waits a second, then
 * builds the launcher activity named by getLaunchIntentForPackage and idles the main looper. It
 * then walks the decor view to print visible texts and draws it into target/start-screen.png. The
 * finally block destroys the backend process even if launching or drawing throws.
 */
package com.belvetec.ang

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start in its host: Robolectric plays Android. Starts the backend stand-in, launches the
 * manifest's launcher activity in a fresh app, prints the texts it shows and saves a screenshot.
 * Run with `mvn -q -Pstart test`; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        // Set with -Dbackend.port; the same value is passed to the server and used in the printed
        // URL.
        val port = System.getProperty("backend.port", "8765")
        val backend = ProcessBuilder("python3", "stubs/backend/server.py", "--port", port)
            .inheritIO()
            .start()
        try {
            // A fixed one-second wait before launching; nothing checks that the server is
            // listening yet.
            Thread.sleep(1000)
            val app = RuntimeEnvironment.getApplication()
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
                ?: error("no launcher activity in the manifest")
            val activityClass = Class.forName(intent.component!!.className)
            val controller = Robolectric.buildActivity(activityClass.asSubclass(android.app.Activity::class.java), intent)
                .setup()
            shadowOf(Looper.getMainLooper()).idle()
            val activity = controller.get()
            println("Started ${activityClass.simpleName}; backend stand-in at http://127.0.0.1:$port")
            val root = activity.window.decorView
            printTexts(root)
            // coerceAtLeast(1) keeps createBitmap from throwing on a 0 width or height, for
            // example when the decor view was never laid out.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val out = File("target/start-screen.png")
            out.parentFile?.mkdirs()
            // PNG is lossless, so the quality argument of 100 does not change the output.
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${out.absolutePath}")
        } finally {
            backend.destroy()
        }
    }

    private fun printTexts(view: View) {
        // A view that is not VISIBLE skips its whole subtree, so texts inside gone or invisible
        // containers are not printed.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            // A blank text falls back to the hint, so empty input fields print their hint;
            // newlines are replaced so each view prints on one line.
            val text = view.text?.toString().orEmpty().ifBlank { view.hint?.toString().orEmpty() }
            if (text.isNotBlank()) println("  ${text.replace('\n', ' ')}")
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
        }
    }
}
