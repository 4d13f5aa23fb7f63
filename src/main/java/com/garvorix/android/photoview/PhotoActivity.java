/*
 * Lists every picture in the device's external media store, newest first, in a grid, and returns
 * the user's choice to the caller as a result. The cursor fills paths once in onCreate, and the
 * adapter, the click listener and the confirm button all read that list. In multi mode, taps
 * toggle entries in selected up to maxNum and only the confirm button finishes the activity. In
 * single mode, one tap finishes at once, first passing the path through crop when cropping is
 * asked for.
 */
package com.garvorix.android.photoview;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alranex.android.geek.bitmap.GeekBitmap;
import com.alranex.android.geek.utils.PrintUtil;
import com.alranex.android.geek.view.FindViewById;
import com.garvorix.android.photoview.entity.Photo;
import com.garvorix.cengceng.BaseActivity;
import com.garvorix.cengceng.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks pictures stored on the device. With "SELECT_PHOTO_NUM" (max count) several can be ticked
 * and are returned as ArrayList&lt;Photo&gt; "PHOTOS"; otherwise one tap returns Photo "PHOTO".
 * With "CROP_PHTOT" the picture's centre is cut to "RATIO_X":"RATIO_Y" and saved as a JPEG in
 * the cache dir, whose path is returned.
 */
public class PhotoActivity extends BaseActivity {

    /** Longest side decoded for cropping; bigger pictures are subsampled. */
    private static final int MAX_SIDE = 1280;

    @FindViewById(id = R.id.gridview)
    private GridView gridView;
    @FindViewById(id = R.id.confirm)
    private TextView confirmTv;
    @FindViewById(id = R.id.empty)
    private TextView emptyTv;

    /**
     * Absolute file paths from the media store's DATA column, in the cursor's order; a grid
     * position indexes straight into this list.
     */
    private List<String> paths = new ArrayList<>();
    /**
     * Paths ticked in multi mode, kept in tap order, which is also the order of the returned
     * PHOTOS list.
     */
    private List<String> selected = new ArrayList<>();
    /**
     * True only when the caller passed SELECT_PHOTO_NUM, whatever its value; decides both the
     * check icons and what a tap does.
     */
    private boolean multi;
    /**
     * Upper bound on selected; it defaults to 1 when the extra is absent, but is then only shown
     * and never enforced, because single mode ignores it.
     */
    private int maxNum;

    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public Object getItem(int position) {
            return paths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled cells are reused, so the image and the check icon below are set again on
            // every call.
            if (view == null) {
                view = mInflater.inflate(R.layout.photo_item, parent, false);
            }
            GeekBitmap.display(mActivity, (ImageView) view.findViewById(R.id.image), "file://" + paths.get(position));
            ImageView checkIv = (ImageView) view.findViewById(R.id.check);
            // The tick circle appears only in multi mode; its ticked state is looked up in
            // selected, so notifyDataSetChanged is enough to redraw it after a toggle.
            checkIv.setVisibility(multi ? View.VISIBLE : View.GONE);
            checkIv.setImageResource(selected.contains(paths.get(position))
                    ? R.mipmap.ic_circle_checked : R.mipmap.ic_circle_unchecked);
            return view;
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_activity);
        // Presence of the extra, not its value, switches on multi mode; the confirm button is
        // hidden otherwise.
        multi = getIntent().hasExtra("SELECT_PHOTO_NUM");
        maxNum = getIntent().getIntExtra("SELECT_PHOTO_NUM", 1);
        confirmTv.setVisibility(multi ? View.VISIBLE : View.GONE);
        updateConfirm();

        // The projection has the single DATA column, which is why the loop reads column 0; sorting
        // by DATE_ADDED descending puts the newest pictures first.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor leaves paths empty, and the grid then shows emptyTv.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
            cursor.close();
        }
        gridView.setEmptyView(emptyTv);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = paths.get(position);
                if (multi) {
                    // Tapping a ticked picture always unticks it; a new tick is refused with a
                    // toast once maxNum are ticked, e.g. with maxNum 3 the fourth tap only shows
                    // the limit message.
                    if (selected.contains(path)) {
                        selected.remove(path);
                    } else if (selected.size() >= maxNum) {
                        PrintUtil.toastMakeText(mActivity, "最多选择" + maxNum + "张");
                    } else {
                        selected.add(path);
                    }
                    adapter.notifyDataSetChanged();
                    updateConfirm();
                    // In multi mode a tap never finishes the activity; only confirmTv returns the
                    // result.
                    return;
                }
                if (getIntent().getBooleanExtra("CROP_PHTOT", false)) {
                    // The result then carries the path of the cropped copy in the cache dir
                    // instead of the original picture.
                    path = crop(path);
                    if (path == null) {
                        PrintUtil.toastMakeText(mActivity, "图片读取失败");
                        return;
                    }
                }
                Intent intent = new Intent();
                intent.putExtra("PHOTO", new Photo(path));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps each ticked path in a Photo, so the list can go into the result as a
                // Serializable extra; an empty selection returns an empty list.
                ArrayList<Photo> photos = new ArrayList<>();
                for (String path : selected) {
                    photos.add(new Photo(path));
                }
                Intent intent = new Intent();
                intent.putExtra("PHOTOS", photos);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private void updateConfirm() {
        // Shows the count against the limit, e.g. 2 of 9 ticked reads 确定(2/9); it is called after
        // every toggle.
        confirmTv.setText("确定(" + selected.size() + "/" + maxNum + ")");
    }

    /** Cuts the centre of the picture to RATIO_X:RATIO_Y; returns the saved JPEG or null. */
    private String crop(String path) {
        // The first decode only reads the size into outWidth and outHeight, so no pixels are
        // loaded.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side fits MAX_SIDE. For 4000x3000: 4000/1 and
        // 4000/2 are over 1280, 4000/4 = 1000 is not, so the picture decodes at about 1000x750.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // An unreadable file makes the full decode return null, and the caller shows a toast.
        if (bitmap == null) {
            return null;
        }
        int ratioX = getIntent().getIntExtra("RATIO_X", 1);
        int ratioY = getIntent().getIntExtra("RATIO_Y", 1);
        int width = bitmap.getWidth();
        // Starts from the full width and derives the height from the ratio; if that is too tall,
        // the full height is used and the width derived instead. For 1000x750 at 1:1, height 1000
        // exceeds 750, giving a 750x750 square at x offset 125.
        int height = width * ratioY / ratioX;
        if (height > bitmap.getHeight()) {
            height = bitmap.getHeight();
            width = height * ratioX / ratioY;
        }
        // Halving the leftover width and height centres the cut; integer division can leave one
        // extra pixel on the right or bottom.
        Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2,
                (bitmap.getHeight() - height) / 2, width, height);
        // The millisecond timestamp gives each crop its own file name, so an earlier result is not
        // overwritten.
        File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return null;
        }
        return file.getAbsolutePath();
    }
}
