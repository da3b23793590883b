package info.pelrenor.hdwallpaper.imageviewer;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves chosen child views of each page at their own speed while the pager scrolls: a view is
 * shifted by the page's scroll offset divided by its effect (the enter effect while the page comes
 * in, the exit effect while it leaves).
 */
public class ParallaxPageTransformer implements ViewPager.PageTransformer {

    /**
     * Entries are applied in the order added. If two name the same view id, the later one's
     * translation wins.
     */
    private List<ParallaxTransformInformation> mViewsToParallax = new ArrayList<>();

    /**
     * Returns this so several views can be added in one chained expression.
     */
    public ParallaxPageTransformer addViewToParallax(ParallaxTransformInformation viewInfo) {
        mViewsToParallax.add(viewInfo);
        return this;
    }

    @Override
    public void transformPage(View page, float position) {
        // pages off screen are left alone
        if (position <= -1 || position >= 1) {
            return;
        }
        int pageWidth = page.getWidth();
        for (ParallaxTransformInformation info : mViewsToParallax) {
            View view = page.findViewById(info.resource);
            // position 0 counts as entering, so a settled page always ends without offset
            float effect = position >= 0 ? info.parallaxEnterEffect : info.parallaxExitEffect;
            if (view != null && effect != ParallaxTransformInformation.PARALLAX_EFFECT_DEFAULT) {
                // Example: enter effect 2, position 0.5, page width 1080 gives -0.5 * 1080 / 2 =
                // -270 px.
                view.setTranslationX(-position * pageWidth / effect);
            }
        }
    }

    /**
     * The id of a child view of the page and its speeds. PARALLAX_EFFECT_DEFAULT as an effect
     * means the view does not move in that direction.
     */
    public static class ParallaxTransformInformation {
        /**
         * Compared with == in transformPage, so only this exact value turns the movement off. Any
         * other value is used as the divisor.
         */
        public static final float PARALLAX_EFFECT_DEFAULT = -101.1986f;

        int resource;
        float parallaxEnterEffect;
        float parallaxExitEffect;

        public ParallaxTransformInformation(int viewId, float parallaxEnterEffect, float parallaxExitEffect) {
            this.resource = viewId;
            this.parallaxEnterEffect = parallaxEnterEffect;
            this.parallaxExitEffect = parallaxExitEffect;
        }
    }
}
