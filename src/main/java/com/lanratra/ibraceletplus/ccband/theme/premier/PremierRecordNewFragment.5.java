package com.lanratra.ibraceletplus.ccband.theme.premier;
import android.app.Fragment;
import android.util.Log;
import com.lanratra.ibraceletplus.ccband.BleFragmentActivity;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.utils.HealthHistoryItem;
import com.lanratra.ibraceletplus.ccband.utils.SleepHistoryItem;
import com.lanratra.ibraceletplus.ccband.utils.SportHistory;
import com.lanratra.ibraceletplus.ccband.utils.SportHistoryItem;
import com.lanratra.ibraceletplus.ccband.widget.newChartEntity;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Weekly record charts. The Chart_ and _averageData fields hold the latest results written by
 * refreshChartDataWeek.
 */
public class PremierRecordNewFragment extends Fragment {
    private IBraceletplusSQLiteHelper iBraceletplusHelper;
    private PremierMainActivity mainActivity;

    // 设备
    private String macid = "";
    // 用户
    private String uid = "";
    private String startPastTime;
    private String endTime;

    private int Chart_Step_week;
    private int chartHeight;
    private int Chart_Deep_week;
    private int Chart_Total_week;
    private int Total_week_averageData;
    private int Deep_week_averageData;
    private int Cal_week_averageData;
    private int Chart_Cal_week;
    private int Dis_week_averageData;
    private int Chart_Dis_week;
    private int Steps_week_averageData;

    /**
     * Shown as the heart-rate chart's last value until replaced; bloodpressure plays the same role
     * for type 11.
     */
    private String heartRate = "--";
    private String bloodpressure = "-/-";
    private String curDate;

    /**
     * Fills chartData and the three maps with nine slots for the past week. Slots 0 and 8 pad the
     * ends, and slots 1 to 7 hold the seven days ending today. It also writes the weekly totals
     * and averages into fields, which the switch at the end reads. The step and sleep maps are
     * always filled; the health map is filled only for types 9 and 11.
     */
    private void refreshChartDataWeek(int chartActivityType, newChartEntity chartData, List<String> hList,
                                      List<String> hAxis, HashMap<String, SportHistoryItem> alHistoryItem_step,
                                      HashMap<String, SleepHistoryItem> alHistoryItem_sleep,
                                      HashMap<String, HealthHistoryItem> alHistoryItem_health) {

        chartData.scale = 7;
        chartData.scale2 = 1;
        chartData.row_height = chartHeight;
        chartData.row_weight = 13;
        chartData.padding_weight = 8;

        int curHour2 = Integer.parseInt(getDayTime(0)) + 1;

        // Nine axis entries. The first is getDayTime(7), the next seven run from getDayTime(6) to
        // today, and the last is today's value plus one. Only the two outer entries carry 0 in the
        // last field. Their order must match the j slots assigned in the loops below.
        hList.add(Integer.parseInt(getDayTime(7)) + "," + Integer.parseInt(getDayTime(7)) + "," + "0");
        hList.add(Integer.parseInt(getDayTime(6)) + "," + Integer.parseInt(getDayTime(6)) + "," + "1");
        hList.add(Integer.parseInt(getDayTime(5)) + "," + Integer.parseInt(getDayTime(5)) + "," + "1");
        hList.add(Integer.parseInt(getDayTime(4)) + "," + Integer.parseInt(getDayTime(4)) + "," + "1");
        hList.add(Integer.parseInt(getDayTime(3)) + "," + Integer.parseInt(getDayTime(3)) + "," + "1");
        hList.add(Integer.parseInt(getDayTime(2)) + "," + Integer.parseInt(getDayTime(2)) + "," + "1");
        hList.add(Integer.parseInt(getDayTime(1)) + "," + Integer.parseInt(getDayTime(1)) + "," + "1");
        hList.add(Integer.parseInt(getDayTime(0)) + "," + Integer.parseInt(getDayTime(0)) + "," + "1");
        hList.add(curHour2 + "," + curHour2 + "," + "0");

        chartData.hList = hList;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");

        ParsePosition pos = new ParsePosition(0);
        Date strtodate = sdf.parse(curDate, pos);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(strtodate);
        calendar.add(Calendar.MONTH, 1);

        int count = 0;
        SportHistory historyItems = IBraceletplusSQLiteHelper.getSportHistory(iBraceletplusHelper, "sport_history_statistic_day", uid, macid,
                1, startPastTime, endTime);
        Log.i("mytest", "week startPastTime :" + startPastTime + " , endTime :" + endTime);
        HashMap<String, SportHistoryItem> mHashMap = historyItems.getAlHistoryItem();
        Iterator<Map.Entry<String, SportHistoryItem>> entries = mHashMap.entrySet().iterator();
        // Goals are read as stored strings, with defaults 10000, 6000 and 300. A non-numeric
        // stored value throws NumberFormatException here.
        int goal_steps = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_step", String.valueOf(10000)));// 目标值
        int goal_distance = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_distance", String.valueOf(6000)));// 目标值
        int goal_calorie = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_calorie", String.valueOf(300)));// 目标值
        // Maxima start at 1 rather than 0, so the rate divisions below never divide by zero, even
        // when every day has 0 steps.
        int maxSteps = 1;
        int maxDistances = 1;
        int maxCalories = 1;
        while (entries.hasNext()) {
            Map.Entry<String, SportHistoryItem> entry = entries.next();
            int steps = entry.getValue().getStep();
            if (steps > maxSteps) {
                maxSteps = steps;
            }

            int distance = BleFragmentActivity.calcDistance(steps);
            int calorie = BleFragmentActivity.calcCalorie(steps);
            if (distance > maxDistances) {
                maxDistances = distance;
            }
            if (calorie > maxCalories) {
                maxCalories = calorie;
            }
        }
        entries = mHashMap.entrySet().iterator();
        int datas[] = new int[9];
        // 距离
        int datas2[] = new int[9];
        // 卡路里
        int datas3[] = new int[9];
        int goals[] = new int[9];
        int goals2[] = new int[9];

        int goals3[] = new int[9];
        int rates[] = new int[9];
        int rates2[] = new int[9];
        int rates3[] = new int[9];
        // These totals are fields, so they are reset on every call before summing.
        Chart_Step_week = 0;
        while (entries.hasNext()) {
            Map.Entry<String, SportHistoryItem> entry = entries.next();
            String time = entry.getKey();
            int steps = entry.getValue().getStep();
            int distance = mainActivity.calcDistance(steps);
            int calorie = mainActivity.calcCalorie(steps);
            Chart_Step_week += steps;
            // Only the third dash-separated field of the key is compared with getDayTime(0..6).
            // Today maps to slot 7, getDayTime(6) to slot 1, and any other value to slot 0. A
            // later record for the same slot overwrites an earlier one.
            int month = Integer.valueOf(time.split("-")[2]);
            int j = 0;

            if (month == Integer.parseInt(getDayTime(0))) {
                j = 7;
            } else if (month == Integer.parseInt(getDayTime(1))) {
                j = 6;
            } else if (month == Integer.parseInt(getDayTime(2))) {
                j = 5;
            } else if (month == Integer.parseInt(getDayTime(3))) {
                j = 4;
            } else if (month == Integer.parseInt(getDayTime(4))) {
                j = 3;
            } else if (month == Integer.parseInt(getDayTime(5))) {
                j = 2;
            } else if (month == Integer.parseInt(getDayTime(6))) {
                j = 1;
            } else {
                j = 0;
            }

            datas[j] = steps;
            datas2[j] = distance;
            datas3[j] = calorie;

            // Percent of the daily goal, truncated: 7500 of 10000 gives 75.
            goals[j] = (steps * 100) / goal_steps;
            try {
                // A zero distance goal throws ArithmeticException, which is caught so that this
                // slot's goal rate reads 0.
                goals2[j] = (distance * 100) / goal_distance;
            } catch (Exception e) {
                goals2[j] = 0;
            }
            goals3[j] = (calorie * 100) / goal_calorie;

            // The rate is relative to the best day in the range: 7500 steps with a best day of
            // 15000 gives 50.
            rates[j] = (steps * 100) / maxSteps;
            rates2[j] = (distance * 100) / maxDistances;
            rates3[j] = (calorie * 100) / maxCalories;
            // Averages divide by days with steps, not by seven: 21000 steps over 3 active days
            // gives 7000.
            if (steps != 0) {
                count++;
            }
        }

        // Weekly distance and calories are derived from the weekly step total, not summed from
        // datas2 and datas3.
        Chart_Dis_week = mainActivity.calcDistance(Chart_Step_week);
        Chart_Cal_week = mainActivity.calcCalorie(Chart_Step_week);
        if (count == 0) {
            Steps_week_averageData = 0;
            Cal_week_averageData = 0;
            Dis_week_averageData = 0;
        } else {
            Steps_week_averageData = Chart_Step_week / count;
            Cal_week_averageData = Chart_Cal_week / count;
            Dis_week_averageData = Chart_Dis_week / count;
        }

        for (int i = 0; i < 9; i++) {
            String label = "";
            int data = 0;
            int goal = 0;
            int goal2 = 0;

            int goal3 = 0;
            int rate = 0;
            int rate2 = 0;
            int rate3 = 0;
            // Labels run "1,false" to "9,false" except "5,true". They are the map keys, and all
            // nine are put even when a slot is empty.
            if ((i + 1) % 5 == 0) {
                label = (i + 1) + ",true";
            } else {
                label = (i + 1) + "," + false;
            }
            hAxis.add(label);
            data = datas[i];
            // Negative values are clamped to 0 before they reach the chart item.
            if (data < 0) {
                data = 0;
            }
            int data2 = datas2[i];
            if (data2 < 0) {
                data2 = 0;
            }
            int data3 = datas3[i];
            if (data3 < 0) {
                data3 = 0;
            }
            goal = goals[i];
            if (goal < 0) {
                goal = 0;
            }
            goal2 = goals2[i];
            if (goal2 < 0) {
                goal2 = 0;
            }
            goal3 = goals3[i];
            if (goal3 < 0) {
                goal3 = 0;
            }

            rate = rates[i];
            if (rate < 0) {
                rate = 0;
            }
            rate2 = rates2[i];
            if (rate2 < 0) {
                rate2 = 0;
            }
            rate3 = rates3[i];
            if (rate3 < 0) {
                rate3 = 0;
            }

            SportHistoryItem item = new SportHistoryItem(data, data2, data3, "");
            item.setStepGoalRate(goal);
            item.setDistanceGoalRate(goal2);
            item.setCalorieGoalRate(goal3);
            item.setStepRate(rate);
            item.setDistanceRate(rate2);
            item.setCalorieRate(rate3);
            alHistoryItem_step.put(label, item);

        }

        Calendar cale = Calendar.getInstance();
        cale.set(Calendar.HOUR_OF_DAY, 0);
        cale.set(Calendar.MINUTE, 0);
        Date dates = cale.getTime();
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String start_time = sdf1.format(dates);

        HashMap<String, SleepHistoryItem> mHashMap2 = IBraceletplusSQLiteHelper.getSleepHistory(iBraceletplusHelper,
                "sleep_history_statistic_day", uid, macid, 1, startPastTime, endTime).getAlHistoryItem();

        Iterator<Map.Entry<String, SleepHistoryItem>> entries2 = mHashMap2.entrySet().iterator();
        SleepHistoryItem item;
        String time;
        int goal_sleep = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "goal_sleep", String.valueOf(8)));// 睡眠目标
        int awakes = 1;
        int decs = 1;
        int lights = 1;
        int deeps = 1;
        while (entries2.hasNext()) {
            Map.Entry<String, SleepHistoryItem> entry = entries2.next();
            item = entry.getValue();
            // Per-stage maxima across the returned days start at 1, so the stage rates below never
            // divide by zero.
            if (item.getmAwake() > awakes) {
                awakes = item.getmAwake();
            }
            if (item.getmExtremelyLight() > decs) {
                decs = item.getmExtremelyLight();
            }
            if (item.getmLight() > lights) {
                lights = item.getmLight();
            }
            if (item.getmDeep() > deeps) {
                deeps = item.getmDeep();
            }
        }

        // Reset here for the same reason; they would otherwise accumulate across refreshes.
        Chart_Total_week = 0;
        Chart_Deep_week = 0;

        SleepHistoryItem[] items = new SleepHistoryItem[9];
        int sleepCount = 0;

        entries2 = mHashMap2.entrySet().iterator();
        while (entries2.hasNext()) {

            Map.Entry<String, SleepHistoryItem> entry = entries2.next();
            time = entry.getKey();
            item = entry.getValue();
            // The total includes awake time as well as the three sleep stages.
            int total = item.getmDeep() + item.getmLight() + item.getmAwake() + item.getmExtremelyLight();
            Chart_Total_week += total;

            Chart_Deep_week += item.getmDeep();
            int month = Integer.valueOf(time.split("-")[2]);
            int j = 0;
            if (month == Integer.parseInt(getDayTime(0))) {
                j = 7;
            } else if (month == Integer.parseInt(getDayTime(1))) {
                j = 6;
            } else if (month == Integer.parseInt(getDayTime(2))) {
                j = 5;
            } else if (month == Integer.parseInt(getDayTime(3))) {
                j = 4;
            } else if (month == Integer.parseInt(getDayTime(4))) {
                j = 3;
            } else if (month == Integer.parseInt(getDayTime(5))) {
                j = 2;
            } else if (month == Integer.parseInt(getDayTime(6))) {
                j = 1;
            }
            // The divisor treats goal_sleep as hours and the stage values as seconds. With the
            // default of 8 it is 28800, so 7200 of deep sleep gives a goal rate of 25.
            item.setmAwakeGoalRate((item.getmAwake() * 100) / (goal_sleep * 60 * 60));
            item.setmExtremelyLightGoalRate((item.getmExtremelyLight() * 100) / (goal_sleep * 60 * 60));
            item.setmLightGoalRate((item.getmLight() * 100) / (goal_sleep * 60 * 60));
            item.setmDeepGoalRate((item.getmDeep() * 100) / (goal_sleep * 60 * 60));

            if (awakes <= 0) {
                item.setmAwakeRate(0);
            } else {
                item.setmAwakeRate((item.getmAwake() * 100) / awakes);
            }
            if (decs <= 0) {
                item.setmExtremelyLightRate(0);
            } else {
                item.setmExtremelyLightRate((item.getmExtremelyLight() * 100) / decs);
            }
            if (lights <= 0) {
                item.setmLightRate(0);
            } else {
                item.setmLightRate((item.getmLight() * 100) / lights);
            }
            if (deeps <= 0) {
                item.setmDeepRate(0);
            } else {
                item.setmDeepRate((item.getmDeep() * 100) / deeps);
            }
            // Slots with no sleep record stay null and are still put into alHistoryItem_sleep
            // below, so the chart must accept null items. A record matching none of the seven
            // values keeps j at 0 and lands in slot 0.
            items[j] = item;
            sleepCount++;
        }
        // Sums go from seconds to minutes before averaging. sleepCount counts every returned
        // record, including those that fell into slot 0.
        Chart_Total_week = Chart_Total_week / 60;
        Chart_Deep_week = Chart_Deep_week / 60;
        if (sleepCount == 0) {
            Total_week_averageData = 0;
            Deep_week_averageData = 0;
        } else {
            Total_week_averageData = Chart_Total_week / sleepCount;
            Deep_week_averageData = Chart_Deep_week / sleepCount;
        }

        for (int i = 0; i < 9; i++) {
            String label = "";
            if ((i + 1) % 5 == 0) {
                label = (i + 1) + ",true";
            } else {
                label = (i + 1) + "," + false;
            }
            item = items[i];
            alHistoryItem_sleep.put(label, item);

        }

        if (chartActivityType == 9) { // 心率
            HealthHistoryItem[] items2 = new HealthHistoryItem[9];
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
            Calendar cale2 = Calendar.getInstance();
            // The upper bound is moved one day past today, in yyyy-MM-dd form, so the range
            // reaches past today's records.
            cale2.add(Calendar.DAY_OF_YEAR, 1);
            String endTimeItem = sdf2.format(cale2.getTime());

            // Query kind 1 feeds the heart-rate chart; the blood-pressure branch passes 4.
            ArrayList<HealthHistoryItem> items_p = IBraceletplusSQLiteHelper.getHealthDataHistoryInfo(uid, macid, 1,
                    startPastTime, endTimeItem, "%Y-%m-%d");
            for (int j = 0; j < items_p.size(); j++) {
                HealthHistoryItem item_pressure = items_p.get(j);

                int months = Integer.valueOf(item_pressure.getTime().split("-")[2]);

                int j2 = 0;
                if (months == Integer.parseInt(getDayTime(0))) {
                    j2 = 7;
                } else if (months == Integer.parseInt(getDayTime(1))) {
                    j2 = 6;
                } else if (months == Integer.parseInt(getDayTime(2))) {
                    j2 = 5;
                } else if (months == Integer.parseInt(getDayTime(3))) {
                    j2 = 4;
                } else if (months == Integer.parseInt(getDayTime(4))) {
                    j2 = 3;
                } else if (months == Integer.parseInt(getDayTime(5))) {
                    j2 = 2;
                } else if (months == Integer.parseInt(getDayTime(6))) {
                    j2 = 1;
                } else {
                    j2 = 0;
                }

                // Later list entries for the same slot replace earlier ones. Empty slots stay null
                // and are put into the map as null.
                items2[j2] = item_pressure;
            }
            for (int i = 0; i < 9; i++) {
                String label = "";
                if ((i + 1) % 5 == 0) {
                    label = (i + 1) + ",true";
                } else {
                    label = (i + 1) + "," + false;
                }
                alHistoryItem_health.put(label, items2[i]);
            }
        }
        if (chartActivityType == 11) { // 血压
            HealthHistoryItem[] items2 = new HealthHistoryItem[9];
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
            Calendar cale2 = Calendar.getInstance();
            cale2.add(Calendar.DAY_OF_YEAR, 1);
            String endTimeItem = sdf2.format(cale2.getTime());

            ArrayList<HealthHistoryItem> items_p = IBraceletplusSQLiteHelper.getHealthDataHistoryInfo(uid, macid, 4,
                    startPastTime, endTimeItem, "%Y-%m-%d");
            for (int j = 0; j < items_p.size(); j++) {
                HealthHistoryItem item_pressure = items_p.get(j);

                int months = Integer.valueOf(item_pressure.getTime().split("-")[2]);

                int j2 = 0;
                if (months == Integer.parseInt(getDayTime(0))) {
                    j2 = 7;
                } else if (months == Integer.parseInt(getDayTime(1))) {
                    j2 = 6;
                } else if (months == Integer.parseInt(getDayTime(2))) {
                    j2 = 5;
                } else if (months == Integer.parseInt(getDayTime(3))) {
                    j2 = 4;
                } else if (months == Integer.parseInt(getDayTime(4))) {
                    j2 = 3;
                } else if (months == Integer.parseInt(getDayTime(5))) {
                    j2 = 2;
                } else if (months == Integer.parseInt(getDayTime(6))) {
                    j2 = 1;
                } else {
                    j2 = 0;
                }

                items2[j2] = item_pressure;
            }
            for (int i = 0; i < 9; i++) {
                String label = "";
                if ((i + 1) % 5 == 0) {
                    label = (i + 1) + ",true";
                } else {
                    label = (i + 1) + "," + false;
                }
                alHistoryItem_health.put(label, items2[i]);
            }

        }

        // This switch reads chartData.chartActivityType, while the health branches above read the
        // argument. The two must hold the same type for the health items and the axis values to
        // agree.
        switch (chartData.chartActivityType) {
            case 1:// 步数
                // The axis top is the best day rounded up to the next thousand, always strictly
                // above it: 12345 gives 13000, and 12000 also gives 13000.
                chartData.chartGoal = (maxSteps / 1000 + 1) * 1000 + "";
                chartData.lastDataValue = Chart_Step_week + "";
                chartData.averageData = Steps_week_averageData + "";
                break;

            case 3:// 距离
                // Takes the same rounded step count, converts it, divides by 1000 and adds one. If
                // it converts to 9500, the axis top is 10.
                chartData.chartGoal = ((int) Math.ceil(BleFragmentActivity.calcDistance((maxSteps / 1000 + 1) * 1000)) / 1000 + 1) + "";
                chartData.lastDataValue = Chart_Dis_week + "";
                chartData.averageData = Dis_week_averageData + "";
                break;

            case 2:// 卡路里
                // The same rounded step count is converted to calories, plus one.
                chartData.chartGoal = ((int) Math.ceil(BleFragmentActivity.calcCalorie((maxSteps / 1000 + 1) * 1000)) + 1) + "";
                chartData.lastDataValue = Chart_Cal_week + "";
                chartData.averageData = Cal_week_averageData + "";
                break;
            case 4:
                // For both sleep cases the axis top is goal_sleep as stored.
                chartData.chartGoal = goal_sleep + "";
                chartData.lastDataValue = Chart_Total_week + "";
                chartData.averageData = Total_week_averageData + "";
                break;
            case 5:
                chartData.chartGoal = goal_sleep + "";
                chartData.lastDataValue = Chart_Deep_week + "";
                chartData.averageData = Deep_week_averageData + "";
                break;
            case 9:
                // Fixed axis top of 220. The shown value is the heartRate field, "--" until it is
                // set.
                chartData.chartGoal = "220";
                chartData.lastDataValue = heartRate;
                chartData.averageData = "";
                break;
            case 11:
                chartData.chartGoal = "220";
                chartData.lastDataValue = bloodpressure;
                chartData.averageData = "";
                break;

        }
    }

}
