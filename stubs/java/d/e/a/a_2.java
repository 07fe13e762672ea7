/* Stand-in for the video player library's completion listener (shrunk name d.e.a.a_2). */
package d.e.a;

public interface a_2 {
    void onComplete();
}
