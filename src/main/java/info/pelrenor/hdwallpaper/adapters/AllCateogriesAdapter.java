/*
 * Shows categories two per row in a list, each cell with a name, a count and a thumbnail fetched
 * by Picasso from the server's category thumbnail folder. Each row comes from one
 * CategoryViewHandler, and a second cell appears only when the handler is DOUBLE. Tapping a cell
 * opens CategoryActivity for that category and sends an analytics event. Binding the last row
 * calls the abstract load(), so a subclass can fetch more rows and hand the whole list back
 * through setData.
 */
package info.pelrenor.hdwallpaper.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.squareup.picasso.Picasso;

import info.pelrenor.hdwallpaper.R;
import info.pelrenor.hdwallpaper.activities.CategoryActivity;
import info.pelrenor.hdwallpaper.constants.Constants;
import info.pelrenor.hdwallpaper.controller.AppController;
import info.pelrenor.hdwallpaper.model.support.CategoryViewHandler;
import info.pelrenor.hdwallpaper.models.v2.Category;
import info.pelrenor.hdwallpaper.ui.SquareImageView;

import java.util.ArrayList;

public abstract class AllCateogriesAdapter extends BaseAdapter {

    /**
     * Each entry is one list row holding one or two Category objects; setData swaps in the
     * caller's list itself, so later changes the caller makes to that list show up here after the
     * next notifyDataSetChanged.
     */
    ArrayList<CategoryViewHandler> data = new ArrayList<>();
    private Context context;

    public AllCateogriesAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call and the recycled view is ignored, so no visibility
        // or listener from an earlier bind carries over to this row.
        final View v = LayoutInflater.from(context).inflate(R.layout.item_category_double, null);
        DoubleViewHolder doubleViewHolder = new DoubleViewHolder();
        doubleViewHolder.ivImageOne = (SquareImageView) v.findViewById(R.id.ivImageOne);
        doubleViewHolder.ivImageTwo = (SquareImageView) v.findViewById(R.id.ivImageTwo);
        doubleViewHolder.tvCategoryNameOne = (TextView) v.findViewById(R.id.tvCategoryNameOne);
        doubleViewHolder.tvCategoryNameTwo = (TextView) v.findViewById(R.id.tvCategoryNameTwo);
        doubleViewHolder.tvCategoryNoItemOne = (TextView) v.findViewById(R.id.tvCategoryNoItemOne);
        doubleViewHolder.tvCategoryNoItemTwo = (TextView) v.findViewById(R.id.tvCategoryNoItemTwo);
        doubleViewHolder.llLine = (LinearLayout) v.findViewById(R.id.llLine);
        doubleViewHolder.rlImageTwo = (RelativeLayout) v.findViewById(R.id.rlImageTwo);
        doubleViewHolder.rlImageOne = (RelativeLayout) v.findViewById(R.id.rlImageOne);
        doubleViewHolder.llImageOneBG = (LinearLayout) v.findViewById(R.id.llImageOneBG);
        doubleViewHolder.llImageTwoBG = (LinearLayout) v.findViewById(R.id.llImageTwoBG);

        // The first slot is read for every row type, so each handler must hold a Category as its
        // first image or the casts below throw.
        final CategoryViewHandler handler = data.get(position);

        doubleViewHolder.tvCategoryNameOne.setText(((Category) handler.firstImage()).getCategory());
        Picasso.with(context).load(Constants.IMAGE_MAIN_PATH+"application/upload/category/thumb_small/"+((Category) handler.firstImage()).getPhoto()).into(doubleViewHolder.ivImageOne);
        doubleViewHolder.tvCategoryNoItemOne.setText(((Category) handler.firstImage()).getImageCount());

        // DOUBLE rows fill the second cell; any failure while reading the second item (for example
        // a missing item or a failed cast) hides that cell with INVISIBLE, which keeps its space
        // so the first cell keeps its width.
        if (handler.getCatType() == CategoryViewHandler.TYPE.DOUBLE) {
            try {

                doubleViewHolder.tvCategoryNoItemTwo.setText(((Category) handler.secondImage()).getImageCount());
                doubleViewHolder.tvCategoryNameTwo.setText(((Category) handler.secondImage()).getCategory());
                Picasso.with(context).load(Constants.IMAGE_MAIN_PATH+"application/upload/category/thumb_small/"+((Category) handler.secondImage()).getPhoto()).into(doubleViewHolder.ivImageTwo);
            } catch (Exception e) {
                e.printStackTrace();
                doubleViewHolder.rlImageTwo.setVisibility(View.INVISIBLE);
            }

        } else {
            // Rows of any other type remove both the divider and the second cell from the layout
            // with GONE.
            doubleViewHolder.llLine.setVisibility(View.GONE);
            doubleViewHolder.rlImageTwo.setVisibility(View.GONE);
        }

        // The listener reads the category from the captured handler when tapped, so the extras
        // match the item shown in this row when it was bound.
        doubleViewHolder.rlImageOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, CategoryActivity.class);
                i.putExtra("category_name", ((Category) handler.firstImage()).getCategory());
                i.putExtra("category_id", ((Category) handler.firstImage()).getId());
                i.putExtra("category_image_url", ((Category) handler.firstImage()).getPhoto());
                context.startActivity(i);

                // The event uses "Category" as its category and the category name as its action,
                // so taps are counted per category.
                AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory("Category").setAction(((Category) handler.firstImage()).getCategory()).build());
            }
        });

        doubleViewHolder.rlImageTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, CategoryActivity.class);
                i.putExtra("category_name", ((Category) handler.secondImage()).getCategory());
                i.putExtra("category_id", ((Category) handler.secondImage()).getId());
                i.putExtra("category_image_url", ((Category) handler.secondImage()).getPhoto());
                context.startActivity(i);

                AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory("Category").setAction(((Category) handler.secondImage()).getCategory()).build());
            }
        });

        // With 10 rows, binding position 9 meets 9 >= 10 - 1 and calls load(); any later bind at
        // or past the end calls it again, so load() may run more than once before new data
        // arrives.
        if (position >= (getCount() - 1)) {
            load();
        }

        return v;
    }

    /**
     * Replacing the list and then calling notifyDataSetChanged makes the list ask for its count
     * and rows again.
     */
    public void setData(ArrayList<CategoryViewHandler> data) {
        this.data = data;
        this.notifyDataSetChanged();
    }

    /**
     * Called from getView when the last row is bound; subclasses fetch the next rows here.
     */
    public abstract void load();


    /**
     * Holds the views of a single row only for the length of one getView call; it is never
     * attached to the row as a tag.
     */
    class DoubleViewHolder {
        SquareImageView ivImageOne, ivImageTwo;
        TextView tvCategoryNameOne, tvCategoryNoItemOne, tvCategoryNameTwo, tvCategoryNoItemTwo;
        LinearLayout llLine, llImageTwoBG, llImageOneBG;
        RelativeLayout rlImageOne, rlImageTwo;
    }

}
