// Stand-in for CameraX's ImageAnalysis.Analyzer.
package v;

public interface E_2 {
    void a(n0_2 image);
}
