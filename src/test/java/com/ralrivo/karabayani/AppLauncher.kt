package com.ralrivo.karabayani

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ralrivo.karabayani.testing.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app the way Android does (KarabayaniApplication, then the launcher activity), with the
 * server URL setting pointed at the stand-in server, follows the screens it opens on its own, then
 * prints what the first screen shows and saves it as target/first-screen.png.
 * Run by the README's start command only (surefire leaves it out of the test run).
 */
@RunWith(org.robolectric.RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        StubServer.start(app)
        println("Stand-in server: ${StubServer.baseUrl}")
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: Intent(app, MainActivity::class.java)
        var activity: AppCompatActivity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        repeat(5) {
            val next = shadowOf(activity).nextStartedActivity ?: return@repeat
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<AppCompatActivity>
            activity = Robolectric.buildActivity(type, next).setup().get()
        }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        println("First screen: ${activity.javaClass.simpleName}")
        texts(root).forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/first-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull((view.text?.toString() ?: "").ifBlank { view.hint?.toString() }?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
