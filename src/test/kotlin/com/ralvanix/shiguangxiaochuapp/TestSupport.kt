package com.ralvanix.shiguangxiaochuapp

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralvanix.shiguangxiaochuapp.cookbook.data.api.HttpClient
import com.ralvanix.shiguangxiaochuapp.cookbook.di.RepositoryProvider
import com.ralvanix.shiguangxiaochuapp.standin.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.atomic.AtomicInteger

/** One backend stand-in for the whole test JVM; the app's base URL setting points at it. */
object TestBackend {
    val server: BackendStandIn by lazy { BackendStandIn().start() }
    private val phones = AtomicInteger()

    fun use() {
        HttpClient.baseUrl = server.baseUrl
    }

    /** A phone number no other test has used, so each test has its own user on the stand-in. */
    fun newPhone(): String = "1380000" + "%04d".format(phones.incrementAndGet())
}

/** Idles the main looper until [condition] holds (Retrofit and Dispatchers.IO finish on other threads). */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        shadowOf(Looper.getMainLooper()).idle()
        check(System.currentTimeMillis() < deadline) { "condition not met in time" }
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Signs a new user in through the app's repositories, as LoginActivity does. Returns the phone. */
fun logIn(): String {
    TestBackend.use()
    RepositoryProvider.init(RuntimeEnvironment.getApplication())
    val phone = TestBackend.newPhone()
    runBlocking {
        RepositoryProvider.getAuthRepository().sendCode(phone).getOrThrow()
        val response = RepositoryProvider.getAuthRepository()
            .login(phone, TestBackend.server.issuedCodes.getValue(phone)).getOrThrow()
        RepositoryProvider.getUserRepository()
            .saveLogin(response.accessToken, response.user.id, response.user.phone, response.user.nickname ?: "")
    }
    return phone
}

/** Starts the app as its launcher does and waits for the home screen's recipes. */
fun startApp(): MainActivity {
    TestBackend.use()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    waitFor { (activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvRecipes).adapter?.itemCount ?: 0) > 0 }
    return activity
}

fun MainActivity.content() = getContentFragment()!!

/** The fragment now on top of the content's back stack (or the shown tab). */
fun MainActivity.topFragment() = content().childFragmentManager.fragments.last { it.isVisible }

fun View.click(id: Int) {
    findViewById<View>(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun ViewGroup.texts(): List<String> = (0 until childCount).map { getChildAt(it) }.flatMap { child ->
    when (child) {
        is TextView -> listOf(child.text.toString())
        is ViewGroup -> child.texts()
        else -> emptyList()
    }
}

/** The text of the latest toast, whether a plain one or the app's layout_toast. */
fun latestToast(): String? {
    val toast = ShadowToast.getLatestToast() ?: return null
    return toast.view?.findViewById<TextView>(R.id.toastMessage)?.text?.toString()
        ?: ShadowToast.getTextOfLatestToast()
}

/** Lays the list out and taps the item at [position]. */
fun androidx.recyclerview.widget.RecyclerView.clickItem(position: Int) {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 4000)
    findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

@Suppress("UNCHECKED_CAST")
fun androidx.recyclerview.widget.RecyclerView.recipeNames() =
    (adapter as androidx.recyclerview.widget.ListAdapter<com.ralvanix.shiguangxiaochuapp.cookbook.data.model.Recipe, *>)
        .currentList.map { it.name }
