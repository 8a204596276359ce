/*
 * Shows a full-screen grid of bubble tiles under a title bar whose left view closes the screen and
 * whose right view opens BubbleManagerActivity. onCreate requests the no-title feature before
 * setContentView, then builds the title bar. It wires a three-column grid to an inner adapter that
 * inflates one tile layout for each cell.
 */
package callara.client.android.photo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.entity.Bubble;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.widget.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.R;

public class BubbleMarketActivity extends PetstarActivity {

    /**
     * Column count passed to the grid in onCreate; the adapter's cells wrap into rows of this many
     * tiles.
     */
    private static final int NUMCOLUMNS = 3;

    private final List<Bubble> mBubbles = new ArrayList<>();

    private TitleBar mTitleBar;

    private GridViewWithHeaderAndFooter mRecyclerView;

    private LayoutInflater mLayoutInflater;

    /**
     * Starts this screen from the given activity as a plain launch with no result expected back.
     */
    public static void launch(Activity activity){
        activity.startActivity(new Intent(activity, BubbleMarketActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, because Android throws if a window
        // feature is requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_bubble_market);
        // The adapter uses this cached inflater for every grid cell, so it must be set before the
        // adapter is attached below.
        mLayoutInflater = LayoutInflater.from(this);

        initTitleBar();

        mRecyclerView = (GridViewWithHeaderAndFooter) findViewById(R.id.bubbles_recycler_view);
        mRecyclerView.setDrawingCacheEnabled(false);
        mRecyclerView.setNumColumns(NUMCOLUMNS);
        mRecyclerView.setAdapter(new BubblesRecyclerAdapter());
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
    }

    private void download(String videoUrl){

    }

    /**
     * Looks up the title bar in the inflated layout, so it can only run after setContentView; the
     * left view finishes the activity, while the right view opens the bubble manager.
     */
    @SuppressWarnings("all")
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView(getResources().getString(R.string.bubbles_more));
        mTitleBar.setRightView(getResources().getString(R.string.bubbles_manager));

        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });

        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                BubbleManagerActivity.launch(getActivity());
            }
        });
    }

    /**
     * Holds the icon view found in one inflated tile layout.
     */
    private class BubblesViewHolder{
        public SimpleDraweeView icon;

        public BubblesViewHolder(View view) {
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
        }
    }

    /**
     * Reports a fixed count of 50 cells, each inflated from the item layout with no parent; with
     * NUMCOLUMNS at 3, that gives 16 full rows plus a 17th row holding two tiles.
     */
    private class BubblesRecyclerAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return 50;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return mLayoutInflater.inflate(R.layout.bubble_market_item_view,null);
        }
    }
}
