// Stand-in for CameraX's ImageProxy: its size and f() its image info.
package v;

public interface a0_2 {
    int getWidth();

    int getHeight();

    ImageInfo f();
}
