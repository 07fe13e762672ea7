/* Stand-in for the video player library's error listener (shrunk name d.e.a.c_2). */
package d.e.a;

public interface c_2 {
    void onError(int code, String msg);
}
