package info.pelrenor.hdwallpaper.constants;

import info.pelrenor.hdwallpaper.R;

public class Constants {

    /**
     * The backend, from the system property hdwallpaper.backend (a localhost default), always
     * ending in "/".
     */
    private static final String BASE_URL = baseUrl();

    public static final String MAIN_PATH = BASE_URL;
    public static final String IMAGE_MAIN_PATH = BASE_URL;

    public static final String SKU_REMOVE_ADS = "remove_ads";

    // The tab titles, in the order MainViewActivity adds the tabs.
    public static final int[] TABS = new int[]{R.string.categories, R.string.editorspick, R.string.recent,
            R.string.random, R.string.weekly_popular, R.string.monthly_popular, R.string.all_time_popular};

    private static String baseUrl() {
        // Read once when the class loads; setting the property later has no effect.
        String url = System.getProperty("hdwallpaper.backend", "http://127.0.0.1:8080/");
        return url.endsWith("/") ? url : url + "/";
    }
}
