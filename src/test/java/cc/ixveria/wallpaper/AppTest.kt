package cc.ixveria.wallpaper

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** Shared by the tests: one stand-in server for the run, and waiting on the app's coroutines. */
abstract class AppTest {
    val server: StandInServer get() = shared

    /** The server and its setting come before the app's first request. */
    @Before fun startServer() { server }

    /** Runs the main looper until [cond] holds; the app's IO work goes on in its own threads. */
    fun waitUntil(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // The fake clock moves too, so the app's delays (debounce, polling) come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (cond()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    val app: android.app.Application get() = RuntimeEnvironment.getApplication()

    /** A new account through the app's one-tap registration, signed in; returns (user, password). */
    fun signIn(): Pair<String, String> {
        server
        val cred = Api.quickReg().first!!
        assertNull(Api.login(app, cred.first, cred.second))
        return cred
    }

    /** Every text shown below [v]. */
    fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The first view below [v] whose text is [t]. */
    fun find(v: View, t: String): View? = when {
        v is TextView && v.text.toString() == t -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), t) }
        else -> null
    }

    /** The first view of type [T] below [v]. */
    inline fun <reified T : View> first(v: View): T? = all(v).firstOrNull { it is T } as T?

    /** [v] and every view below it. */
    fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    /** Taps the view that shows [t], or the nearest ancestor that takes taps. */
    fun click(root: View, t: String) {
        var v: View = find(root, t) ?: throw AssertionError("no \"$t\" on the screen: ${texts(root)}")
        while (!v.isClickable) v = v.parent as View
        v.performClick()
    }

    companion object {
        private val shared: StandInServer by lazy { StandInServer.startForApp() }
    }
}
