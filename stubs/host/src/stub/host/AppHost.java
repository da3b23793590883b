package stub.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import info.pelrenor.hdwallpaper.R;
import info.pelrenor.hdwallpaper.activities.MainViewActivity;
import info.pelrenor.hdwallpaper.model.support.CategoryViewHandler;
import info.pelrenor.hdwallpaper.models.v2.Picture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stub.backend.BackendServer;

/**
 * Host stand-in: does the part of the Android system that starts the app. It starts the backend
 * stand-in, launches the launcher activity under Robolectric as the system would, lets it load,
 * and prints what the main screen shows. Run: mvn -q test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        if (System.getProperty("hdwallpaper.backend") == null) {
            String base = BackendServer.start(Integer.getInteger("backend.port", 0)).baseUrl();
            System.setProperty("hdwallpaper.backend", base);
            System.setProperty("firebase.database.url", base + "db/");
        }
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() drives the activity through create, start, resume and visible in one call, where
        // the system would step through that lifecycle on its own.
        MainViewActivity activity = (MainViewActivity) Robolectric
                .buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        ListView list = null;
        // Robolectric's main looper runs posted work only when idled, unlike a device's, which
        // runs by itself. So each 20 ms step sleeps to let background reads finish, then idles the
        // looper, for at most 15 seconds or until the shown page's list has rows.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            list = pager.getChildAt(0) == null ? null : findOpenList(pager);
            if (list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0) {
                break;
            }
        }
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        StringBuilder out = new StringBuilder("Main screen tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            out.append(i == pager.getCurrentItem() ? " [" : " ").append(tabs.getTabAt(i).getText())
                    .append(i == pager.getCurrentItem() ? "]" : "");
        }
        out.append("\nOpen tab: ").append(pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        for (int row = 0; list != null && row < Math.min(5, list.getAdapter().getCount()); row++) {
            CategoryViewHandler handler = (CategoryViewHandler) list.getAdapter().getItem(row);
            out.append("\n  row ").append(row + 1).append(": ").append(describe(handler.firstImage()));
            if (handler.secondImage() != null) {
                out.append(" | ").append(describe(handler.secondImage()));
            }
        }
        System.out.println(out);
    }

    private static ListView findOpenList(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListView list = pager.getChildAt(i).findViewById(R.id.listView);
            if (list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0
                    && list.getAdapter().getItem(0) instanceof CategoryViewHandler
                    && ((CategoryViewHandler) list.getAdapter().getItem(0)).firstImage() instanceof Picture
                    && pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return list;
            }
        }
        return null;
    }

    private static String describe(Object item) {
        Picture picture = (Picture) item;
        return picture.getImagePath() + " by " + picture.getPhotographerName();
    }
}
