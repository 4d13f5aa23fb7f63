/*
 * Shows a three-column grid of round tiles for picking one profile attribute, chosen by the
 * integer intent extra "flag": 1 star sign, 2 interests, 3 role, 4 type and 5 specialties.
 * initView sets the title and seeds checkStates with one false entry per option. initData then
 * marks options preselected by intent extras, or for flag 2 loads the interest list from the
 * server. The adapter draws each tile from checkStates and toggles it on tap. The confirm button
 * turns checked indexes into codes from parallel arrays, sends them through UserBo and closes on
 * success. Flag 2 also has an edit/delete mode backed by deleteStates.
 */
package com.garvorix.cengceng.control.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alranex.android.geek.dialog.WaitDialog;
import com.alranex.android.geek.http.Result;
import com.alranex.android.geek.utils.PrintUtil;
import com.alranex.android.geek.view.FindViewById;
import com.garvorix.cengceng.BaseActivity;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.bo.NewResultCallBack;
import com.garvorix.cengceng.bo.UserBo;
import com.garvorix.cengceng.cache.UserCache;
import com.garvorix.cengceng.dialog.AddDialog;
import com.garvorix.cengceng.entity.User;

import java.util.ArrayList;
import java.util.List;

/**
 * 星座、兴趣、身份、类型、特长选择
 */

public class CirclePickActivity extends BaseActivity {


    /**
     * Used both as the flag values 1 and 2 and as the view types that getItemViewType returns, so
     * TYPE_ADD means "interest screen" in some checks and "add tile" in others.
     */
    public static final int TYPE_TEXT=1;
    public static final int TYPE_ADD=2;

    @FindViewById(id=R.id.recyclerView)
    private RecyclerView recyclerView;
    @FindViewById(id=R.id.title)
    private TextView titleTv;
    @FindViewById(id=R.id.edit)
    private TextView editTv;
    @FindViewById(id=R.id.confirm)
    private TextView confirmTv;

    /**
     * Created in initView. Every state change redraws the whole grid through notifyDataSetChanged
     * on it.
     */
    private Adapter mAdapter;
    /**
     * Read from the intent in both initView and initData. Every branch below compares against 1 to
     * 5.
     */
    private int flag;
    private AddDialog addDialog;
    /**
     * Scratch string shared by both click handlers. It holds either one selected code or
     * semicolon-joined ids, and it is reset only in the flag 2, delete and flag 5 paths.
     */
    private String what="";
    /**
     * Either "choose" or "delete". The adapter reads it only on the interest screen, and the edit
     * button and a successful delete switch it.
     */
    private String mode="choose";
    private WaitDialog waitDialog;

    /**
     * Display labels. The same index in constellation is the code sent to the server, so the label
     * at index 4 is submitted as "leo".
     */
    private String[] zodiac={"白羊座","金牛座","双子座","巨蟹座","狮子座","处女座",
                            "天秤座","天蝎座","射手座","摩羯座","水瓶座","双鱼座"};
    private String[] constellation={"aries","taurus","gemini","cancer","leo","virgo",
                            "libra","scorpio","sagittarius","capricorn","aquarius","pisces"};
    /**
     * Interests from the server for flag 2. Tile position p shows interest p-1, because position 0
     * is the add tile.
     */
    private List<User> interest=new ArrayList<>();
    /**
     * Labels shown for flag 3. The intent extra "role" is matched against them, and the code at
     * the same index in position is submitted.
     */
    private String[] role={"学生","白领","Boss","自由职业者"};
    private String[] position={"students","white","boss","freelance"};
    /**
     * Type labels for accounts whose cached type is "user"; type_anchor is used for all others.
     * Indexes line up with profession and profession_anchor, so index 0 of type submits "all".
     */
    private String[] type={"全部","学生","网红","在职白领","明星"};
    private String[] type_anchor={"学生","网红","在职白领","明星"};
    private String[] profession={"all","student","onlinecelebrity","workingwomen","stars"};
    private String[] profession_anchor={"student","onlinecelebrity","workingwomen","stars"};
    /**
     * Labels shown for flag 5. The code at the same index in specialty is what gets submitted and
     * what the "talent" extra is matched against.
     */
    private String[] talent={"约吃饭","约喝茶","约咖啡","约K歌","约电影"};
    private String[] specialty={"aboumeal","aboutea","aboucoffee","abousing","aboumovie"};

    /**
     * Maps option index to checked (for flag 2, interest index, which is tile position minus one).
     * Keys are always put as 0..n-1, so valueAt(i) and get(i) refer to the same option, which the
     * setValueAt calls in the adapter rely on.
     */
    private SparseArray<Boolean> checkStates=new SparseArray<>();
    /**
     * Interest index to "marked for deletion", used only for flag 2 and rebuilt on each interest
     * load.
     */
    private SparseArray<Boolean> deleteStates=new SparseArray<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle);
        initView();
        initData();
        editTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first tap only enters delete mode and redraws, so every interest tile shows
                // its delete checkbox.
                if(editTv.getText().toString().equals("编辑")){//编辑
                    editTv.setText("删除");
                    mode="delete";
                    mAdapter.notifyDataSetChanged();
                }else{//删除
                    // The second tap collects the ids of the marked interests and joins them with
                    // ';'. Marked ids 7 and 9 give "7;9;", and the substring below trims it to
                    // "7;9".
                    what="";
                    for(int i=0;i<deleteStates.size();i++){
                        if (deleteStates.valueAt(i)){
                            what+=interest.get(i).getId()+";";
                        }
                    }

                    // With nothing marked, nothing is sent and the screen stays in delete mode.
                    if(what.length()>0){
                        String ids=what.substring(0,what.length()-1);
                        waitDialog.show();
                        UserBo.interestDelete(ids, new NewResultCallBack() {
                            @Override
                            public void onResultSuccess(int what, Result result) {
                                // On success it goes back to choose mode and reloads through
                                // initData, which rebuilds both state arrays from the new list.
                                if(result.isSuccess()){
                                    PrintUtil.toastMakeText("删除兴趣成功");
                                    editTv.setText("编辑");
                                    mode="choose";
                                    initData();
                                }else{
                                    result.printErrorMsg();
                                }
                                // The wait dialog is closed on both outcomes so a failed request
                                // does not leave it showing.
                                waitDialog.dismiss();
                            }
                        });
                    }else{
                        PrintUtil.toastMakeText("至少选择一个兴趣");
                    }

                }
            }
        });
        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(flag==TYPE_TEXT) {
                    // The grid is single-choice (the tile handler sets exactly one entry true, and
                    // preselection matches one unique label), so this loop finds at most one
                    // checked index.
                    for (int i=0;i< checkStates.size();i++){
                        if(checkStates.valueAt(i)){
                            what=constellation[i];
                        }
                    }
                    //提交星座
                    waitDialog.show();
                    // Accounts cached as "user" save the code through updateInfo and the rest
                    // through updateAnchorInfo. The code goes in the third argument in both calls.
                    if(UserCache.getType().equals("user")){
                        UserBo.updateInfo(null, null,
                                what, null, null, null, new NewResultCallBack() {
                            @Override
                            public void onResultSuccess(int what, Result result) {
                                if (result.isSuccess()) {
                                    PrintUtil.toastMakeText("修改成功");
                                    finish();
                                } else {
                                    result.printErrorMsg();
                                }
                                waitDialog.dismiss();
                            }
                        });
                    }else{
                        UserBo.updateAnchorInfo(null, null,
                                what, null,null,null,null, null, new NewResultCallBack() {
                            @Override
                            public void onResultSuccess(int what, Result result) {
                                if (result.isSuccess()) {
                                    PrintUtil.toastMakeText("修改成功");
                                    finish();
                                } else {
                                    result.printErrorMsg();
                                }
                                waitDialog.dismiss();
                            }
                        });
                    }

                }else if(flag==TYPE_ADD){
                    // Unlike deletion, this submits the ids of every checked interest, joined with
                    // ';' and trimmed of the last separator the same way.
                    what="";
                    for(int i=0;i<checkStates.size();i++){
                        if(checkStates.valueAt(i)){
                            what+=interest.get(i).getId()+";";
                        }
                    }
                    if(what.length()>0){
                        String ids=what.substring(0,what.length()-1);
                        waitDialog.show();
                        // On success the screen closes. On failure it stays open with the current
                        // checks.
                        UserBo.cancelSave(ids, new NewResultCallBack() {
                            @Override
                            public void onResultSuccess(int what, Result result) {
                                if(result.isSuccess()){
                                    PrintUtil.toastMakeText("修改成功");
                                    finish();
                                }else{
                                    result.printErrorMsg();
                                }
                                waitDialog.dismiss();
                            }
                        });
                    }else{
                        PrintUtil.toastMakeText("至少选择一个兴趣");
                    }

                }else if (flag==3){
                    //提交身份
                    for (int i=0;i< checkStates.size();i++){
                        if(checkStates.valueAt(i)){
                            // The role code, not its label, is sent. It goes through updateInfo in
                            // the fourth argument whatever the cached account type is.
                            what=position[i];
                        }
                    }
                    waitDialog.show();
                    UserBo.updateInfo(null, null,
                            null ,what,null,null,new NewResultCallBack() {
                        @Override
                        public void onResultSuccess(int what, Result result) {
                            if (result.isSuccess()) {
                                PrintUtil.toastMakeText("修改成功");
                                finish();
                            } else {
                                result.printErrorMsg();
                            }
                            waitDialog.dismiss();
                        }
                    });
                }else if(flag==4){
                    //提交类型
                    if(UserCache.getType().equals("user")){
                        for (int i=0;i< checkStates.size();i++){
                            if(checkStates.valueAt(i)){
                                what=profession[i];
                            }
                        }
                    }else{
                        for (int i=0;i< checkStates.size();i++){
                            if(checkStates.valueAt(i)){
                                what=profession_anchor[i];
                            }
                        }
                    }

                    // An empty code shows a toast and sends nothing.
                    if(what.length()<1){
                        PrintUtil.toastMakeText("请选择选择一个类型");
                    }else{
                        // When the caller passed a "back" extra, the code is handed back as the
                        // "type" result extra with RESULT_OK instead of being saved here.
                        if(getIntent().getStringExtra("back")!=null){
                            Intent intent=new Intent();
                            intent.putExtra("type",what);
                            setResult(RESULT_OK,intent);
                            finish();
                        }else{
                            waitDialog.show();
                            UserBo.updateAnchorInfo(null,null,
                                    null,what,null,null,null,null,new NewResultCallBack(){
                                        @Override
                                        public void onResultSuccess(int what, Result result) {
                                            if(result.isSuccess()){
                                                PrintUtil.toastMakeText("修改成功");
                                                finish();
                                            }else{
                                                result.printErrorMsg();
                                            }
                                            waitDialog.dismiss();
                                        }
                                    });
                        }
                    }

                }else if(flag==5){
                    //提交特长
                    what="";
                    // Multi-choice: each checked index adds its code and a ';'. Picking indexes 0
                    // and 2 gives "aboumeal;aboucoffee;", which is trimmed before sending.
                    for(int i=0;i<checkStates.size();i++){
                        if (checkStates.valueAt(i)){
                            what+=specialty[i]+";";
                        }
                    }

                    // Any checked code makes the joined string longer than one character, so this
                    // is the "nothing picked" check.
                    if(what.length()>1){
                        String ids=what.substring(0,what.length()-1);
                        waitDialog.show();
                        UserBo.updateSpecial(ids, new NewResultCallBack() {
                            @Override
                            public void onResultSuccess(int what, Result result) {
                                if(result.isSuccess()){
                                    PrintUtil.toastMakeText("修改成功");
                                    finish();
                                }else{
                                    result.printErrorMsg();
                                }
                                waitDialog.dismiss();
                            }
                        });
                    }else{
                        PrintUtil.toastMakeText("至少选择一个特长");
                    }

                }
            }
        });
    }

    /**
     * Runs after initView and again after each interest save or delete. Flags 1, 3 and 4 get a
     * display label in an extra and mark the index with the equal label. Flag 5 gets codes, and
     * flag 2 asks the server.
     */
    private void initData() {
        flag=getIntent().getIntExtra("flag",-1);
        // TextUtils.isEmpty guards the equals calls below against a missing extra.
        if(flag==TYPE_TEXT && !TextUtils.isEmpty(getIntent().getStringExtra("zodiac"))){
            //星座属性
            String checked=getIntent().getStringExtra("zodiac");
            for(int i=0;i<zodiac.length;i++){
                if(checked.equals(zodiac[i])){
                    checkStates.put(i,true);
                }
            }
        }
        if(flag==TYPE_ADD){
            //获取兴趣
            waitDialog.show();
            UserBo.getInterestList(new NewResultCallBack() {
                @Override
                public void onResultSuccess(int what, Result result) {
                    if(result.isSuccess()){
                        // The list is replaced on every load. Interests whose getStuendtReson is
                        // "normal" start checked, and none start marked for deletion. The states
                        // are cleared first, so no key outlives a list that shrank.
                        interest=result.getListObj(User.class);
                        checkStates.clear();
                        deleteStates.clear();
                        for (int i = 0; i < interest.size(); i++) {
                            deleteStates.put(i,false);
                            if(interest.get(i).getStuendtReson().equals("normal")){
                                checkStates.put(i,true);
                            }else{
                                checkStates.put(i,false);
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                    }else{
                        result.printErrorMsg();
                    }
                    waitDialog.dismiss();
                }
            });
        }

        // Only an exact label match marks a tile. An unknown label leaves every role unchecked.
        if(flag==3 && !TextUtils.isEmpty(getIntent().getStringExtra("role"))){
            String checked=getIntent().getStringExtra("role");
            for(int i=0;i<role.length;i++){
                if(checked.equals(role[i])){
                    checkStates.put(i,true);
                }
            }
        }

        if(flag==4 && !TextUtils.isEmpty(getIntent().getStringExtra("type"))){
            String checked=getIntent().getStringExtra("type");
            // Matching uses the same array the adapter will display for this account type, so the
            // marked index is the tile that shows the label.
            if(UserCache.getType().equals("user")) {
                for (int i = 0; i < type.length; i++) {
                    if (checked.equals(type[i])) {
                        checkStates.put(i, true);
                    }
                }
            }else{
                for (int i = 0; i < type_anchor.length; i++) {
                    if (checked.equals(type_anchor[i])) {
                        checkStates.put(i, true);
                    }
                }
            }
        }

        if (flag==5 && getIntent().getSerializableExtra("talent")!=null){
            // The extra is expected to be a serializable list of specialty entries. Each entry's
            // getContent is compared with the code array specialty, not the labels, and every
            // match is checked.
            List<User.AnchorSpecialtyList> talentList
                    = (List<User.AnchorSpecialtyList>) getIntent().getSerializableExtra("talent");
            for(int i=0;i<talentList.size();i++){
                for(int j=0;j<specialty.length;j++){
                    if(talentList.get(i).getContent().equals(specialty[j])){
                        checkStates.put(j,true);
                    }
                }
            }
        }
    }

    private void initView() {
        // Reads flag itself because it runs before initData, and the title, seeding and adapter
        // all depend on it.
        flag=getIntent().getIntExtra("flag",-1);

        if(flag==TYPE_TEXT){
            titleTv.setText("选择星座");
        }else if(flag==TYPE_ADD){
            editTv.setVisibility(View.VISIBLE);
            titleTv.setText("兴趣");
        }else if(flag==3){
            titleTv.setText("选择身份");
        }else if(flag==4){
            titleTv.setText("选择类型");
        }else if(flag==5){
            titleTv.setText("选择特长");
        }

        // Seeding one false entry per option makes every index exist before binding, since the
        // adapter reads checkStates.get(position) as a boolean. Flag 2 is seeded later, when its
        // list arrives.
        if(flag==TYPE_TEXT){
            for (int i=0;i<zodiac.length;i++){
                checkStates.put(i,false);
            }
        }else if(flag==3){
            for (int i=0;i<role.length;i++){
                checkStates.put(i,false);
            }
        }else if(flag==4){
            if(UserCache.getType().equals("user")) {
                for (int i = 0; i < type.length; i++) {
                    checkStates.put(i, false);
                }
            }else{
                for (int i = 0; i < type_anchor.length; i++) {
                    checkStates.put(i, false);
                }
            }
        }else if(flag==5){
            for (int i=0;i<talent.length;i++){
                checkStates.put(i,false);
            }
        }

        // Three tiles per row. The adapter is kept in mAdapter for the redraws done by the
        // handlers.
        recyclerView.setLayoutManager(new GridLayoutManager(this,3));
        recyclerView.setAdapter(mAdapter = new Adapter());

        // Both dialogs are built here, before initData or any click can use them.
        addDialog = new AddDialog(mActivity);
        waitDialog=new WaitDialog(mActivity);
    }

    /**
     * One tile per option of the current flag. On the interest screen, tile 0 is the add tile and
     * tile p stands for interest p-1.
     */
    class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder>{


        @Override
        public Adapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the grid lays the tile out with default layout params.
            return new MyViewHolder(mInflater.inflate(R.layout.item_circle,null,false));
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            if(flag==TYPE_ADD){
                // Position 0 is the add tile and has no entry in checkStates, so only later
                // positions look up their state at position-1.
                if(getItemViewType(position)==TYPE_ADD){
                    holder.circle.setBackgroundResource(R.mipmap.ic_circle_add);
                }else{
                    if(checkStates.get(position-1)){
                        holder.circle.setBackgroundResource(R.mipmap.ic_circle_checked);
                    }else{
                        holder.circle.setBackgroundResource(R.mipmap.ic_circle_unchecked);
                    }
                    // Choose mode hides the delete checkbox and allows taps. Delete mode shows it
                    // and makes the tile unclickable, so checks can't change while interests are
                    // being marked.
                    if(mode.equals("choose")){
                        holder.delete.setVisibility(View.GONE);
                        holder.circle.setClickable(true);
                    }else if(mode.equals("delete")){
                        holder.delete.setVisibility(View.VISIBLE);
                        holder.circle.setClickable(false);
                    }
                }
            }else{
                if(checkStates.get(position)){
                    holder.circle.setBackgroundResource(R.mipmap.ic_circle_checked);
                }else{
                    holder.circle.setBackgroundResource(R.mipmap.ic_circle_unchecked);
                }
            }
            if(flag==TYPE_TEXT){
                holder.circle.setText(zodiac[position]);
            }else if(flag==TYPE_ADD){
                // The add tile only gets its background; no text is set.
                if(getItemViewType(position)==TYPE_ADD){
                    holder.circle.setBackgroundResource(R.mipmap.ic_circle_add);
                }else{
                    holder.circle.setText(interest.get(position-1).getContent());
                }
            }else if(flag==3){
                holder.circle.setText(role[position]);
            }else if(flag==4){
                if(UserCache.getType().equals("user")){
                    holder.circle.setText(type[position]);
                }else{
                    holder.circle.setText(type_anchor[position]);
                }
            }else if(flag==5){
                holder.circle.setText(talent[position]);
            }

            // The listener keeps the position it was bound at. The full redraw after each change
            // rebinds every tile, so positions stay current.
            holder.circle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(flag==TYPE_ADD){
                        if(getItemViewType(position)==TYPE_ADD){
                            // A new save listener is installed each time the add tile is tapped,
                            // before the dialog is shown.
                            addDialog.setSaveListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    //保存
                                    String word=addDialog.getWord();
                                    // An empty word shows a toast and leaves the dialog open.
                                    if(TextUtils.isEmpty(word)){
                                        PrintUtil.toastMakeText("请输入您的兴趣");
                                    }else{
                                        waitDialog.show();
                                        // On success the list reloads through initData, which
                                        // replaces all interest checks with the server's, and the
                                        // dialog closes. On failure the dialog stays open so the
                                        // word can be retried.
                                        UserBo.interestSave(word, new NewResultCallBack() {
                                            @Override
                                            public void onResultSuccess(int what, Result result) {
                                                if(result.isSuccess()){
                                                    PrintUtil.toastMakeText("保存成功");
                                                    initData();
                                                    addDialog.dismiss();
                                                }else{
                                                    result.printErrorMsg();
                                                }
                                                waitDialog.dismiss();
                                            }
                                        });
                                    }
                                }
                            });
                            addDialog.show();
                        }else{
                            // Taps on interest tiles change checks only in choose mode.
                            if(mode.equals("choose")){
                                if (!checkStates.get(position-1)) {
                                    checkStates.setValueAt(position - 1, true);
                                } else {
                                    checkStates.setValueAt(position - 1, false);
                                }
                            }
                        }
                    }else if(flag==5){
                        // Specialties toggle one at a time, so any number can be checked.
                        if (!checkStates.get(position)) {
                            checkStates.setValueAt(position, true);
                        } else {
                            checkStates.setValueAt(position, false);
                        }
                    }else{
                        // The other flags are single-choice: tapping role tile 2 leaves index 2
                        // true and every other index false.
                        for(int i=0;i<checkStates.size();i++){
                            if(i==position){
                                checkStates.setValueAt(i,true);
                            }else{
                                checkStates.setValueAt(i,false);
                            }
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });

            // The tick is bound from deleteStates with no listener attached, so a recycled tile
            // neither shows nor writes the tick of the interest it showed before.
            holder.delete.setOnCheckedChangeListener(null);
            holder.delete.setChecked(flag==TYPE_ADD && position>0 && deleteStates.get(position-1));
            holder.delete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Writes the tick to interest position-1, the same index the delete handler
                    // reads when building the id list.
                    deleteStates.setValueAt(position-1,b);
                }
            });

        }

        @Override
        public int getItemCount() {
            int count=-1;
            if(flag==TYPE_TEXT){
                count=zodiac.length;
            } else if(flag==TYPE_ADD){
                count=interest.size()+1;
            } else if(flag==3){
                count=role.length;
            }else if(flag==4){
                if(UserCache.getType().equals("user")){
                    count=type.length;
                }else{
                    count=type_anchor.length;
                }
            }else if(flag==5){
                count=talent.length;
            }

            return count;
        }

        @Override
        public int getItemViewType(int position) {
              if(position==0){
                    return TYPE_ADD;
              }else{
                    return TYPE_TEXT;
              }
        }

        /**
         * Holds the tile label and its delete checkbox, looked up once when the tile is created.
         */
        class MyViewHolder extends RecyclerView.ViewHolder{

            TextView circle;
            CheckBox delete;

            public MyViewHolder(View view){
                super(view);
                circle = (TextView) view.findViewById(R.id.circle);
                delete = (CheckBox) view.findViewById(R.id.delete);
            }
        }
    }
}
