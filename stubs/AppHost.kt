/*
 * Host stand-in: no Android device can be had here, so this plays the device. It starts the
 * backend stand-in, points the app's base URL setting at it, launches the launcher activity
 * (MainActivity) under Robolectric, prints what the home screen shows and saves a picture of
 * it to target/home-screen.png. Run it with the start command in README.md.
 */
package com.ralvanix.shiguangxiaochuapp.standin

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralvanix.shiguangxiaochuapp.MainActivity
import com.ralvanix.shiguangxiaochuapp.R
import com.ralvanix.shiguangxiaochuapp.cookbook.data.api.HttpClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The screen here is fixed by the Config qualifiers at 360 by 720 dp with xhdpi density, so the
 * printed layout and the saved picture always use that size, whereas a real Android device reports
 * its own screen size and density.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class AppHost {

    @Test
    fun start() {
        val backend = BackendStandIn().start()
        HttpClient.baseUrl = backend.baseUrl
        println("[host] backend stand-in at ${backend.baseUrl}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val recipes = activity.findViewById<RecyclerView>(R.id.rvRecipes)
        val deadline = System.currentTimeMillis() + 15_000
        while ((recipes.adapter?.itemCount ?: 0) == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()

        val scenes = activity.findViewById<ViewGroup>(R.id.sceneContainer)
        println("[host] home screen")
        println("  scene tags: " + (0 until scenes.childCount).joinToString(" | ") { (scenes.getChildAt(it) as TextView).text })
        val featured = activity.findViewById<View>(R.id.featuredCardContainer)
        println("  featured:   " + if (featured.visibility == View.VISIBLE) activity.findViewById<TextView>(R.id.tvFeaturedName).text else "(none)")
        println("  " + activity.findViewById<TextView>(R.id.tvSceneName).text + " - " + activity.findViewById<TextView>(R.id.tvRecipeCount).text)
        val adapter = recipes.adapter as androidx.recyclerview.widget.ListAdapter<*, *>
        println("  recipes:    " + adapter.currentList.joinToString(", ") {
            (it as com.ralvanix.shiguangxiaochuapp.cookbook.data.model.Recipe).name
        })

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/home-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[host] screen saved to ${file.absolutePath}")
        backend.stop()
    }
}
