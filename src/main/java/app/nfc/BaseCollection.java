package app.nfc;

import java.util.AbstractCollection;

/**
 * Root of the read-only collections in this package; {@link AbstractSetView} builds on it.
 */
public abstract class BaseCollection extends AbstractCollection {
}
