/*
 * Checks CombinedContext against Kotlin's CoroutineContext rules: key lookup, fold order,
 * minusKey, toString, and equality built from two elements.
 */
package context;

import static org.junit.Assert.*;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import org.junit.Test;

public class LibContextTest {
    /**
     * Each anonymous key is a separate instance, so A, B and C never match one another.
     */
    private static final CoroutineContext.Key<?> A = new CoroutineContext.Key<CoroutineContext.Element>() { };
    private static final CoroutineContext.Key<?> B = new CoroutineContext.Key<CoroutineContext.Element>() { };
    private static final CoroutineContext.Key<?> C = new CoroutineContext.Key<CoroutineContext.Element>() { };

    private static CoroutineContext.Element element(CoroutineContext.Key<?> key, String name) {
        return new AbstractCoroutineContextElement(key) {
            @Override
            public String toString() {
                return name;
            }
        };
    }

    @Test
    public void combinedContextFindsFoldsAndRemovesKeys() {
        CoroutineContext.Element a = element(A, "A");
        CoroutineContext.Element b = element(B, "B");
        // With b given first and a second, fold and toString visit a before b, giving "AB" and
        // "[A, B]".
        CombinedContext ab = new CombinedContext(b, a);
        assertSame(a, ab.get((CoroutineContext.Key) A));
        assertSame(b, ab.get((CoroutineContext.Key) B));
        assertNull(ab.get((CoroutineContext.Key) C));
        assertEquals("AB", ab.fold("", (acc, e) -> acc + e));
        // Removing one of the two keys returns the remaining element itself, and removing an
        // absent key returns the same context.
        assertSame(a, ab.minusKey(B));
        assertSame(b, ab.minusKey(A));
        assertSame(ab, ab.minusKey(C));
        assertEquals("[A, B]", ab.toString());
        assertEquals(new CombinedContext(b, a), ab);
        assertEquals(new CombinedContext(b, a).hashCode(), ab.hashCode());
        // AbstractCoroutineContextElement does not override equals, so a new element under key A
        // differs from a, and the contexts differ.
        assertNotEquals(ab, new CombinedContext(b, element(A, "A2")));
    }
}
