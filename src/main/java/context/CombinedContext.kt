/*
 * Holds a coroutine context as a left-leaning chain of pairs, each pairing one element with the
 * rest of the context on its left. Lookups and containment checks walk the chain from the right,
 * while fold recurses into the left first, so elements come out leftmost first.
 */
package context

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key
import kotlin.coroutines.EmptyCoroutineContext

class CombinedContext(
    // The element in this context pair.
    val element: Element,
    // The left part of this context pair.
    val left: CoroutineContext
) : CoroutineContext, Serializable {

    override operator fun <E : Element> get(key: Key<E>): E? {
        var cur = this
        while (true) {
            // Looping instead of recursing keeps stack use flat on long chains, and the rightmost
            // match wins.
            cur.element[key]?.let { return it }
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                return next[key]
            }
        }
    }

    /** Returns `true` if this context contains contexts by all the keys from the [context]. */
    private infix fun contains(context: CombinedContext): Boolean {
        var cur = context
        while (true) {
            if (!contains(cur.element)) return false
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                return contains(next as Element)
            }
        }
    }

    override fun <R> fold(initial: R, operation: (R, Element) -> R): R =
        operation(left.fold(initial, operation), element)

    override fun minusKey(key: Key<*>): CoroutineContext {
        element[key]?.let { return left }
        // When left comes back as the same object, this pair is reused, so a key that is absent
        // allocates nothing.
        val newLeft = left.minusKey(key)
        return when {
            newLeft === left -> this
            newLeft === EmptyCoroutineContext -> element
            else -> CombinedContext(element, newLeft)
        }
    }

    private fun size(): Int {
        var cur = this
        // The count starts at 2 for this element plus a tail that is not a pair, so pair(a,
        // pair(b, c)) has size 3.
        var size = 2
        while (true) {
            cur = cur.left as? CombinedContext ?: return size
            size++
        }
    }

    private fun contains(element: Element): Boolean = get(element.key) == element

    override fun equals(other: Any?): Boolean =
        this === other || other is CombinedContext && other.size() == size() && other.contains(this)

    override fun hashCode(): Int = left.hashCode() + element.hashCode()

    /**
     * A chain with elements a then b prints as "[a, b]".
     */
    override fun toString(): String =
        "[" + fold("") { acc, element ->
            if (acc.isEmpty()) element.toString() else "$acc, $element"
        } + "]"
}
