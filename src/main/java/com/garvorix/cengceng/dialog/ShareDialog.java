/*
 * Shows a bottom sheet of four share targets that each post the same web link, with the app icon
 * as thumbnail, to a different platform through Umeng's ShareAction. The caller sets the link with
 * setUrl and the order number with setOrderNo before the user picks a target. Every share reports
 * to one shared listener. That listener shows a wait dialog while sharing. For accounts whose
 * cached type is "user", it also reports the share for the order to the server and then opens the
 * evaluation screen.
 */
package com.garvorix.cengceng.dialog;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alranex.android.geek.GeekActivity;
import com.alranex.android.geek.GeekDialog;
import com.alranex.android.geek.dialog.WaitDialog;
import com.alranex.android.geek.http.Result;
import com.alranex.android.geek.utils.PrintUtil;
import com.alranex.android.geek.view.FindViewById;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.bo.NewResultCallBack;
import com.garvorix.cengceng.bo.UserBo;
import com.garvorix.cengceng.cache.UserCache;
import com.garvorix.cengceng.control.gift.EvaluationActivity;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

public class ShareDialog extends GeekDialog {

    @FindViewById(id = R.id.wechat_layout)
    private View wechat;
    @FindViewById(id = R.id.circle_layout)
    private View circle;
    @FindViewById(id = R.id.cancel)
    private ImageView cancelTv;
    @FindViewById(id = R.id.qq_layout)
    private View qq;
    @FindViewById(id = R.id.sina_layout)
    private View sina;

    /**
     * Created once in the constructor and shared by all four targets: shown when a share starts
     * and closed on every result, error or cancel.
     */
    private WaitDialog waitDialog;

    /**
     * Link posted by every target; it is read when a target is clicked, so setUrl must run before
     * the user picks one.
     */
    private String url;
    /**
     * Read only when a share result arrives, both for UserBo.shareEnvelope and as the "orderNo"
     * extra for EvaluationActivity.
     */
    private String orderNo;

    public ShareDialog(GeekActivity activity) {
        super(activity);
        // The annotated view fields are used right below this call, so this code relies on them
        // being bound once setContentView returns.
        setContentView(R.layout.dialog_share, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setGravity(Gravity.BOTTOM);

        waitDialog = new WaitDialog(mActivity);

        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The four target handlers differ only in SHARE_MEDIA: WEIXIN_CIRCLE here, then WEIXIN,
        // SINA and QQ. A change to the title, text or thumbnail must be made in all four.
        circle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UMImage image = new UMImage(mActivity, R.mipmap.ic_launcher);
                UMWeb web = new UMWeb(url);
                web.setThumb(image);
                // The cached account type picks the copy: exactly "user" gets the first title and
                // description pair, and any other type gets the second pair.
                if (UserCache.getType().equals("user")) {
                    web.setTitle("蹭蹭娱乐领大奖，领取红包的人有惊喜");
                    web.setDescription("你来约美女，蹭蹭来买单！");
                } else {
                    web.setTitle("不仅蹭吃蹭喝，而且月入过万！");
                    web.setDescription("蹭吃又蹭喝，赚钱又快乐");
                }
                new ShareAction(mActivity)
                        .withMedia(web)
                        .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                        .setCallback(shareListener)
                        .share();
                // Closes the sheet as soon as share() has been called, without waiting for the
                // outcome. The outcome is handled later by shareListener, which still refers to
                // this dialog and its fields.
                dismiss();
            }
        });

        wechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UMImage image = new UMImage(mActivity, R.mipmap.ic_launcher);
                UMWeb web = new UMWeb(url);
                web.setThumb(image);
                if (UserCache.getType().equals("user")) {
                    web.setTitle("蹭蹭娱乐领大奖，领取红包的人有惊喜");
                    web.setDescription("你来约美女，蹭蹭来买单！");
                } else {
                    web.setTitle("不仅蹭吃蹭喝，而且月入过万！");
                    web.setDescription("蹭吃又蹭喝，赚钱又快乐");
                }
                new ShareAction(mActivity)
                        .withMedia(web)
                        .setPlatform(SHARE_MEDIA.WEIXIN)
                        .setCallback(shareListener)
                        .share();
                dismiss();
            }
        });

        sina.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UMImage image = new UMImage(mActivity, R.mipmap.ic_launcher);
                UMWeb web = new UMWeb(url);
                web.setThumb(image);
                if (UserCache.getType().equals("user")) {
                    web.setTitle("蹭蹭娱乐领大奖，领取红包的人有惊喜");
                    web.setDescription("你来约美女，蹭蹭来买单！");
                } else {
                    web.setTitle("不仅蹭吃蹭喝，而且月入过万！");
                    web.setDescription("蹭吃又蹭喝，赚钱又快乐");
                }
                new ShareAction(mActivity)
                        .withMedia(web)
                        .setPlatform(SHARE_MEDIA.SINA)
                        .setCallback(shareListener)
                        .share();
                dismiss();
            }
        });

        qq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UMImage image = new UMImage(mActivity, R.mipmap.ic_launcher);
                UMWeb web = new UMWeb(url);
                web.setThumb(image);
                if (UserCache.getType().equals("user")) {
                    web.setTitle("蹭蹭娱乐领大奖，领取红包的人有惊喜");
                    web.setDescription("你来约美女，蹭蹭来买单！");
                } else {
                    web.setTitle("不仅蹭吃蹭喝，而且月入过万！");
                    web.setDescription("蹭吃又蹭喝，赚钱又快乐");
                }
                new ShareAction(mActivity)
                        .withMedia(web)
                        .setPlatform(SHARE_MEDIA.QQ)
                        .setCallback(shareListener)
                        .share();
                dismiss();
            }
        });
    }

    /**
     * Field initializers run after the super constructor and before the constructor body, so this
     * listener is already assigned when the click handlers pass it to setCallback.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
            waitDialog.show();
        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            // Only "user" accounts report the share, and for other types the wait dialog simply
            // closes. On success the report opens EvaluationActivity with the same orderNo and
            // closes the sheet. On failure it prints the server's error message. The wait dialog
            // closes in both cases.
            if (UserCache.getType().equals("user")) {
                UserBo.shareEnvelope(orderNo, new NewResultCallBack() {
                    @Override
                    public void onResultSuccess(int what, Result result) {
                        if (result.isSuccess()) {
                            Intent intent = new Intent(mActivity, EvaluationActivity.class);
                            intent.putExtra("orderNo", orderNo);
                            mActivity.startActivity(intent);
                            dismiss();
                        } else {
                            result.printErrorMsg();
                        }
                        waitDialog.dismiss();
                    }
                });
            } else {
                waitDialog.dismiss();
            }
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            // Error and cancel each show a short toast and close the wait dialog. Neither one
            // reports anything to the server.
            PrintUtil.toastMakeText("分享失败");
            waitDialog.dismiss();
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            PrintUtil.toastMakeText("分享取消");
            waitDialog.dismiss();
        }
    };

    public void setUrl(String url) {
        this.url = url;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }
}
