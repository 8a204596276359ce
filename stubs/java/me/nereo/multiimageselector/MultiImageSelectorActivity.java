// Stand-in for the MultiImageSelector library: picks one or several of the device's images and returns their file URIs as "select_result",
// or, to share, hands the picked one on to the photo editor and the share publish.
package me.nereo.multiimageselector;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import callara.client.android.photo.PhotoPrettifyActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A max count of 0 picks one image and returns at once; above 0 images are toggled and returned by the done button. */
public class MultiImageSelectorActivity extends Activity {
    private static final String EXTRA_MAX_COUNT = "max_select_count";
    private static final String EXTRA_SELECTED = "default_list";
    private static final String EXTRA_SHARE_PARAMS = "params";
    private static final int REQUEST_CODE_SHARE = 1;

    private final List<String> mImages = new ArrayList<>();
    private ArrayList<String> mSelected;
    private int mMaxCount;
    private int mCellSize;
    private Button mDoneButton;
    private BaseAdapter mAdapter;
    private final ExecutorService mLoader = Executors.newSingleThreadExecutor();
    private final Handler mHandler = new Handler();

    public static void launchMultiForResult(Activity activity, int maxCount, ArrayList<String> selected, int requestCode) {
        activity.startActivityForResult(new Intent(activity, MultiImageSelectorActivity.class)
                .putExtra(EXTRA_MAX_COUNT, maxCount).putStringArrayListExtra(EXTRA_SELECTED, selected), requestCode);
    }

    /** Cropping and prettifying are left to the caller, which gets the picked image back. */
    public static void launchSingleForResult(Activity activity, boolean cropAndPrettify, int requestCode) {
        activity.startActivityForResult(new Intent(activity, MultiImageSelectorActivity.class), requestCode);
    }

    /** The picked image goes on to the photo editor and the share publish with the share's parameters, as the camera's photo does. */
    public static void launchToShareForResult(Activity activity, int requestCode, Bundle shareParams) {
        activity.startActivityForResult(new Intent(activity, MultiImageSelectorActivity.class).putExtra(EXTRA_SHARE_PARAMS, shareParams), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("选择图片");
        mMaxCount = getIntent().getIntExtra(EXTRA_MAX_COUNT, 0);
        ArrayList<String> selected = getIntent().getStringArrayListExtra(EXTRA_SELECTED);
        mSelected = selected == null ? new ArrayList<String>() : selected;
        mCellSize = getResources().getDisplayMetrics().widthPixels / 3;
        loadImages();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mDoneButton = new Button(this);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(mSelected);
            }
        });
        mDoneButton.setVisibility(mMaxCount > 0 ? View.VISIBLE : View.GONE);
        root.addView(mDoneButton);
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        mAdapter = new ImageAdapter();
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onImageClick(mImages.get(position));
            }
        });
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        updateDoneButton();
    }

    @Override
    protected void onDestroy() {
        mLoader.shutdownNow();
        super.onDestroy();
    }

    private void loadImages() {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                    null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).exists()) {
                    mImages.add(Uri.fromFile(new File(path)).toString());
                }
            }
        } catch (SecurityException e) {
            Toast.makeText(this, "没有读取图片的权限", Toast.LENGTH_SHORT).show();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void onImageClick(String image) {
        if (mMaxCount <= 0) {
            ArrayList<String> result = new ArrayList<>();
            result.add(image);
            finishWith(result);
        } else if (mSelected.contains(image)) {
            mSelected.remove(image);
        } else if (mSelected.size() < mMaxCount) {
            mSelected.add(image);
        } else {
            Toast.makeText(this, "最多选择" + mMaxCount + "张图片", Toast.LENGTH_SHORT).show();
        }
        mAdapter.notifyDataSetChanged();
        updateDoneButton();
    }

    private void updateDoneButton() {
        mDoneButton.setText("完成(" + mSelected.size() + "/" + mMaxCount + ")");
    }

    private void finishWith(ArrayList<String> images) {
        Bundle shareParams = getIntent().getBundleExtra(EXTRA_SHARE_PARAMS);
        if (shareParams != null) {
            PhotoPrettifyActivity.launchToShareForResult(this, Uri.parse(images.get(0)), REQUEST_CODE_SHARE, shareParams);
            return;
        }
        setResult(RESULT_OK, new Intent().putStringArrayListExtra("select_result", images));
        finish();
    }

    /** A published share closes the picker too; back from the editor returns to the pictures. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SHARE && resultCode == RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }
    }

    private void showThumbnail(final ImageView view, final String image) {
        view.setTag(image);
        view.setImageBitmap(null);
        mLoader.execute(new Runnable() {
            @Override
            public void run() {
                String path = Uri.parse(image).getPath();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / mCellSize);
                options.inJustDecodeBounds = false;
                final Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (image.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private class ImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public Object getItem(int position) {
            return mImages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView view = (ImageView) convertView;
            if (view == null) {
                view = new ImageView(MultiImageSelectorActivity.this);
                view.setLayoutParams(new AbsListView.LayoutParams(mCellSize, mCellSize));
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                int padding = mCellSize / 30;
                view.setPadding(padding, padding, padding, padding);
            }
            String image = mImages.get(position);
            view.setBackgroundColor(mSelected.contains(image) ? 0xFF4CAF50 : 0);
            if (!image.equals(view.getTag())) {
                showThumbnail(view, image);
            }
            return view;
        }
    }
}
