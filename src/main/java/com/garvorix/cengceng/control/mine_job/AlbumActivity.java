/*
 * Shows the user's album as a two-column grid. Position 0 is an add tile and every later position
 * shows one remote photo path. Paths load from the account info as one semicolon-joined string
 * into photoUrl, which is the list the grid, the delete flow and the uploads all read and change.
 * Delete mode ticks boxes whose states live in checkStates, keyed by photo index. Adding runs in a
 * chain: storage permission, then the photo picker, then onActivityResult starts one upload per
 * picked photo, and the upload callback saves the whole path list once the batch is done.
 */
package com.garvorix.cengceng.control.mine_job;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.eldetec.android.oss.OSSUpload;
import com.alranex.android.geek.bitmap.GeekBitmap;
import com.alranex.android.geek.dialog.WaitDialog;
import com.alranex.android.geek.http.Result;
import com.alranex.android.geek.utils.ArrayUtil;
import com.alranex.android.geek.utils.PrintUtil;
import com.alranex.android.geek.view.FindViewById;
import com.garvorix.android.photoview.PhotoActivity;
import com.garvorix.android.photoview.entity.Photo;
import com.garvorix.cengceng.BaseActivity;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.bo.NewResultCallBack;
import com.garvorix.cengceng.bo.UserBo;
import com.garvorix.cengceng.entity.User;
import com.garvorix.cengceng.view.RoundImageView;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 相册
 */
public class AlbumActivity extends BaseActivity {

    /**
     * View types: getItemViewType gives TYPE_ADD only to position 0, so photo i sits at adapter
     * position i + 1.
     */
    public static final int TYPE_ADD = 1;
    public static final int TYPE_PHOTO = 2;

    private WaitDialog waitDialog;

    @FindViewById(id = R.id.pic_layout)
    private RecyclerView picLayout;
    @FindViewById(id = R.id.edit)
    private TextView editTv;

    /**
     * The photos returned by the last picker result.
     */
    private List<Photo> photos = new ArrayList<>();
    /**
     * Remote paths in display order; index i is shown at adapter position i + 1 and saved back
     * semicolon-joined.
     */
    private List<String> photoUrl = new ArrayList<>();
    /**
     * Local paths of the current upload batch; its size is the success count a batch must reach
     * before saving.
     */
    private List<String> upPhotoUrl = new ArrayList<>();
    /**
     * Paths ticked for removal, gathered when a delete is confirmed.
     */
    private List<String> delList = new ArrayList<>();
    private Adapter mAdapter;

    private OSSAsyncTask task;
    private String upUrl = "";
    private String delUrl = "";
    /**
     * "max" hides the add tile in onBindViewHolder; a finished delete sets it back to "nomax".
     */
    private String flag = "nomax";

    /**
     * Tick state per photo index, false for unticked; clearChecked rebuilds it with keys 0 to
     * photoUrl.size() - 1.
     */
    private SparseArray<Boolean> checkStates;
    /**
     * Caps the grid at this many photo tiles plus the add tile, and sets how many the picker may
     * return.
     */
    private int MAX_PICTURE = 10;
    /**
     * Number of uploads in the current batch that have succeeded; reset to 0 when a batch starts.
     */
    private int upflag;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);

        // The shared uploader is set up here with its token endpoint, before any upload request
        // can be made.
        OSSUpload.getUpload().init(mActivity,"https://api.backend.example/common/alioss/distribute_token.htm");

        RecyclerView.LayoutManager manager = new GridLayoutManager(this, 2);

        picLayout.setLayoutManager(manager);
        picLayout.setAdapter(mAdapter = new Adapter());

        editTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label doubles as the mode. While it reads 编辑 (edit), a tap enters delete
                // mode with every box unticked and the checkboxes shown.
                if (editTv.getText().equals("编辑")){
                    clearChecked();
                    editTv.setText("删除");
                    mAdapter.notifyDataSetChanged();
                } else{
                    PrintUtil.log("------check",checkStates.toString());
                    // Refuses to delete every photo. An empty album also lands here, because
                    // isAllTrue returns true when checkStates is empty.
                    if (isAllTrue(checkStates)){
                        PrintUtil.toastMakeText("相册至少有一张图片");
                        return;
                    }

                    // Confirming with nothing ticked just leaves delete mode.
                    if (isAllFalse(checkStates)){
                        editTv.setText("编辑");
                        mAdapter.notifyDataSetChanged();
                    } else{
                        editTv.setText("编辑");
                        // Index i of checkStates matches index i of photoUrl, so each ticked state
                        // maps to its path.
                        for (int i = 0; i < photoUrl.size(); i++) {
                            if (checkStates.get(i).equals(true)) {
                                delList.add(photoUrl.get(i));
                            }
                        }
                        // The map acts as a set, so every copy of a ticked path is removed. For
                        // example, photoUrl [a, b, a] with index 0 ticked gives delList [a] and
                        // leaves [b].
                        Map<Object, Object> map = new HashMap<>();
                        for (String url : delList) {
                            map.put(url, url);
                        }
                        Iterator<String> it = photoUrl.iterator();
                        while (it.hasNext()) {
                            String url = it.next();
                            if (map.get(url) != null) {
                                it.remove();
                            }
                        }

                        // The remaining paths go out as the album field, the seventh argument; the
                        // other fields are passed as null.
                        String path = ArrayUtil.listToStringBySemicolon(photoUrl);
                        UserBo.updateAnchorInfo(null, null, null, null, null, null, path, null, new NewResultCallBack() {
                            @Override
                            public void onResultSuccess(int what, Result result) {
                                if (result.isSuccess()){
                                    flag = "nomax";
                                    mAdapter.notifyDataSetChanged();
                                    PrintUtil.toastMakeText("删除成功");
                                }else {
                                    result.printErrorMsg();
                                }
                                waitDialog.dismiss();
                            }
                        });
                        PrintUtil.log("------photo",delList.toString());
                        PrintUtil.log("------photoUrl",photoUrl.toString());
                        // The grid redraws from the local list at once, before the server answers.
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        waitDialog = new WaitDialog(mActivity);
        initData();
    }

    private void initData(){
        // The dialog stays up until the fetch answers, and is dismissed on success or failure.
        waitDialog.show();
        UserBo.getAnchorInfo(new NewResultCallBack() {
            @Override
            public void onResultSuccess(int what, Result result) {
                if (result.isSuccess()){
                    User user = result.getObj(User.class);
                    if (user.getPhotoAlbum() != null){
                        // The album arrives as one string of paths separated by semicolons. The
                        // paths are appended to photoUrl, not put in its place.
                        String[] photo = user.getPhotoAlbum().split(";");
                        Collections.addAll(photoUrl, photo);
                    }
                    // Must run after the paths are added, so that there is one unticked state for
                    // each loaded photo.
                    clearChecked();
                    mAdapter.notifyDataSetChanged();
                } else{
                    result.printErrorMsg();
                }
                waitDialog.dismiss();
            }
        });
    }

    /**
     * Builds a fresh map of tick states: every photo index from 0 up to the list size maps to
     * false.
     */
    private void clearChecked() {
        checkStates = new SparseArray<>();
        for (int i = 0; i < photoUrl.size(); i++) {
            checkStates.put(i,false);
        }
    }

    /**
     * Reads keys 0 to size - 1, which relies on the contiguous keys clearChecked builds. An empty
     * map gives true.
     */
    private boolean isAllTrue(SparseArray flag){
        for(int i = 0; i < flag.size(); i++) {
            if (flag.get(i).equals(false)){
                return false;
            }
        }
        return true;
    }

    /**
     * Same walk as isAllTrue; returns true when no box is ticked, and also when the map is empty.
     */
    private boolean isAllFalse(SparseArray flag){
        for(int i = 0; i < flag.size(); i++) {
            if (flag.get(i).equals(true)){
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // This code comes back when the user returns from the settings screen opened by the
            // permission listener. Permission is asked again, and the picker opens if it is
            // granted.
            case PERMISSION_CODE_WRITE_STORAGE:
                AndPermission.with(mActivity)
                        .permission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        .callback(new PermissionListener() {
                            @Override
                            public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
                                toPhotos();
                            }

                            @Override
                            public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                                PrintUtil.toastMakeText("你没有授权存储权限");
                                return;
                            }
                        }).start();
                break;
            default:
                break;
        }

        // Picker results are matched by RESULT_OK alone. The request code is not checked.
        if (resultCode == RESULT_OK) {
            photos = (List<Photo>) data.getSerializableExtra("PHOTOS");
            if (photos.size() > 0) {
                // The batch list and the success count are reset before the uploads start, so the
                // callback compares against this batch only.
                upPhotoUrl.clear();
                upflag = 0;
                waitDialog.show();
                for (int i = 0; i < photos.size(); i++) {
                    upPhotoUrl.add(photos.get(i).getPhotoPath());
                    // Each photo starts its own upload into the album folder. The field keeps only
                    // the last task.
                    task = OSSUpload.getUpload().request("cengceng/album", photos.get(i).getPhotoPath(), ossUploadCallback);
                }
            }

            // getChildCount counts the views attached to the grid, add tile included, so one is
            // subtracted.
            if (MAX_PICTURE == (picLayout.getChildCount() - 1)) {
                flag = "max";
            }
        }
    }

    class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder(mInflater.inflate(R.layout.item_pic, parent, false));
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            // Photo tiles read photoUrl and checkStates at position - 1, skipping the add tile.
            if (getItemViewType(position) == TYPE_PHOTO) {
                if (editTv.getText().equals("删除")){
                    holder.del.setVisibility(View.VISIBLE);
                    if(checkStates != null && checkStates.size() > 0){
                        // checkStates is keyed by photo index, so the same offset of one applies.
                        // A recycled holder still has the listener of its earlier position, which
                        // must not hear this state.
                        holder.del.setOnCheckedChangeListener(null);
                        holder.del.setChecked(checkStates.get(position - 1));
                    }
                } else if(editTv.getText().equals("编辑")){
                    holder.del.setVisibility(View.GONE);
                }
                // The stored path is appended to the media host to form the image address.
                GeekBitmap.display(mActivity, holder.img, "http://media.backend.example/" + photoUrl.get(position -1));
            } else {
                if (flag.equals("max")) {
                    holder.img.setVisibility(View.GONE);
                    holder.del.setVisibility(View.GONE);
                } else {
                    holder.img.setVisibility(View.VISIBLE);
                    holder.img.setBackgroundResource(R.mipmap.ic_add_img);
                    holder.del.setVisibility(View.GONE);
                }
            }

            // Set after the checkbox state has been restored, so restoring does not write back
            // into checkStates. setValueAt uses the array slot, and that slot equals the key
            // because the keys are contiguous from 0.
            holder.del.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    checkStates.setValueAt(position - 1,isChecked);
                }
            });

            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the add tile reacts to taps. It clears the ticks and starts the
                    // permission check, which leads on to the picker.
                    if (position == 0){
                        clearChecked();
                        checkStoragePermission();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Photo count plus the add tile, capped at MAX_PICTURE + 1. For example, 12 photos
            // give 11 items, so only the first 10 photos show.
            int count = photoUrl.size() + 1;
            if (count > MAX_PICTURE + 1){
                count = MAX_PICTURE + 1;
            }
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? TYPE_ADD : TYPE_PHOTO;
        }

        /**
         * Both tile types share this layout: img is either the add button or the photo, and del is
         * the delete checkbox.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            RoundImageView img;
            CheckBox del;

            public MyViewHolder(View view) {
                super(view);
                img = (RoundImageView) view.findViewById(R.id.add);
                del = (CheckBox) view.findViewById(R.id.delete);
            }
        }
    }


    /**
     * Each success appends its path, and once successes equal the batch size the whole list is
     * saved once. A failed upload shows a toast and ends the wait; the count never reaches the
     * batch size, so the batch's other photos are saved only with the next change.
     */
    private OSSUpload.OnOSSUploadCallback ossUploadCallback = new OSSUpload.OnOSSUploadCallback() {
        @Override
        public void onSuccess(final String fileUrl) {
            // Uploads finish on the SDK's threads, several at once: the count and the list are
            // changed on the UI thread, one callback after another.
            picLayout.post(new Runnable() {
                @Override
                public void run() {
                    upflag += 1;
                    photoUrl.add(fileUrl);
                    // The new photo gets its own unchecked state, so delete mode can show it.
                    checkStates.put(photoUrl.size() - 1, false);
                    // Only the success that completes the batch saves. With 3 photos, the third
                    // success sends one save holding every path.
                    if (upflag == upPhotoUrl.size()){
                        String path = ArrayUtil.listToStringBySemicolon(photoUrl);
                        UserBo.updateAnchorInfo(null, null, null, null, null, null, path, null, new NewResultCallBack() {
                            @Override
                            public void onResultSuccess(int what, Result result) {
                                if (result.isSuccess()){
                                    mAdapter.notifyDataSetChanged();
                                    PrintUtil.toastMakeText("上传成功");
                                }else {
                                    result.printErrorMsg();
                                }
                                waitDialog.dismiss();
                            }
                        });
                    }
                    PrintUtil.log("pic", fileUrl);
                }
            });
        }

        @Override
        public void onProgress(long currentSize, long totalSize, int pct) {

        }

        @Override
        public void onFailure() {
            PrintUtil.toastMakeText("图片上传失败,请重新选择图片上传");
            waitDialog.dismiss();
        }
    };


    /**
     * This code is shared by the permission request and the settings dialog, so onActivityResult
     * can tell when the user returns from settings.
     */
    private static final int PERMISSION_CODE_WRITE_STORAGE = 11;

    /**
     * 检查权限
     */
    private void checkStoragePermission() {
        // Asks for read-storage access. The listener opens the picker when it is granted.
        AndPermission.with(mActivity)
                .requestCode(PERMISSION_CODE_WRITE_STORAGE)
                .permission(Manifest.permission.READ_EXTERNAL_STORAGE)
                .callback(listener)
                .start();
    }

    private PermissionListener listener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
            toPhotos();
        }

        @Override
        public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
            // The settings prompt shows only when the denial is permanent. A plain denial does
            // nothing.
            if (AndPermission.hasAlwaysDeniedPermission(mActivity, deniedPermissions)) {
                AndPermission.defaultSettingDialog(mActivity, PERMISSION_CODE_WRITE_STORAGE)
                        .setTitle("存储权限申请失败")
                        .setMessage("您拒绝了我们必要的存储权限，不能选择您想要的图片了，请在设置中授权！")
                        .setPositiveButton("好，去设置")
                        .show();
            }
        }
    };


    /**
     * 跳转到相册选择图片页面
     */
    private void toPhotos() {
        Intent intent = new Intent(mActivity, PhotoActivity.class);
        // The picker may return only the free slots. For example, 7 photos leave 3.
        intent.putExtra("SELECT_PHOTO_NUM", MAX_PICTURE - photoUrl.size());
        startActivityForResult(intent, 1);
    }
}
