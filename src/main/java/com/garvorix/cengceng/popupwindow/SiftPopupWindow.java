/*
 * Filter popup that collects sex, age range, type, start and end time and location, then hands
 * control to caller-supplied listeners. One shared click listener routes taps on the close, start,
 * type, time and location views. The radio groups update the sex and age fields through change
 * listeners that are attached after the initial checks. The caller sets the listeners and the
 * shown times, type and location, then reads the choices back through the getters once the start
 * listener fires, which happens only after the checks pass.
 */
package com.garvorix.cengceng.popupwindow;

import android.support.annotation.IdRes;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alranex.android.geek.GeekActivity;
import com.alranex.android.geek.GeekPopupWindow;
import com.alranex.android.geek.utils.PrintUtil;
import com.alranex.android.geek.utils.TimeUtil;
import com.alranex.android.geek.view.FindViewById;
import com.garvorix.cengceng.R;

public class SiftPopupWindow extends GeekPopupWindow {
    @FindViewById(id = R.id.start)
    private TextView startTv;
    @FindViewById(id = R.id.age_rg)
    private RadioGroup ageRg;
    @FindViewById(id = R.id.type)
    private TextView typeTv;
    @FindViewById(id = R.id.close)
    private ImageView closeIv;
    @FindViewById(id = R.id.start_time)
    private TextView startTime;
    @FindViewById(id = R.id.end_time)
    private TextView endTime;
    @FindViewById(id = R.id.location)
    private TextView locationTv;
    @FindViewById(id = R.id.sex_rg)
    private RadioGroup sexRg;
    private View.OnClickListener typeListener;
    private View.OnClickListener startListener;
    private View.OnClickListener locationListener;
    private View.OnClickListener starTimeListener;
    private View.OnClickListener endTimeListener;
    /**
     * These defaults match the buttons checked in the constructor, because the change listeners
     * are attached only afterwards and do not fire for those initial checks.
     */
    private String sex ="female"; //默认女性
    private String beginAge="18"; //默认年龄18
    private String endAge="25";
    private String type = "全部";      //默认
    /**
     * Shared by setStartTime and setEndTime, so it holds whichever time was set last.
     */
    private String time;
    private String profession;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == closeIv) {
                dismiss();
            } else if (v == startTv) {
                // With no start listener set, a start tap does nothing, not even the validation
                // toasts; the checks run in order and only the first failure is shown.
                if (startListener != null) {
                    if (TextUtils.isEmpty(sex)){
                        PrintUtil.toastMakeText("请选择性别");
                    }else if(TextUtils.isEmpty(beginAge)){
                        PrintUtil.toastMakeText("请选择年龄");
                    }else if (startTime.getText().toString().equals("请选择开始时间")){
                        PrintUtil.toastMakeText("请选择开始时间");
                    }else if (endTime.getText().toString().equals("请选择结束时间")){
                        PrintUtil.toastMakeText("请选择结束时间");
                    }else if(TimeUtil.dateToLongB(startTime.getText().toString())
                            >=TimeUtil.dateToLongB(endTime.getText().toString())) {
                        PrintUtil.toastMakeText("结束时间不能小于开始时间");
                    }else {
                        startListener.onClick(v);
                    }
                }
            } else if (v == typeTv) {
                if (typeListener != null) {
                    typeListener.onClick(v);
                }
            } else if (v == startTime) {
                if (starTimeListener != null) {
                    starTimeListener.onClick(v);
                }
            } else if (v == endTime) {
                if (endTimeListener != null) {
                    endTimeListener.onClick(v);
                }
            } else if (v == locationTv) {
                if (locationListener != null) {
                    locationListener.onClick(v);
                }
            }
        }
    };

    public SiftPopupWindow(GeekActivity mActivity) {
        super(mActivity);
        setContentView(R.layout.pop_pick, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        startTv.setOnClickListener(clickListener);
        typeTv.setOnClickListener(clickListener);
        closeIv.setOnClickListener(clickListener);
        startTime.setOnClickListener(clickListener);
        endTime.setOnClickListener(clickListener);
        locationTv.setOnClickListener(clickListener);

        sexRg.check(R.id.female);
        ageRg.check(R.id.young);

        // Only the shown text gets the prompt; the type field keeps its default, so getType
        // returns that default until setType is called.
        if(typeTv.getText().toString().equals("")){
            typeTv.setText("请选择");
        }

        createOrder();
    }

    private void createOrder(){
        sexRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int i) {
                // The checked button's label decides the code; a label other than these two leaves
                // sex unchanged.
                RadioButton rdo=(RadioButton) SiftPopupWindow.this.findViewById(radioGroup.getCheckedRadioButtonId());
                if (rdo.getText().toString().equals("男")){
                    sex="male";
                }else if (rdo.getText().toString().equals("女")){
                    sex="female";
                }
            }
        });

        ageRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                RadioButton rb = (RadioButton) findViewById(group.getCheckedRadioButtonId());
                // Ages are cut from the label at fixed positions, so it must hold two-digit ages
                // at indices 0-1 and 3-4; for example, the label 18-25 gives beginAge 18 and
                // endAge 25.
                beginAge = rb.getText().toString().substring(0,2);
                endAge = rb.getText().toString().substring(3,5);
            }
        });
    }

    public void setStartListener(View.OnClickListener l) {
        this.startListener = l;
    }

    public void setTypeListener(View.OnClickListener typeListener) {
        this.typeListener = typeListener;
    }

    public void setLocationListener(View.OnClickListener locationListener) {
        this.locationListener = locationListener;
    }

    public void setStartTimeListener(View.OnClickListener starTimeListener) {
        this.starTimeListener = starTimeListener;
    }

    public void setEndTimeListener(View.OnClickListener endTimeListener) {
        this.endTimeListener = endTimeListener;
    }

    public void setStartTime(String time) {
        this.time = time;
        startTime.setText(time);
    }

    public void setEndTime(String time) {
        this.time = time;
        endTime.setText(time);
    }

    public void setType(String type) {
        this.type = type;
        typeTv.setText(type);
    }

    /**
     * The location is only shown in the view, not kept in a field.
     */
    public void setLocation(String location) {
        locationTv.setText(location);
    }

    /**
     * Read from the view, so this returns whatever text the view shows, including any prompt.
     */
    public String getStartTime() {
        return startTime.getText().toString();
    }

    public String getEndTime() {
        return endTime.getText().toString();
    }

    public String getType() {
        return type;
    }

    public String getSex() {
        return sex;
    }

    public String getBeginAge() {
        return beginAge;
    }

    public String getEndAge() {
        return endAge;
    }

    /**
     * Maps the current type label to a profession code and returns it; an unknown label leaves the
     * previous code in place, which is null if none was mapped before. For example, type 学生 gives
     * student.
     */
    public String setProfession() {
        if(type!=null) {
            if (type.equals("学生")) {
               profession="student";
            } else if (type.equals("网红")) {
                profession="onlinecelebrity";
            } else if (type.equals("在职白领")) {
                profession="workingwomen";
            } else if (type.equals("明星")) {
                profession="stars";
            }else if(type.equals("全部")){
                profession="all";
            }
        }
        return profession;
    }
}
