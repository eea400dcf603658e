/*
 * A JUnit rule that finds and operates Compose nodes by visible text. It walks the unmerged
 * semantics tree after forcing a layout, then climbs from the node showing a label to the nearest
 * ancestor that has the wanted property or action. click and type idle the looper afterwards, so
 * the next query sees the recomposed screen.
 */
package com.jallalix.moreon

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Drives a Compose window through its semantics tree, as a user would. */
class Screen(private val root: () -> View) : ExternalResource() {
    // Compose's main dispatcher is static: work left queued when Robolectric clears the looper stalls the next test.
    override fun after() = idle()

    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    private fun nodes(): List<SemanticsNode> {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        // Robolectric draws nothing, so layout runs only when asked for.
        val view = root().find(ViewRootForTest::class.java)!!.also { it.measureAndLayoutForTest() }
        // Unmerged, so each Text is its own node and labels inside buttons and fields can be
        // matched.
        return all(view.semanticsOwner.unmergedRootSemanticsNode)
    }

    private fun SemanticsNode.words(): List<String> = listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Every text, field value and content description shown, in tree order. */
    fun texts(): List<String> = nodes().flatMap { it.words() }

    /** The value of the field whose label is [label]. */
    fun field(label: String): String = up(label, SemanticsProperties.EditableText).text

    fun click(label: String) { up(label, SemanticsActions.OnClick).action!!(); idle() }
    fun type(label: String, text: String) { up(label, SemanticsActions.SetText).action!!(AnnotatedString(text)); idle() }

    private fun <T> up(label: String, key: SemanticsPropertyKey<T>): T {
        // The first match in tree order wins; a label shown nowhere throws NoSuchElementException.
        var n: SemanticsNode? = nodes().first { label in it.words() }
        // Labels usually sit in child nodes, so the search climbs to the field or button that owns
        // the action; reaching the root without one ends in NullPointerException.
        while (n != null && n.config.getOrNull(key) == null) n = n.parent
        return n!!.config[key]
    }

    /**
     * Five 20 ms rounds advance the looper clock 100 ms in all, letting delayed work and posts it
     * makes run.
     */
    fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    /** Idles the main looper until [done] holds, while server calls run on other threads. */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Gives up after ten seconds, listing the shown texts in the failure; the sleep lets
        // server threads make progress between rounds.
        while (!done()) { check(System.currentTimeMillis() < end) { "timed out; shown: ${texts()}" }; idle(); Thread.sleep(20) }
    }
}

/** The first view of [type] in this view's tree. */
fun <T> View.find(type: Class<T>): T? = if (type.isInstance(this)) type.cast(this)
    else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(type) } }
