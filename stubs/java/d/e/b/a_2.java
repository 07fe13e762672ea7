/* Stand-in for the video player library's logger (shrunk name d.e.b.a_2): a(msg) logs one line. */
package d.e.b;

import android.util.Log;

public class a_2 {
    public static void a(String msg) {
        Log.d("WlPlayer", msg);
    }
}
