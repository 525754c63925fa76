// Stand-in for CameraX's ImageInfo: a() tag bundle, b() flash state, c() timestamp.
package v;

import B.U0_2;

public interface ImageInfo {
    U0_2 a();

    int b();

    long c();
}
