// Stand-in for firebase-encoders' field-descriptor registry: describe builds a descriptor of one
// field binding, register keeps it, unsupported builds the error of an encoder that cannot encode.
package plugin.dispatch;

import app.nfc.FieldBinding;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Schema {
    public static final List<Object> registered = Collections.synchronizedList(new ArrayList<>());

    private Schema() {
    }

    public static Object describe(Class type, FieldBinding binding) {
        return type.getSimpleName() + "#" + binding.tag + ":" + binding.encoding;
    }

    public static void register(Object descriptor) {
        registered.add(descriptor);
    }

    public static RuntimeException unsupported(Object value) {
        return new UnsupportedOperationException("No encoder for " + (value == null ? "null" : value.getClass().getName()));
    }
}
