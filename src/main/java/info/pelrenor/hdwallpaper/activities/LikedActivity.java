/*
 * Shows the pictures stored in the local likes table as a two-column list and opens the
 * full-screen viewer on a tap. onResume reads every stored JSON string from DBHelper, turns each
 * into a Picture and swaps the whole list in. LikedAdapter reads the pictures field directly, so
 * its row count and bindings follow the latest load. openViewer hands that same list to
 * AppController before starting the viewer, which gets only the tapped index through the intent.
 */
package info.pelrenor.hdwallpaper.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.picasso.Picasso;

import info.pelrenor.hdwallpaper.R;
import info.pelrenor.hdwallpaper.constants.Constants;
import info.pelrenor.hdwallpaper.controller.AppController;
import info.pelrenor.hdwallpaper.db.DBHelper;
import info.pelrenor.hdwallpaper.imageviewer.FullImageViewWithPager;
import info.pelrenor.hdwallpaper.models.v2.Picture;

import java.util.ArrayList;

/**
 * Pictures liked in the viewer, newest first, two per row. A tap opens the viewer in direct mode
 * over this flat list, so it does not page on.
 */
public class LikedActivity extends BaseActivity {

    /**
     * Replaced as a whole on each resume rather than edited in place; it starts empty, so the
     * adapter has zero rows until onResume first runs.
     */
    private ArrayList<Picture> pictures = new ArrayList<>();
    private LikedAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag);
        initBackToolbar((Toolbar) findViewById(R.id.toolbar));
        ((TextView) findViewById(R.id.tvTitle)).setText("Liked");
        // Nothing loads over the network here, so the shared layout's progress bar is hidden at
        // once.
        findViewById(R.id.llProgress).setVisibility(View.GONE);

        TextView tvEmpty = findViewById(R.id.tvEmpty);
        tvEmpty.setText("You haven't liked any pictures yet.");
        ListView listView = findViewById(R.id.listView);
        // The empty text shows whenever the adapter reports zero rows, that is, when nothing is
        // liked.
        listView.setEmptyView(tvEmpty);
        adapter = new LikedAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * Reloads from the database each time, so a picture unliked in the viewer is gone on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ObjectMapper om = new ObjectMapper();
        // Stored JSON that carries fields Picture does not declare still parses.
        om.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        ArrayList<Picture> list = new ArrayList<>();
        for (String json : new DBHelper(this).getAllImages()) {
            // An entry that fails to parse is logged and skipped, so one bad row does not empty
            // the list.
            try {
                list.add(om.readValue(json, Picture.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Assigned only after the loop, so the adapter never sees a half-filled list.
        pictures = list;
        adapter.notifyDataSetChanged();
    }

    private void openViewer(int index) {
        // The viewer reads the list from the application object; only the index travels in the
        // intent.
        AppController.getInstance().setImages(pictures);
        Intent intent = new Intent(this, FullImageViewWithPager.class);
        intent.putExtra(FullImageViewWithPager.ISDIRECT, true);
        intent.putExtra(FullImageViewWithPager.POSITION, index);
        startActivity(intent);
    }

    /**
     * Row r shows pictures 2r and 2r+1 of the flat list.
     */
    private class LikedAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Rounds up: 5 pictures give (5+1)/2 = 3 rows, the last holding one picture; 0
            // pictures give 0 rows.
            return (pictures.size() + 1) / 2;
        }

        @Override
        public Object getItem(int i) {
            // The row's left picture stands for the row.
            return pictures.get(i * 2);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call, and the recycled view passed in is not reused.
            View row = LayoutInflater.from(LikedActivity.this).inflate(R.layout.item_image_double, null);
            // The shared two-image layout's ad slot and count badges have no use in this list.
            row.findViewById(R.id.flAdMain).setVisibility(View.GONE);
            row.findViewById(R.id.llCountBG1).setVisibility(View.GONE);
            row.findViewById(R.id.llCountBG2).setVisibility(View.GONE);
            bind(row, R.id.rlImageOne, R.id.ivImageOne, position * 2);
            // With 5 pictures, row 2 binds index 4, then 5 < 5 fails, so the right slot is hidden.
            if (position * 2 + 1 < pictures.size()) {
                bind(row, R.id.rlImageTwo, R.id.ivImageTwo, position * 2 + 1);
            } else {
                // INVISIBLE, as in the other lists, so a lone picture keeps its half width.
                row.findViewById(R.id.llLine).setVisibility(View.INVISIBLE);
                row.findViewById(R.id.rlImageTwo).setVisibility(View.INVISIBLE);
            }
            return row;
        }

        private void bind(View row, int slotId, int imageId, final int index) {
            ImageView image = row.findViewById(imageId);
            // The thumbnail URL is the base path plus the picture's image path, resized to 360 by
            // 360.
            Picasso.with(LikedActivity.this).load(Constants.IMAGE_MAIN_PATH + "application/upload/picture/thumb_360/" + pictures.get(index).getImagePath()).resize(360, 360).into(image);
            row.findViewById(slotId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // index is fixed for each bind call, so each slot opens the viewer at its own
                    // picture.
                    openViewer(index);
                }
            });
        }
    }
}
