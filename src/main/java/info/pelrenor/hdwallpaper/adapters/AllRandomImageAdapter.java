/*
 * Feeds a list of two-thumbnail rows of random pictures and puts native ads between them. getView
 * inflates a row, loads one or two thumbnails through Picasso, and wires taps to open the
 * full-screen pager. On every nativeAdCount-th row it either starts a native ad request or reuses
 * the ad cached in adMap for that row position. The shared nativeAd field hands the ad, from the
 * request callback or from the cache, to showAd, which fills the ad views. Drawing the last row
 * asks the subclass for more rows through load, and the new rows arrive through setData.
 */
package info.pelrenor.hdwallpaper.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.analytics.HitBuilders;
import com.squareup.picasso.Picasso;

import info.pelrenor.hdwallpaper.R;
import info.pelrenor.hdwallpaper.constants.Constants;
import info.pelrenor.hdwallpaper.controller.AppController;
import info.pelrenor.hdwallpaper.fragments.FragmentRandom;
import info.pelrenor.hdwallpaper.imageviewer.FullImageViewWithPager;
import info.pelrenor.hdwallpaper.model.support.CategoryViewHandler;
import info.pelrenor.hdwallpaper.models.v2.Picture;
import info.pelrenor.hdwallpaper.ui.SquareImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract because fetching more rows is left to the subclass, through load, which getView calls
 * when the last row is drawn.
 */
public abstract class AllRandomImageAdapter extends BaseAdapter {

    /**
     * The ad that showAd renders next. It is set just before each showAd call, from a fresh load
     * or from adMap, and every new request replaces it, so it holds whatever was assigned last
     * across all rows.
     */
    private NativeAd nativeAd;
    private Context context;
    private ArrayList<CategoryViewHandler> data = new ArrayList<CategoryViewHandler>();
    /**
     * Fixed endpoint handed to the full-screen viewer on each tap. Rows here are not loaded from
     * it.
     */
    private String url = Constants.MAIN_PATH + "random/get_random";
    /**
     * Position of the last row for which an ad was requested or reused. A row whose position
     * equals this value shows the ad cached for it instead of starting a new request. It starts at
     * 0, and since ad rows need position > 0, the first ad row always requests.
     */
    private int lastshow ;
    /**
     * Loaded ads keyed by row position. Entries are added only in onAdLoaded and are never
     * removed, so a row scrolled back into view reuses its ad instead of requesting a new one.
     */
    private SparseArray<NativeAd> adMap;

    protected AllRandomImageAdapter(Context context) {
        this.context = context;
        lastshow = 0;
        adMap = new SparseArray<>();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        // A fresh view is inflated every time; the ad state is bound to each row view
        final View finalV = LayoutInflater.from(context).inflate(R.layout.item_image_double, null);

        // The holder is built on each call and never stored with setTag. It only groups this row's
        // view lookups.
        DoubleViewHolder holder = new DoubleViewHolder();
        holder.ivImageOne = finalV.findViewById(R.id.ivImageOne);
        holder.ivImageTwo = finalV.findViewById(R.id.ivImageTwo);
        holder.tvCategoryNameOne = finalV.findViewById(R.id.tvCategoryNameOne);
        holder.tvCategoryNameTwo = finalV.findViewById(R.id.tvCategoryNameTwo);
        holder.tvCategoryNoItemOne = finalV.findViewById(R.id.tvCategoryNoItemOne);
        holder.tvCategoryNoItemTwo = finalV.findViewById(R.id.tvCategoryNoItemTwo);
        holder.llLine = finalV.findViewById(R.id.llLine);
        holder.rlImageTwo = finalV.findViewById(R.id.rlImageTwo);
        holder.rlImageOne = finalV.findViewById(R.id.rlImageOne);

        // Each row holds one picture (SINGLE) or two (DOUBLE). Both are cast to Picture, so the
        // list must hold Picture items.
        CategoryViewHandler handler = data.get(position);
        // A single picture fills the row, so it uses the thumb_small folder scaled to 512x512. A
        // pair uses the thumb_360 folder at 360x360 per cell.
        if (handler.getCatType() == CategoryViewHandler.TYPE.SINGLE) {
            Picasso.with(context).load(Constants.IMAGE_MAIN_PATH + "application/upload/picture/thumb_small/" + ((Picture) handler.firstImage()).getImagePath()).resize(512, 512).into(holder.ivImageOne);
        } else {
            Picasso.with(context).load(Constants.IMAGE_MAIN_PATH + "application/upload/picture/thumb_360/" + ((Picture) handler.firstImage()).getImagePath()).resize(360, 360).into(holder.ivImageOne);
        }

        holder.tvCategoryNoItemOne.setText(((Picture) handler.firstImage()).getTotalDownloads());

        // If binding the second picture throws, its cell becomes INVISIBLE and keeps its space.
        // Single rows instead remove the divider and the second cell with GONE.
        if (handler.getCatType() == CategoryViewHandler.TYPE.DOUBLE) {
            try {
                holder.tvCategoryNoItemTwo.setText(((Picture) handler.secondImage()).getTotalDownloads());
                Picasso.with(context).load(Constants.IMAGE_MAIN_PATH + "application/upload/picture/thumb_360/" + ((Picture) handler.secondImage()).getImagePath()).resize(360, 360).into(holder.ivImageTwo);
            }catch (Exception e){
                e.printStackTrace();
                holder.rlImageTwo.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.llLine.setVisibility(View.GONE);
            holder.rlImageTwo.setVisibility(View.GONE);
        }

        // The whole random list is placed in AppController before the activity starts. The intent
        // carries only the row position and ISFIRST, which is true here and false in the second
        // cell's listener, so the two pictures of one row can be told apart.
        holder.rlImageOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppController.getInstance().setImagesHandler(FragmentRandom.getInstance().getRandomItems());
                Intent i = new Intent(context, FullImageViewWithPager.class);
                i.putExtra(FullImageViewWithPager.POSITION, position);
                i.putExtra(FullImageViewWithPager.ISFIRST, true);
                i.putExtra(FullImageViewWithPager.URL,url);
                i.putExtra(FullImageViewWithPager.ITEM_TYPE,"random");
                context.startActivity(i);
            }
        });

        holder.rlImageTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppController.getInstance().setImagesHandler(FragmentRandom.getInstance().getRandomItems());
                Intent i = new Intent(context, FullImageViewWithPager.class);
                i.putExtra(FullImageViewWithPager.POSITION, position);
                i.putExtra(FullImageViewWithPager.ISFIRST, false);
                i.putExtra(FullImageViewWithPager.URL,url);
                i.putExtra(FullImageViewWithPager.ITEM_TYPE,"random");
                context.startActivity(i);
            }
        });


            // Every path that shows no ad hides flAdMain. This covers rows that are not ad rows,
            // removed ads and native ads turned off, so a freshly inflated row never leaves the ad
            // container visible without an ad.
            if(!AppController.isRemovedAd) {
                if (AppController.getInstance().isNativeAd) {
                    // Ad rows are every nativeAdCount-th position after 0. With nativeAdCount 5,
                    // rows 5, 10 and 15 carry ads and row 0 never does. The position>0 test runs
                    // first, but a nativeAdCount of 0 would still throw ArithmeticException from
                    // the modulo on any later row.
                    if(position>0&&position%AppController.getInstance().nativeAdCount==0) {
                        // A cached ad for this row sends it to the reuse branch by setting
                        // lastshow to position. Trace with nativeAdCount 5: row 5 is uncached and
                        // lastshow is 0, so it requests and lastshow becomes 5. Row 10 then
                        // requests and lastshow becomes 10. Scrolling back to row 5 finds it in
                        // adMap, sets lastshow to 5 and reuses the ad.
                        if (adMap.size() > 0 && adMap.indexOfKey(position) >= 0) {
                            lastshow = position;
                        }

                        // Reached with a new request only when this row has no cached ad and is
                        // not the row last handled. Every other ad row calls showAd with the ad
                        // cached for it, none while its load is pending or failed.
                        if (lastshow != position) {
                            nativeAd = new NativeAd(context, "YOUR_FB_NATIVE_PLACEMENT_ID");
                            nativeAd.setAdListener(new NativeAdListener() {
                                @Override
                                public void onMediaDownloaded(Ad ad) {

                                }

                                @Override
                                public void onError(Ad ad, AdError adError) {
                                    // Only the row view captured when the request was made is
                                    // hidden. Nothing is cached and no retry follows.
                                    finalV.findViewById(R.id.flAdMain).setVisibility(View.GONE);
                                }

                                @Override
                                public void onAdLoaded(Ad ad) {
                                    // The ad that loaded is cached and shown, even if another
                                    // row has started a request since.
                                    nativeAd = (NativeAd) ad;
                                    adMap.put(position, nativeAd);
                                    showAd(finalV);
                                }

                                @Override
                                public void onAdClicked(Ad ad) {
                                    AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                                            .setCategory("Ads")
                                            .setAction("FBAds")
                                            .setLabel("Native Recent Click")
                                            .build());
                                }

                                @Override
                                public void onLoggingImpression(Ad ad) { }
                            });
                            nativeAd.loadAd();
                            // Marking the row right after loadAd keeps a redraw of this row during
                            // the load from issuing a second request.
                            lastshow = position;
                        } else {
                            nativeAd = adMap.get(position);
                            showAd(finalV);
                        }
                    }else{
                        finalV.findViewById(R.id.flAdMain).setVisibility(View.GONE);
                    }
                }else{
                    finalV.findViewById(R.id.flAdMain).setVisibility(View.GONE);
                }
            }else{
                finalV.findViewById(R.id.flAdMain).setVisibility(View.GONE);
            }


        // Drawing the last row asks the subclass for more. With 20 rows, position 19 calls load,
        // and it calls load again on every redraw of that row.
        if (position >= getCount() - 1) {
            load();
        }

        return finalV;
    }

    /**
     * Fills one row's ad views from the nativeAd field, so callers assign nativeAd first. A null
     * field, as after an empty adMap lookup, hides the container instead.
     */
    private void showAd(View finalV) {
        // Add the Ad view into the ad container.
        NativeAdLayout nativeAdLayout = finalV.findViewById(R.id.flAdMain);
        LinearLayout adChoicesContainer = finalV.findViewById(R.id.adChoiceContainer);
        AdIconView nativeAdIcon = finalV.findViewById(R.id.nativeAdIcon);
        TextView nativeAdTitle = finalV.findViewById(R.id.nativeAdTitle);
        MediaView nativeAdMedia = finalV.findViewById(R.id.nativeAdMedia);
        TextView nativeAdSocialContext = finalV.findViewById(R.id.nativeAdSocialContext);
        TextView nativeAdBody = finalV.findViewById(R.id.nativeAdBody);
        Button nativeAdCallToAction = (Button) finalV.findViewById(R.id.nativeAdCallToAction);

        // The bold face remains only on the null path, where the container is hidden. A present ad
        // switches the button to the regular face.
        nativeAdCallToAction.setTypeface(AppController.bariolBold);

        // Setting the Text.
        if(nativeAd != null) {
            nativeAdCallToAction.setTypeface(AppController.bariolRegular);
            nativeAdTitle.setText(nativeAd.getAdvertiserName());
            nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
            nativeAdBody.setText(nativeAd.getAdBodyText());
            nativeAdCallToAction.setText(nativeAd.getAdCallToAction());

            // Create the AdOptionsView
            AdOptionsView adOptionsView = new AdOptionsView(context, nativeAd, nativeAdLayout);
            adOptionsView.setIconColor(Color.WHITE);
            // Clearing the container first keeps repeated showAd calls on the same view from
            // stacking options icons.
            adChoicesContainer.removeAllViews();
            adChoicesContainer.addView(adOptionsView, 0);
            nativeAdLayout.setVisibility(View.VISIBLE);

            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(nativeAdBody);
            clickableViews.add(nativeAdIcon);
            clickableViews.add(nativeAdSocialContext);
            clickableViews.add(nativeAdCallToAction);
            clickableViews.add(nativeAdTitle);
            nativeAd.registerViewForInteraction(nativeAdLayout, nativeAdMedia, nativeAdIcon, clickableViews);
            // Sent on every call that has an ad, including reuse from adMap, so scrolling back to
            // an ad row logs the event again.
            AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Ads")
                    .setAction("FBAds")
                    .setLabel("Native")
                    .build());
        }else{
            nativeAdLayout.setVisibility(View.GONE);
        }
    }

    public abstract void load();

    /**
     * Replaces the list reference and redraws. adMap and lastshow are kept, so cached ads stay
     * tied to row positions from the previous data.
     */
    public void setData(ArrayList<CategoryViewHandler> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    private class DoubleViewHolder {
        SquareImageView ivImageOne, ivImageTwo;
        TextView tvCategoryNameOne, tvCategoryNameTwo, tvCategoryNoItemOne, tvCategoryNoItemTwo;
        LinearLayout llLine;
        RelativeLayout rlImageTwo,rlImageOne;
    }
}
