/*
 * Lets the user rate a finished order and tick tag checkboxes, then submits the result. onCreate
 * sets up a three-column tag grid, then initData reads "orderNo" from the intent and loads the
 * other party's details. Two click listeners handle submit and expand/collapse. Whether the
 * account type is "user" decides the detail request, the submit request and which screen
 * ActivityManager keeps after a successful submit. The adapter, the confirm button and the more
 * button share checkBoxList, checkedSet and flag: binding fills the first two, the more button
 * flips flag and rebinds, and confirm reads the checkboxes to build the text it sends.
 */
package com.garvorix.cengceng.control.gift;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alranex.android.geek.bitmap.GeekBitmap;
import com.alranex.android.geek.dialog.WaitDialog;
import com.alranex.android.geek.http.Result;
import com.alranex.android.geek.manager.ActivityManager;
import com.alranex.android.geek.utils.PrintUtil;
import com.alranex.android.geek.utils.Window;
import com.alranex.android.geek.view.FindViewById;
import com.garvorix.cengceng.BaseActivity;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.bo.NewResultCallBack;
import com.garvorix.cengceng.bo.OrderBo;
import com.garvorix.cengceng.cache.UserCache;
import com.garvorix.cengceng.control.main.MainActivity;
import com.garvorix.cengceng.control.main_job.JobMainActivity;
import com.garvorix.cengceng.entity.Target;
import com.garvorix.cengceng.util.GridSpacingItemDecoration;
import com.garvorix.cengceng.view.RoundImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EvaluationActivity extends BaseActivity {

    @FindViewById(id = R.id.head)
    private RoundImageView headIv;
    @FindViewById(id = R.id.name)
    private TextView nameTv;
    @FindViewById(id = R.id.type)
    private TextView typeTv;
    @FindViewById(id = R.id.mark)
    private TextView markTv;
    @FindViewById(id = R.id.eva_1)
    private TextView eva1Tv;
    @FindViewById(id = R.id.eva_2)
    private TextView eva2Tv;
    @FindViewById(id = R.id.eva_3)
    private TextView eva3Tv;
    @FindViewById(id = R.id.eva_4)
    private TextView eva4Tv;
    @FindViewById(id = R.id.recyclerView)
    private RecyclerView recyclerView;
    @FindViewById(id = R.id.ratingbar)
    private RatingBar ratingbar;
    @FindViewById(id = R.id.input)
    private EditText inputEt;
    @FindViewById(id = R.id.confirm)
    private TextView confirmTv;
    @FindViewById(id = R.id.more)
    private ImageView more;

    /**
     * Read from the intent in initData before the detail request, and sent back unchanged with the
     * evaluation.
     */
    private String orderNo;
    private WaitDialog waitDialog;
    /**
     * Text sent with the evaluation; every confirm click either reassigns it or returns early, so
     * an earlier value is never sent again.
     */
    private String content;
    /**
     * Filled only by onBindViewHolder, so it holds just the checkboxes that have been bound, each
     * once. It is cleared before every full rebind so the rebind can repopulate it.
     */
    private List<CheckBox> checkBoxList = new ArrayList<>();
    /** Adapter positions of the checked tags, so a rebind shows each tag as the user left it. */
    private Set<Integer> checkedSet = new HashSet<>();
    /**
     * Created in onCreate before initData runs, so the detail callback always has an adapter to
     * notify.
     */
    private Adapter mAdapter;
    /**
     * Starts empty, so the grid shows no tags until the detail request succeeds; the callback
     * replaces the list rather than adding to it.
     */
    private List<Target.OrderEvaluateList> orderEvaluateList = new ArrayList<>();
    /**
     * 0 means collapsed, where only positions 0 to 5 are shown; 1 means expanded, where every tag
     * is shown. The more button toggles it.
     */
    private int flag = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluation);
        waitDialog = new WaitDialog(mActivity);
        // Three columns; the spacing decoration below gets the same count so its gaps line up with
        // the grid.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setAdapter(mAdapter = new Adapter());
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, Window.toPx(15), true));
        // initData only starts the request; the grid fills later, when its callback calls
        // notifyDataSetChanged.
        initData();
        initCheckBox();

        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Joins the checked tag texts, each followed by ";", so checking "A" and "B" gives
                // "A;B;".
                String str = "";
                for (CheckBox checkBox : checkBoxList) {
                    if (checkBox.isChecked()) {
                        str += checkBox.getText().toString() + ";";
                    }
                }
                // str is non-empty exactly when isCheck is true, since both walk the same list, so
                // the substring below never runs on an empty string.
                if (isCheck()) {
                    if (!TextUtils.isEmpty(inputEt.getText().toString())) {
                        // With free text, the trailing ";" stays as a separator: "A;B;" plus
                        // "nice" gives "A;B;nice".
                        content = str + inputEt.getText().toString();
                    } else {
                        // Without free text, the trailing ";" is dropped: "A;B;" becomes "A;B".
                        content = str.substring(0, str.length() - 1);
                    }
                } else {
                    // No tag and no text: nothing is sent and the wait dialog is never shown.
                    if (TextUtils.isEmpty(inputEt.getText().toString())) {
                        PrintUtil.toastMakeText("请选择评价");
                        return;
                    } else {
                        content = inputEt.getText().toString();
                    }
                }

                // Shown before the request and dismissed in the callback whether or not the server
                // accepts it.
                waitDialog.show();
                if (UserCache.getType().equals("user")) {
                    // The rating is cast to int before sending, so a half star is dropped: 4.5
                    // becomes "4".
                    OrderBo.evaluate(orderNo, String.valueOf((int) ratingbar.getRating()), content, new NewResultCallBack() {
                        @Override
                        public void onResultSuccess(int what, Result result) {
                            if (result.isSuccess()) {
                                PrintUtil.toastMakeText("评价成功");
                                // Unlike the anchor branch below, this branch does not call
                                // finish() itself; it relies on finishExceptOne with MainActivity.
                                ActivityManager.getActivity().finishExceptOne(MainActivity.class);
                            } else {
                                result.printErrorMsg();
                            }
                            waitDialog.dismiss();
                        }
                    });
                } else {
                    // Non-"user" accounts post through anchorEvaluate with the same order number,
                    // whole-star rating and content.
                    OrderBo.anchorEvaluate(orderNo, String.valueOf((int) ratingbar.getRating()), content, new NewResultCallBack() {
                        @Override
                        public void onResultSuccess(int what, Result result) {
                            if (result.isSuccess()) {
                                PrintUtil.toastMakeText("评价成功");
                                // The anchor branch keeps JobMainActivity instead of MainActivity
                                // and then also calls finish() on this activity directly.
                                ActivityManager.getActivity().finishExceptOne(JobMainActivity.class);
                                finish();
                            } else {
                                result.printErrorMsg();
                            }
                            waitDialog.dismiss();
                        }
                    });
                }

            }
        });

        // Toggles between the collapsed and expanded tag grid and swaps the arrow icon to match.
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both branches clear checkBoxList and rebind everything. Each bind restores the
                // tag's checked state from checkedSet, so checked tags stay checked.
                if (flag == 0) {
                    flag = 1;
                    more.setImageResource(R.mipmap.ic_evaluate_pull);
                    checkBoxList.clear();
                    mAdapter.notifyDataSetChanged();
                } else if (flag == 1) {
                    flag = 0;
                    more.setImageResource(R.mipmap.ic_evaluate_down);
                    checkBoxList.clear();
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Does nothing; called once from onCreate, after initData has only started its request.
     */
    private void initCheckBox() {

    }

    /**
     * The two branches differ only in the request: evaluateDetail for "user" accounts,
     * anchorEvaluateDetail otherwise. Each success fills the header, up to four evaluation labels,
     * a default rating and the tag grid.
     */
    private void initData() {
        waitDialog.show();
        // Read before either request is built, since both requests and the later submit use it.
        orderNo = getIntent().getStringExtra("orderNo");
        if (UserCache.getType().equals("user")) {
            OrderBo.evaluateDetail(orderNo, new NewResultCallBack() {
                @Override
                public void onResultSuccess(int what, Result result) {
                    if (result.isSuccess()) {
                        Target target = result.getObj(Target.class);
                        GeekBitmap.display(mActivity, headIv, target.getAvatarUrl());
                        nameTv.setText(target.getNickName());
                        String t = "";
                        // Maps the order type code to a display label; a code not in this chain
                        // leaves the label empty.
                        if (target.getOrderType().equals("aboumeal")) {
                            t = "约吃饭";
                        } else if (target.getOrderType().equals("aboutea")) {
                            t = "约喝茶";
                        } else if (target.getOrderType().equals("aboucoffee")) {
                            t = "约咖啡";
                        } else if (target.getOrderType().equals("abousing")) {
                            t = "约唱歌";
                        } else if (target.getOrderType().equals("aboumovie")) {
                            t = "约电影";
                        }
                        typeTv.setText(t);
                        markTv.setText(target.getScore());

                        List<Target.AnchorSpecialtyList> evaluateList = target.getAnchorOrderEvaluateList();
                        // Sizes 1 to 4 fill that many labels and hide the rest with INVISIBLE,
                        // which keeps their space in the layout; an empty list or more than four
                        // items matches no branch and leaves all four labels unchanged.
                        if (evaluateList.size() == 1) {
                            eva1Tv.setText(evaluateList.get(0).getContent());
                            eva2Tv.setVisibility(View.INVISIBLE);
                            eva3Tv.setVisibility(View.INVISIBLE);
                            eva4Tv.setVisibility(View.INVISIBLE);
                        } else if (evaluateList.size() == 2) {
                            eva1Tv.setText(evaluateList.get(0).getContent());
                            eva2Tv.setText(evaluateList.get(1).getContent());
                            eva3Tv.setVisibility(View.INVISIBLE);
                            eva4Tv.setVisibility(View.INVISIBLE);
                        } else if (evaluateList.size() == 3) {
                            eva1Tv.setText(evaluateList.get(0).getContent());
                            eva2Tv.setText(evaluateList.get(1).getContent());
                            eva3Tv.setText(evaluateList.get(2).getContent());
                            eva4Tv.setVisibility(View.INVISIBLE);
                        } else if (evaluateList.size() == 4) {
                            eva1Tv.setText(evaluateList.get(0).getContent());
                            eva2Tv.setText(evaluateList.get(1).getContent());
                            eva3Tv.setText(evaluateList.get(2).getContent());
                            eva4Tv.setText(evaluateList.get(3).getContent());
                        }
                        //默认5星
                        ratingbar.setRating(5);
                        // Replaces the adapter's list, then rebinds so the tags appear.
                        orderEvaluateList = target.getOrderEvaluateList();
                        mAdapter.notifyDataSetChanged();
                    } else {
                        result.printErrorMsg();
                    }
                    // Dismissed on both outcomes, so a failed request does not leave the dialog
                    // showing.
                    waitDialog.dismiss();
                }
            });
        } else {
            // Anchor accounts get the same handling as above, with data from anchorEvaluateDetail.
            OrderBo.anchorEvaluateDetail(orderNo, new NewResultCallBack() {
                @Override
                public void onResultSuccess(int what, Result result) {
                    if (result.isSuccess()) {
                        Target target = result.getObj(Target.class);
                        GeekBitmap.display(mActivity, headIv, target.getAvatarUrl());
                        nameTv.setText(target.getNickName());
                        String t = "";
                        if (target.getOrderType().equals("aboumeal")) {
                            t = "约吃饭";
                        } else if (target.getOrderType().equals("aboutea")) {
                            t = "约喝茶";
                        } else if (target.getOrderType().equals("aboucoffee")) {
                            t = "约咖啡";
                        } else if (target.getOrderType().equals("abousing")) {
                            t = "约唱歌";
                        } else if (target.getOrderType().equals("aboumovie")) {
                            t = "约电影";
                        }
                        typeTv.setText(t);
                        markTv.setText(target.getScore());

                        List<Target.AnchorSpecialtyList> evaluateList = target.getAnchorOrderEvaluateList();
                        if (evaluateList.size() == 1) {
                            eva1Tv.setText(evaluateList.get(0).getContent());
                            eva2Tv.setVisibility(View.INVISIBLE);
                            eva3Tv.setVisibility(View.INVISIBLE);
                            eva4Tv.setVisibility(View.INVISIBLE);
                        } else if (evaluateList.size() == 2) {
                            eva1Tv.setText(evaluateList.get(0).getContent());
                            eva2Tv.setText(evaluateList.get(1).getContent());
                            eva3Tv.setVisibility(View.INVISIBLE);
                            eva4Tv.setVisibility(View.INVISIBLE);
                        } else if (evaluateList.size() == 3) {
                            eva1Tv.setText(evaluateList.get(0).getContent());
                            eva2Tv.setText(evaluateList.get(1).getContent());
                            eva3Tv.setText(evaluateList.get(2).getContent());
                            eva4Tv.setVisibility(View.INVISIBLE);
                        } else if (evaluateList.size() == 4) {
                            eva1Tv.setText(evaluateList.get(0).getContent());
                            eva2Tv.setText(evaluateList.get(1).getContent());
                            eva3Tv.setText(evaluateList.get(2).getContent());
                            eva4Tv.setText(evaluateList.get(3).getContent());
                        }
                        //默认5星
                        ratingbar.setRating(5);
                        orderEvaluateList = target.getOrderEvaluateList();
                        mAdapter.notifyDataSetChanged();
                    } else {
                        result.printErrorMsg();
                    }
                    waitDialog.dismiss();
                }
            });
        }
    }

    /**
     * Returns true as soon as one bound checkbox is checked; returns false for an empty list, for
     * example before any tag has been bound.
     */
    private boolean isCheck() {
        for (CheckBox checkBox : checkBoxList) {
            if (checkBox.isChecked()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Binds one tag checkbox per orderEvaluateList entry; flag decides which of them are visible.
     */
    class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder(mInflater.inflate(R.layout.item_evaluation, null, false));
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {

            // This is the only place checkBoxList gains entries; a recycled holder is already in it.
            if (!checkBoxList.contains(holder.name)) {
                checkBoxList.add(holder.name);
            }

            holder.name.setText(orderEvaluateList.get(position).getContent());
            // A recycled view can arrive checked for another tag, so every bind shows this
            // position's own state, kept in checkedSet by the listener.
            holder.name.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        checkedSet.add(position);
                    } else {
                        checkedSet.remove(position);
                    }
                }
            });
            // The listener is attached before setChecked, so restoring the state updates this
            // position's entry in checkedSet rather than the entry of the view's previous binding.
            holder.name.setChecked(checkedSet.contains(position));

            // Collapsed mode hides positions 6 and up, so at most six tags (positions 0 to 5)
            // show; expanded mode shows every position.
            if (flag == 0) {
                if (position > 5) {
                    holder.name.setVisibility(View.GONE);
                } else {
                    holder.name.setVisibility(View.VISIBLE);
                }
            } else if (flag == 1) {
                holder.name.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public int getItemCount() {
            // Zero until the detail request succeeds, so nothing is bound before then.
            return orderEvaluateList.size();
        }

        /**
         * Holds only the tag checkbox from item_evaluation.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            CheckBox name;

            public MyViewHolder(View view) {
                super(view);
                name = (CheckBox) view.findViewById(R.id.name);
            }
        }
    }
}
