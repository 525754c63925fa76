package guard;

import java.util.Objects;

/**
 * Holds the session id of the diagnostics export that owns the save picker. locked stays true
 * until the picker's document is handed to the writer.
 */
public final class ExportGuard {
    public String pendingId;
    public boolean locked;

    // Frees the guard only for the id that holds it.
    public void release(String id) {
        if (Objects.equals(pendingId, id)) {
            pendingId = null;
            locked = false;
        }
    }
}
