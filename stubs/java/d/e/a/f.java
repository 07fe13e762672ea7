/* Stand-in for the video player library's loading listener (shrunk name d.e.a.f). */
package d.e.a;

public interface f {
    void onLoad(boolean load);
}
