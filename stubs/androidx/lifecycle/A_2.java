// Stand-in for androidx.lifecycle's Observer (AAR only).
package androidx.lifecycle;

public interface A_2 {
    void onChanged(Object value);
}
