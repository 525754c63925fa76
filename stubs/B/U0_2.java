// Stand-in for CameraX's TagBundle (image tags), only passed through.
package B;

public class U0_2 {
}
