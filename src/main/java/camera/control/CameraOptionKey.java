package camera.control;

/** The key of one camera or capture option; keys compare by identity. */
public final class CameraOptionKey {
    public final String name;

    public CameraOptionKey(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
