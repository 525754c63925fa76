package camera.control;

import java.util.function.Supplier;

/** A requested output stream; option supplies its stream use case as a Long. */
public final class StreamConfig {
    public final Supplier option;

    public StreamConfig(Supplier option) {
        this.option = option;
    }
}
