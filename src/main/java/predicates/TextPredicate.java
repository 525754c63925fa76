package predicates;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

/**
 * True for a blank line; used with filterNot so that only the lines holding a JSON object are
 * kept from an events.jsonl text.
 */
public final class TextPredicate implements Function1<String, Boolean> {
    public final int kind;

    public TextPredicate(int kind) {
        this.kind = kind;
    }

    @Override
    public final Boolean invoke(String line) {
        return StringsKt.isBlank(line);
    }
}
