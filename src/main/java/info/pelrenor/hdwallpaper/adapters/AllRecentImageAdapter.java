/*
 * Feeds a list of two-thumbnail rows for one of four picture listings (recent, weekly, monthly,
 * all time), chosen by TYPE at construction, with native ads placed between them. getView binds a
 * row's one or two pictures and shows the download count that matches TYPE. On a tap it stores the
 * matching fragment's items in AppController before opening the full-screen pager. Every
 * nativeAdCount-th row requests a native ad or reuses the one cached in adMap for that position,
 * passing it to showAd through the nativeAd field. Drawing the last row calls the subclass's load,
 * and new rows and the viewer URL come back through setData.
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
import info.pelrenor.hdwallpaper.fragments.FragmentAllTime;
import info.pelrenor.hdwallpaper.fragments.FragmentMonthly;
import info.pelrenor.hdwallpaper.fragments.FragmentRecent;
import info.pelrenor.hdwallpaper.fragments.FragmentWeekly;
import info.pelrenor.hdwallpaper.imageviewer.FullImageViewWithPager;
import info.pelrenor.hdwallpaper.model.support.CategoryViewHandler;
import info.pelrenor.hdwallpaper.models.v2.Picture;
import info.pelrenor.hdwallpaper.ui.SquareImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Paging is left to subclasses through load. TYPE picks the download counts, the count badges and
 * the list handed to the viewer.
 */
public abstract class AllRecentImageAdapter extends BaseAdapter {

    /**
     * Shared slot read by showAd. Each request or cache hit overwrites it, so it holds the most
     * recent assignment across all rows.
     */
    private NativeAd nativeAd;
    private Context context;
    private ArrayList<CategoryViewHandler> data = new ArrayList<CategoryViewHandler>();
    /**
     * Fixed for the adapter's lifetime. It is read in getView and in both tap listeners.
     */
    private TYPE type;
    /**
     * Null until setData runs. It is sent to the viewer as the URL extra on every tap.
     */
    private String url;
    /**
     * Position of the last row whose ad was requested or reused. A match with the current row
     * means showAd uses the ad cached for it. It starts at 0, and ad rows are always > 0, so the
     * first ad row requests.
     */
    private int lastshow;
    /**
     * Placement id used for each new NativeAd request in this adapter.
     */
    private String adId = "YOUR_FB_NATIVE_PLACEMENT_ID";

    public AllRecentImageAdapter(Context context, TYPE type) {
        this.context = context;
        this.type = type;
        adId = "YOUR_FB_NATIVE_PLACEMENT_ID";
        lastshow=0;
        adMap = new SparseArray<>();
    }

    /**
     * RECENT hides the count badges. WEEKLY and MONTHLY show period counts, and RECENT and ALLTIME
     * both bind the total.
     */
    public enum TYPE {
        RECENT, WEEKLY, MONTHLY, ALLTIME;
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

    /**
     * Loaded ads keyed by row position. Entries are added only in onAdLoaded and are never
     * cleared, not even by setData.
     */
    private SparseArray<NativeAd> adMap;

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        // A fresh view is inflated every time; the ad state is bound to each row view
        final View finalV = LayoutInflater.from(context).inflate(R.layout.item_image_double, null);

        // Built on each call and never stored with setTag. It only groups this row's view lookups.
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
        holder.llCountBG1 = finalV.findViewById(R.id.llCountBG1);
        holder.llCountBG2 = finalV.findViewById(R.id.llCountBG2);
        // Each row holds one or two pictures, both cast to Picture, so the list must hold Picture
        // items.
        CategoryViewHandler handler = data.get(position);
        // Both branches use the thumb_small folder. Only the resize differs: 512x512 for a single
        // picture filling the row, and 360x360 per cell for a pair.
        if (handler.getCatType() == CategoryViewHandler.TYPE.SINGLE) {
            Picasso.with(context).load(Constants.IMAGE_MAIN_PATH + "application/upload/picture/thumb_small/" + ((Picture) handler.firstImage()).getImagePath()).resize(512, 512).into(holder.ivImageOne);
        } else {
            Picasso.with(context).load(Constants.IMAGE_MAIN_PATH + "application/upload/picture/thumb_small/" + ((Picture) handler.firstImage()).getImagePath()).resize(360, 360).into(holder.ivImageOne);
        }

        // The count follows TYPE. MONTHLY and WEEKLY show their period counts, while RECENT and
        // ALLTIME fall through to the total.
        if (type == TYPE.MONTHLY) {
            holder.tvCategoryNoItemOne.setText(((Picture) handler.firstImage()).getMonthlyDownloads());
        } else if (type == TYPE.WEEKLY) {
            holder.tvCategoryNoItemOne.setText(((Picture) handler.firstImage()).getWeeklyDownloads());
        } else {
            holder.tvCategoryNoItemOne.setText(((Picture) handler.firstImage()).getTotalDownloads());
        }

        if (handler.getCatType() == CategoryViewHandler.TYPE.DOUBLE) {
            // Any exception while binding the second picture makes its cell INVISIBLE, keeping its
            // space. Single rows remove the cell and the divider with GONE.
            try {
                if (type == TYPE.MONTHLY) {
                    holder.tvCategoryNoItemTwo.setText(((Picture) handler.secondImage()).getMonthlyDownloads());
                } else if (type == TYPE.WEEKLY) {
                    holder.tvCategoryNoItemTwo.setText(((Picture) handler.secondImage()).getWeeklyDownloads());
                } else {
                    holder.tvCategoryNoItemTwo.setText(((Picture) handler.secondImage()).getTotalDownloads());
                }
                Picasso.with(context).load(Constants.IMAGE_MAIN_PATH + "application/upload/picture/thumb_small/" + ((Picture) handler.secondImage()).getImagePath()).resize(360, 360).into(holder.ivImageTwo);
            }catch (Exception e){
                e.printStackTrace();
                holder.rlImageTwo.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.llLine.setVisibility(View.GONE);
            holder.rlImageTwo.setVisibility(View.GONE);
        }

        // Recent listings hide both badge backgrounds after the counts have been set, so no count
        // shows for them.
        if (type == TYPE.RECENT) {
            holder.llCountBG2.setVisibility(View.GONE);
            holder.llCountBG1.setVisibility(View.GONE);
        }

        // The viewer's list comes from the fragment matching TYPE and is placed in AppController
        // before the activity starts. The intent carries only the row position, ISFIRST, the
        // stored URL and the item type "recent", which is the same for all four TYPEs.
        holder.rlImageOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == TYPE.RECENT) {
                    AppController.getInstance().setImagesHandler(FragmentRecent.getInstance().getRecentItems());
                } else if (type == TYPE.MONTHLY) {
                    AppController.getInstance().setImagesHandler(FragmentMonthly.getInstance().getRecentItems());
                } else if (type == TYPE.WEEKLY) {
                    AppController.getInstance().setImagesHandler(FragmentWeekly.getInstance().getRecentItems());
                } else if (type == TYPE.ALLTIME) {
                    AppController.getInstance().setImagesHandler(FragmentAllTime.getInstance().getRecentItems());
                }

                Intent i = new Intent(context, FullImageViewWithPager.class);
                i.putExtra(FullImageViewWithPager.POSITION, position);
                i.putExtra(FullImageViewWithPager.ISFIRST, true);
                i.putExtra(FullImageViewWithPager.URL, url);
                i.putExtra(FullImageViewWithPager.ITEM_TYPE, "recent");
                context.startActivity(i);
            }
        });

        // Same as the first cell, except that ISFIRST is false, marking the row's second picture.
        holder.rlImageTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (type == TYPE.RECENT) {
                    AppController.getInstance().setImagesHandler(FragmentRecent.getInstance().getRecentItems());
                } else if (type == TYPE.MONTHLY) {
                    AppController.getInstance().setImagesHandler(FragmentMonthly.getInstance().getRecentItems());
                } else if (type == TYPE.WEEKLY) {
                    AppController.getInstance().setImagesHandler(FragmentWeekly.getInstance().getRecentItems());
                } else if (type == TYPE.ALLTIME) {
                    AppController.getInstance().setImagesHandler(FragmentAllTime.getInstance().getRecentItems());
                }

                Intent i = new Intent(context, FullImageViewWithPager.class);
                i.putExtra(FullImageViewWithPager.POSITION, position);
                i.putExtra(FullImageViewWithPager.ISFIRST, false);
                i.putExtra(FullImageViewWithPager.URL, url);
                i.putExtra(FullImageViewWithPager.ITEM_TYPE, "recent");
                context.startActivity(i);
            }
        });


        // Rows without an ad hide flAdMain, and so does every row when ads are removed or native
        // ads are off. This way no freshly inflated row leaves the ad container visible without an
        // ad.
        if(!AppController.isRemovedAd) {
            if (AppController.getInstance().isNativeAd) {
                // With nativeAdCount 4, rows 4, 8 and 12 are ad rows. Row 0 is excluded by
                // position>0, which also skips the modulo there. A count of 0 would throw
                // ArithmeticException on any row above 0.
                if(position>0&&position%AppController.getInstance().nativeAdCount==0) {
                    // A cache hit sets lastshow to this row, so the branch below reuses the ad.
                    // Trace: row 4 is drawn first with lastshow 0, so it requests and lastshow
                    // becomes 4. Row 8 requests and lastshow becomes 8. Back at row 4, the cache
                    // hit resets lastshow to 4 and the cached ad is shown.
                    if (adMap.size() > 0 && adMap.indexOfKey(position) >= 0) {
                        lastshow = position;
                    }

                    // A new request is made only for an uncached row that differs from the last
                    // row handled. Otherwise showAd uses the ad cached for this row, none while
                    // its load is pending or failed.
                    if (lastshow != position) {
                        nativeAd = new NativeAd(context, adId);
                        nativeAd.setAdListener(new NativeAdListener() {
                            @Override
                            public void onMediaDownloaded(Ad ad) {

                            }

                            @Override
                            public void onError(Ad ad, AdError adError) {
                                // Only the row view captured at request time is hidden, and
                                // nothing is cached. The row retries only after another ad row has
                                // requested and this row is drawn again.
                                finalV.findViewById(R.id.flAdMain).setVisibility(View.GONE);
                            }

                            @Override
                            public void onAdLoaded(Ad ad) {
                                // The ad that loaded is cached and shown, even if another row has
                                // started a request since.
                                nativeAd = (NativeAd) ad;
                                adMap.put(position,nativeAd);
                                showAd(finalV);
                            }

                            @Override
                            public void onAdClicked(Ad ad) {
                                // Each ad click is logged as an analytics event.
                                AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                                        .setCategory("Ads")
                                        .setAction("FBAds")
                                        .setLabel("Native Recent Click")
                                        .build());
                            }

                            @Override
                            public void onLoggingImpression(Ad ad) {
                            }
                        });
                        nativeAd.loadAd();
                        // Marking the row after loadAd means a redraw during the load takes the
                        // reuse branch instead of issuing a second request.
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

        // With 30 rows, drawing position 29 calls load, and it calls load again on every redraw of
        // that row.
        if (position >= getCount() - 1) {
            load();
        }

        return finalV;
    }

    /**
     * Reads the shared nativeAd field, which callers set beforehand. A null field, as after an
     * empty adMap lookup, hides the container.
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
        Button nativeAdCallToAction =  finalV.findViewById(R.id.nativeAdCallToAction);

        // The bold face remains only when no ad is present, and then the container is hidden
        // anyway.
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
            // Clearing first keeps repeated showAd calls on the same view from stacking options
            // icons.
            adChoicesContainer.removeAllViews();
            adChoicesContainer.addView(adOptionsView, 0);
            nativeAdLayout.setVisibility(View.VISIBLE);

            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(nativeAdBody);
            clickableViews.add(nativeAdIcon);
            clickableViews.add(nativeAdSocialContext);
            clickableViews.add(nativeAdCallToAction);
            clickableViews.add(nativeAdTitle);
            // Only the listed views, including the icon, are registered as clickable. The media
            // view is passed separately as the ad's media area.
            nativeAd.registerViewForInteraction(nativeAdLayout, nativeAdMedia, nativeAdIcon, clickableViews);
            // Sent on every call that has an ad, including reuse from adMap, so returning to an ad
            // row logs the event again.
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
     * Replaces the list reference and stores the viewer URL, then redraws. adMap and lastshow
     * persist, so cached ads stay tied to row positions.
     */
    public void setData(ArrayList<CategoryViewHandler> data, String url, int pageNo) {

        this.data = data;
        this.url = url;
        notifyDataSetChanged();
    }

    private class DoubleViewHolder {
        SquareImageView ivImageOne, ivImageTwo;
        TextView tvCategoryNameOne, tvCategoryNameTwo, tvCategoryNoItemOne, tvCategoryNoItemTwo;
        LinearLayout llLine, llCountBG1, llCountBG2;
        RelativeLayout rlImageTwo, rlImageOne;
    }
}
