/* Stand-in for the video player library's test-statistics listener (shrunk name d.e.a.j). */
package d.e.a;

import com.normerel.wlplayer.WlTestInfoBean;

public interface j {
    void onTestInfo(WlTestInfoBean bean);
}
