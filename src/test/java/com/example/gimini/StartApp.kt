package com.example.gimini

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.material.textfield.TextInputLayout

import java.io.File
import java.time.Duration

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not a test; Surefire's default includes leave it out):
 *   mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.login=syndic]
 * Starts the app in Robolectric against the backend AppTestListener started: StartActivity from the
 * manifest, its 3 s, then the screen it opens, whose texts it prints and whose picture it writes to
 * start.png (default: the build directory's start-screen.png). With start.login, it starts with the
 * preferences that login leaves.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        AppTest.providers()
        val login = System.getProperty("start.login", "")
        if (login.isNotEmpty()) AppTest.leaveLogin(login)

        val application = RuntimeEnvironment.getApplication()
        val launch = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
        val start = Robolectric.buildActivity(StartActivity::class.java, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val opened = shadowOf(start).nextStartedActivity

        @Suppress("UNCHECKED_CAST")
        val screenClass = Class.forName(opened.component!!.className) as Class<out Activity>
        val screen = Robolectric.buildActivity(screenClass, opened).setup().get()
        // lets the screen's first answers from the backend arrive
        val settle = System.currentTimeMillis() + 1500
        AppTest.waitUntil { System.currentTimeMillis() > settle }

        println("Screen: ${screenClass.name}")
        val root = screen.window.decorView
        texts(root).forEach { println("  $it") }

        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        val file = File(System.getProperty("start.png", "target/start-screen.png")).absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: $file")

        generateSequence { shadowOf(screen).nextStartedActivity }.forEach { println("Then opens: ${it.component?.className}") }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
        view is TextInputLayout -> listOfNotNull(view.hint?.toString()) + (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
