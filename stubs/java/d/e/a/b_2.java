/* Stand-in for the video player library's frame-capture listener (shrunk name d.e.a.b_2). */
package d.e.a;

import android.graphics.Bitmap;

public interface b_2 {
    void onCutVideoImg(Bitmap bitmap);
}
