/* Stand-in for the video player library's prepared listener (shrunk name d.e.a.g). */
package d.e.a;

public interface g {
    void onPrepared();
}
