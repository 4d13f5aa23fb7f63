/*
 * Shows a centered update prompt with a title, body text and two buttons. Cancel closes the
 * dialog. Submit starts UpdateService with the download address in the "URL" extra and then closes
 * the dialog. The address is read at click time, so setDownloadURL must run before submit is
 * pressed.
 */
package com.garvorix.cengceng.dialog;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alranex.android.geek.GeekActivity;
import com.alranex.android.geek.GeekDialog;
import com.alranex.android.geek.utils.Window;
import com.alranex.android.geek.view.FindViewById;
import com.garvorix.cengceng.R;

public class UpdateDialog extends GeekDialog {
    private String downloadURL = "";
    private TextView titleTv;
    private TextView contentTv;

    @FindViewById(id = R.id.cancel)
    private TextView cancel;

    @FindViewById(id = R.id.submit)
    private TextView submitBtn;

    /**
     * Hides any mActivity inherited from GeekDialog; this one holds the activity passed to the
     * constructor and is used to start the service.
     */
    private GeekActivity mActivity;

    public UpdateDialog(GeekActivity activity) {
        super(activity);
        this.mActivity = activity;
        onCreate();
    }

    public void setDownloadURL(String downloadURL) {
        this.downloadURL = downloadURL;
    }

    private void onCreate() {
        setContentView(R.layout.dialog_update, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        setGravity(Gravity.CENTER);
        // Pads the decor view by Window.toPx(50) on the left and right, so the full-width layout
        // is inset from both screen edges.
        this.getWindow().getDecorView().setPadding(Window.toPx(50.0F), 0, Window.toPx(50.0F), 0);
        // These two views are looked up by id rather than by annotation. setTitle relies on these
        // lookups having already run in the constructor.
        titleTv = (TextView)this.findViewById(R.id.title);
        contentTv = (TextView)this.findViewById(R.id.content);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateDialog.this.dismiss();
            }
        });
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, UpdateService.class);
                intent.putExtra("URL", UpdateDialog.this.downloadURL);
                UpdateDialog.this.mActivity.startService(intent);
                UpdateDialog.this.dismiss();
            }
        });

    }

    public void setTitle(String title, String content) {
        titleTv.setText(title);
        contentTv.setText(content);
    }

    /**
     * Replaces the submit handler set in onCreate. After this call, submit no longer starts
     * UpdateService or closes the dialog unless the new listener does so itself.
     */
    public void setListener(View.OnClickListener onClickListener) {
        submitBtn.setOnClickListener(onClickListener);
    }

    @Override
    public void show() {
        super.show();
    }
}
