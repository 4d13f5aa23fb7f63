/*
 * Shows a month calendar of scheduled orders and lists the orders of a tapped day. Each time a
 * month is shown, initData asks OrderBo.plan for that month's orders using a "yyyy-MM" key, stores
 * them in dateList and marks their start days through a DayDecorator. Tapping a day filters
 * dateList into detailList by matching the day against the first ten characters of each start
 * time. The adapter renders only detailList, so the network callback, the calendar listeners and
 * the adapter all meet in these shared lists.
 */
package com.garvorix.cengceng.control.main_job;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alranex.android.geek.dialog.WaitDialog;
import com.alranex.android.geek.http.Result;
import com.alranex.android.geek.utils.TimeUtil;
import com.alranex.android.geek.view.FindViewById;
import com.garvorix.cengceng.BaseActivity;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.bo.NewResultCallBack;
import com.garvorix.cengceng.bo.OrderBo;
import com.garvorix.cengceng.entity.Order;
import com.garvorix.cengceng.view.DayDecorator;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
import com.prolificinteractive.materialcalendarview.format.DateFormatTitleFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

/**
 * 日程安排的日历界面
 */
public class CalendarActivity extends BaseActivity {

	@FindViewById(id = R.id.pop_calendar_mcv)
	private MaterialCalendarView mCalendarView;

	private MaterialCalendarView.StateBuilder edit;
	/**
	 * Orders of the month loaded last; replaced as a whole on each successful load.
	 */
	private List<Order> dateList = new ArrayList<>();
	/**
	 * Start days handed to the decorator; it is only ever added to, so it keeps the days of every
	 * month loaded so far.
	 */
	private Collection<CalendarDay> dates = new ArrayList<CalendarDay>();
	/**
	 * Orders of the selected day, the only rows the adapter shows.
	 */
	private List<Order> detailList = new ArrayList<>();
	@FindViewById(id = R.id.listview)
	private ListView listview;
	private WaitDialog waitDialog;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calendar);
		// initView must run first because it creates waitDialog, which initData shows immediately.
		initView();
		initData(new SimpleDateFormat("yyyy-MM").format(mCalendarView.getCurrentDate().getDate()));
		// adapter is set up as a field when the activity is built, so initData can already notify
		// it before it is attached here.
		listview.setAdapter(adapter);

	}

	private void initView() {
		waitDialog = new WaitDialog(mActivity);

		mCalendarView.setHeaderTextAppearance(R.style.TextAppearance_MaterialCalendarWidget_WeekDayyy);
		mCalendarView.setWeekDayTextAppearance(R.style.TextAppearance_MaterialCalendarWidget_WeekDayyy);
		mCalendarView.setShowOtherDates(4);
		String[] arr = { "日", "一", "二", "三", "四", "五", "六" };
		mCalendarView.setWeekDayLabels(arr);
		mCalendarView.getSelectedDate();
		mCalendarView.setTitleFormatter(new DateFormatTitleFormatter(new SimpleDateFormat("yyyy-MM")));
		edit = mCalendarView.state().edit();
		// Weeks start on Sunday, matching the label order above, and the view pages by whole
		// months.
		edit.setFirstDayOfWeek(Calendar.SUNDAY).setCalendarDisplayMode(CalendarMode.MONTHS).commit();
		mCalendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
			@Override
			public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
				// CalendarDay months are zero-based here, hence the +1; month index 8 becomes 9,
				// is padded to "09", and the key becomes year + "-09".
				int monthh = date.getMonth() + 1;
				String s = "";
				if (monthh < 10) {
					s = "0" + monthh;
				} else {
					s = String.valueOf(monthh);
				}
				String currentMonth = date.getYear() + "-" + s;
				initData(currentMonth);
			}
		});

		// 点击日期回调
		mCalendarView.setOnDateChangedListener(new OnDateSelectedListener() {
			@Override
			public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
				// Only a selection rebuilds the list; a deselection leaves the previous day's
				// orders shown.
				if (selected) {
					detailList.clear();
					String dayy = "", monthh = "";
					if (date.getDay() < 10) {
						dayy = "0" + date.getDay();
					} else {
						dayy = String.valueOf(date.getDay());
					}

					// Testing the zero-based month against 9 is the same as testing the one-based
					// month against 10; for example, index 0 with day 5 yields year + "-01-05".
					if (date.getMonth() < 9) {
						monthh = "0" + (date.getMonth() + 1);
					} else {
						monthh = String.valueOf(date.getMonth() + 1);
					}
					String currentDate = date.getYear() + "-" + monthh + "-" + dayy;
					for (int i = 0; i < dateList.size(); i++) {
						// Every beginTime must have at least ten characters, the first ten in
						// yyyy-MM-dd form; a shorter one makes substring throw.
						if (currentDate.equals(dateList.get(i).getBeginTime().substring(0, 10))) {
							detailList.add(dateList.get(i));
						}
					}
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return detailList.size();
		}

		@Override
		public Object getItem(int i) {
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			// Inflates a row only when no recycled view is given; a recycled view already holds
			// its ViewHolder in its tag.
			if (view == null) {
				view = mInflater.inflate(R.layout.item_schedule, null);
				viewHolder = new ViewHolder(view);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			viewHolder.name.setText(detailList.get(i).getNickName());
			String t = "";
			// Order type codes not listed here leave the type label empty.
			if (detailList.get(i).getOrderType().equals("aboumeal")) {
				t = "约吃饭";
			} else if (detailList.get(i).getOrderType().equals("aboutea")) {
				t = "约喝茶";
			} else if (detailList.get(i).getOrderType().equals("aboucoffee")) {
				t = "约咖啡";
			} else if (detailList.get(i).getOrderType().equals("abousing")) {
				t = "约唱歌";
			} else if (detailList.get(i).getOrderType().equals("aboumovie")) {
				t = "约电影";
			}
			viewHolder.type.setText(t);
			viewHolder.mobile.setText(detailList.get(i).getMobileNo());
			// Shows the raw begin and end strings joined by a separator, without reformatting.
			viewHolder.time.setText(detailList.get(i).getBeginTime() + "至" + detailList.get(i).getEndTime());
			viewHolder.location.setText(detailList.get(i).getAddress());
			return view;
		}

		class ViewHolder {
			TextView name, time, location, type, mobile;

			public ViewHolder(View view) {
				name = (TextView) view.findViewById(R.id.name);
				time = (TextView) view.findViewById(R.id.time);
				location = (TextView) view.findViewById(R.id.location);
				type = (TextView) view.findViewById(R.id.type);
				mobile = (TextView) view.findViewById(R.id.mobile);
			}
		}
	};

	private void initData(String date) {
		waitDialog.show();
		// Clears the day list and refreshes at once, so the previous day's orders vanish while the
		// new month loads.
		detailList.clear();
		adapter.notifyDataSetChanged();
		OrderBo.plan(date, new NewResultCallBack() {
			@Override
			public void onResultSuccess(int what, Result result) {
				if (result.isSuccess()) {
					dateList = result.getListObj(Order.class);
					for (int i = 0; i < dateList.size(); i++) {
						String beginDate = dateList.get(i).getBeginTime();
						// Each start time is parsed by TimeUtil.parseDate to find the calendar day
						// to mark.
						dates.add(CalendarDay.from(TimeUtil.parseDate(beginDate)));
					}
					// A new decorator is added on every successful load, each built over the whole
					// accumulated dates collection.
					mCalendarView.addDecorator(new DayDecorator(mActivity, dates));
				} else {
					result.printErrorMsg();
				}
				// Runs in both branches, so the wait dialog closes after success or error.
				waitDialog.dismiss();
			}
		});
	}
}
