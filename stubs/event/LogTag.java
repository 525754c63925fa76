// Stand-in for the datatransport Encoding (a named payload encoding such as "json" or "proto"); value equality.
package event;

public final class LogTag {
    public final String name;

    public LogTag(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof LogTag && name.equals(((LogTag) obj).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "LogTag{" + name + "}";
    }
}
