/* Stand-in for the video player library's play-time listener (shrunk name d.e.a.e_2). */
package d.e.a;

import com.normerel.wlplayer.WlTimeBean;

public interface e_2 {
    void onInfo(WlTimeBean timeBean);
}
