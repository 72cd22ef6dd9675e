/*
 * Draws one Android chart row for a newChartEntity. Step, calorie, distance, goal-rate, sleep and
 * per-period heart values are drawn as a line chart with a gradient fill; the two-per-column heart
 * views use a point path, and blood pressure uses notched bars. The constructor converts the
 * entity's dip sizes to pixels and copies its texts. onDraw then calls drawAxis, which writes the
 * title, goal, latest value and average and marks the x-axis ticks, and then drawChart, which
 * plots the data. A position given to setTouchPos makes drawChart add a value bubble at the
 * nearest column on the next draw, and both draw methods read the entity's lists and maps afresh
 * on every pass.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import com.lanratra.ibraceletplus.ccband.BleFragmentActivity;
import com.lanratra.ibraceletplus.ccband.CommonAttributes;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.R;
import com.lanratra.ibraceletplus.ccband.utils.HealthHistoryItem;
import com.lanratra.ibraceletplus.ccband.utils.SleepHistoryItem;
import com.lanratra.ibraceletplus.ccband.utils.SportHistoryItem;
import com.lanratra.ibraceletplus.ccband.widget.DeviceInfo;
import com.lanratra.ibraceletplus.ccband.widget.newChartEntity;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Geometry fields are fixed in the constructor from the entity's dip values and are not recomputed
 * on resize. The x-axis sits at startY + totalHeight / 2 and the 100 percent level at startY, so
 * data occupies the upper half of the row.
 */
public class newDupChartView extends View {
    /**
     * Supplies the column keys (wList), the per-column tick records (hList), and the sport, sleep
     * and health maps keyed by those entries; drawAxis and drawChart read it on every pass.
     */
    private newChartEntity entity;
    private Paint paint;
    private Paint paint_heart, paint_heart_Day;
    private Paint paint2;
    private Paint xLinePaint;
    private Paint axisTextPaint;
    private Paint TextPaint;
    private Paint rightValuePaint;
    private Paint timePaint;
    private Paint averagePaint;
    private Paint TitlePaint;
    private Paint xPointPaint;
    private Paint xPointInnerPaint;
    private Paint runningActivityPaint;
    private Paint runningStepPaint;
    private Paint runningDistancePaint;
    private Paint runningCaloriePaint;

    private Paint sleepTotalPaint;
    private Paint sleepDeepPaint;
    private Paint sleepLightPaint;
    private Paint sleepExtremelyLightPaint;
    private Paint sleepAwakePaint;
    private Paint mRedPointPaint;
    private Paint mWhitePointPaint;
    private Paint mWhitePointPaint_new;
    private Paint mPointPaint;

    private Paint touchPaint;
    private Paint touchRoundPaint;
    private Paint touchPointPaint;
    private Paint touchTextPaint;
    private Paint valuePaint;

    /**
     * Base stroke width; valuePaint uses two thirds of it, 4 pixels, for the blood-pressure bar
     * outlines.
     */
    private float StrokeWidth = 6f;
    private float zWith = 0;
    /**
     * Subtracted from half of totalHeight to give the plot height in drawChart; at 0 the 100
     * percent level coincides with startY.
     */
    private float zPadding = 0;
    /**
     * Left and right margin in pixels: the first column sits at startX and the last at the view
     * width minus startX.
     */
    private float startX = 0;
    /**
     * Top of the plot area in pixels; the title, goal and average texts are placed above or just
     * below it as fractions of this value or fixed offsets.
     */
    private float startY = 0;
    /**
     * Row height in pixels; onMeasure uses it as the view height and the x-axis is drawn at its
     * middle.
     */
    private float totalHeight = 0;
    private float lineHeight = 0;
    private float zHeight = 0;

    /**
     * Touch x coordinate in pixels. A negative value such as the initial -1 means no bubble; a
     * non-negative value is clamped by drawChart into the inner columns, and the clamped value is
     * kept.
     */
    private float touchPos = -1;

    /**
     * Column count from wList, or 0 when the list is null or empty; both draw methods divide the
     * usable width by wSize - 1 to space the columns.
     */
    private int wSize = 0;
    private int hSize = 0;

    /**
     * Latest value shown top right by drawAxis; for steps' neighbours distance and sleep it must
     * be an integer string, because those branches parse it with Integer.parseInt.
     */
    private String lastDataValue;
    private String lastDataTime;
    private int mGoal;
    private String title;
    /**
     * Goal text drawn right-aligned just under the top line; drawChart and the bubble also parse
     * it as an integer divisor for percentage heights.
     */
    private String chartGoal;
    /**
     * Average text for the line above the plot; the distance branch parses it as a double and the
     * sleep branch as integer minutes.
     */
    private String averageData;
    /**
     * Appended after a space to the bubble texts for steps, calories and distance; empty until
     * setUnitType is called.
     */
    private String unitType = "";
    private int nUnitType = 0;
    /**
     * Divisor for heart values in the line chart and the two-per-column path, so an average of 110
     * plots at half height and anything at or above 220 is held at the top line.
     */
    private float HearthealthGoal = 220;


    /**
     * Builds each paint once with text sizes converted by DeviceInfo.DipToPixels, then copies the
     * entity's texts and converts its row and margin sizes to pixels. entity and entity.hList must
     * be non-null here, since hList.size() is read for lineHeight.
     */
    public newDupChartView(Context context, newChartEntity entity) {
        super(context);

        paint = new Paint();
        paint.setAntiAlias(true);
        // Shared white paint for the x-axis line, the top line and the segments between line-chart
        // points.
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        paint.setStyle(Style.FILL);
        paint.setTextSize(DeviceInfo.DipToPixels(getContext(), 14));

        paint_heart = new Paint();
        paint_heart.setAntiAlias(true);
        paint_heart.setColor(getResources().getColor(R.color.white_50));
        paint_heart.setStrokeWidth(12);
        paint_heart.setStyle(Style.FILL);

        // Stroke style, so drawPath outlines the two-per-column heart path instead of filling the
        // area it encloses.
        paint_heart_Day = new Paint();
        paint_heart_Day.setAntiAlias(true);
        paint_heart_Day.setColor(Color.WHITE);
        paint_heart_Day.setStrokeWidth(2);
        paint_heart_Day.setStyle(Style.STROKE);
        paint_heart_Day.setTextSize(DeviceInfo.DipToPixels(getContext(), 14));

        paint2 = new Paint();
        paint2.setAntiAlias(true);
        paint2.setColor(getResources().getColor(R.color.sport_second_axis_x_data_chart_bg_dark));
        paint2.setStrokeWidth(2);
        paint2.setStyle(Style.FILL);
        paint2.setTextSize(DeviceInfo.DipToPixels(getContext(), 14));

        xLinePaint = new Paint();
        xLinePaint.setAntiAlias(true);
        xLinePaint.setColor(getResources().getColor(R.color.sport_second_axis_x_data_chart_goal_line));
        xLinePaint.setStrokeWidth(2);
        xLinePaint.setStyle(Style.FILL);

        axisTextPaint = new Paint();
        axisTextPaint.setAntiAlias(true);
        axisTextPaint.setColor(Color.WHITE);
        axisTextPaint.setStrokeWidth(2);
        axisTextPaint.setStyle(Style.FILL);
        axisTextPaint.setTextSize(DeviceInfo.DipToPixels(getContext(), 10));

        TextPaint = new Paint();
        TextPaint.setAntiAlias(true);
        TextPaint.setColor(Color.WHITE);
        TextPaint.setStrokeWidth(2);
        // Right-aligned: unit strings are drawn with x at their right edge, so a unit drawn at
        // width - startX ends exactly at the right margin.
        TextPaint.setTextAlign(Paint.Align.RIGHT);
        TextPaint.setStyle(Style.FILL);
        TextPaint.setTextSize(DeviceInfo.DipToPixels(getContext(), 10));

        rightValuePaint = new Paint();
        rightValuePaint.setAntiAlias(true);
        rightValuePaint.setColor(Color.WHITE);
        rightValuePaint.setStrokeWidth(2);
        // Also right-aligned and larger; a value drawn at width - startX - unitWidth ends where
        // its unit text begins.
        rightValuePaint.setTextAlign(Paint.Align.RIGHT);
        rightValuePaint.setStyle(Style.FILL);
        rightValuePaint.setTextSize(DeviceInfo.DipToPixels(getContext(), 16));

        timePaint = new Paint();
        timePaint.setAntiAlias(true);
        timePaint.setColor(Color.WHITE);
        timePaint.setStrokeWidth(2);
        // Right-aligned at width - 15 for the goal text and the "0" axis label.
        timePaint.setTextAlign(Paint.Align.RIGHT);
        timePaint.setStyle(Style.FILL);
        timePaint.setTextSize(DeviceInfo.DipToPixels(getContext(), 10));

        averagePaint = new Paint();
        averagePaint.setAntiAlias(true);
        averagePaint.setColor(Color.WHITE);
        averagePaint.setStrokeWidth(2);
        averagePaint.setStyle(Style.FILL);
        averagePaint.setTextSize(DeviceInfo.DipToPixels(getContext(), 10));

        TitlePaint = new Paint();
        TitlePaint.setAntiAlias(true);
        TitlePaint.setColor(Color.WHITE);
        TitlePaint.setStrokeWidth(2);
        TitlePaint.setStyle(Style.FILL);
        TitlePaint.setTextSize(DeviceInfo.DipToPixels(getContext(), 16));

        xPointPaint = new Paint();
        xPointPaint.setAntiAlias(true);
        xPointPaint.setColor(context.getResources().getColor(R.color.sport_second_axis_x_data_chart_point_green));
        xPointPaint.setStyle(Style.FILL);

        xPointInnerPaint = new Paint();
        xPointInnerPaint.setAntiAlias(true);
        xPointInnerPaint.setColor(context.getResources().getColor(R.color.sport_second_axis_x_data_chart_point_white));
        xPointInnerPaint.setStyle(Style.FILL);

        runningActivityPaint = new Paint();
        runningActivityPaint.setAntiAlias(true);
        runningActivityPaint.setColor(context.getResources().getColor(R.color.sport_second_axis_x_data_chart_running_activity));
        runningActivityPaint.setStyle(Style.FILL);

        runningStepPaint = new Paint();
        runningStepPaint.setAntiAlias(true);
        runningStepPaint.setColor(context.getResources().getColor(R.color.sport_second_axis_x_data_chart_running_step));
        runningStepPaint.setStyle(Style.FILL);

        runningDistancePaint = new Paint();
        runningDistancePaint.setAntiAlias(true);
        runningDistancePaint.setColor(context.getResources().getColor(R.color.sport_second_axis_x_data_chart_running_distance));
        runningDistancePaint.setStyle(Style.FILL);

        runningCaloriePaint = new Paint();
        runningCaloriePaint.setAntiAlias(true);
        runningCaloriePaint.setColor(context.getResources().getColor(R.color.sport_second_axis_x_data_chart_running_calorie));
        runningCaloriePaint.setStyle(Style.FILL);

        sleepTotalPaint = new Paint();
        sleepTotalPaint.setAntiAlias(true);
        sleepTotalPaint.setColor(context.getResources().getColor(R.color.sport_second_axis_x_data_chart_sleep_total));
        sleepTotalPaint.setStyle(Style.FILL);

        sleepDeepPaint = new Paint();
        sleepDeepPaint.setAntiAlias(true);
        sleepDeepPaint.setColor(context.getResources().getColor(R.color.sport_second_axis_x_data_chart_sleep_deep));
        sleepDeepPaint.setStyle(Style.FILL);

        sleepLightPaint = new Paint();
        sleepLightPaint.setAntiAlias(true);
        sleepLightPaint.setColor(context.getResources().getColor(R.color.sport_second_axis_x_data_chart_sleep_light));
        sleepLightPaint.setStyle(Style.FILL);

        sleepExtremelyLightPaint = new Paint();
        sleepExtremelyLightPaint.setAntiAlias(true);
        sleepExtremelyLightPaint.setColor(context.getResources().getColor(R.color.sport_second_axis_x_data_chart_sleep_extremelylight));
        sleepExtremelyLightPaint.setStyle(Style.FILL);

        sleepAwakePaint = new Paint();
        sleepAwakePaint.setAntiAlias(true);
        sleepAwakePaint.setColor(context.getResources().getColor(R.color.sport_second_axis_x_data_chart_sleep_awake));
        sleepAwakePaint.setStyle(Style.FILL);

        mPointPaint = new Paint();
        mPointPaint.setAntiAlias(true);
        mPointPaint.setColor(context.getResources().getColor(R.color.sport_chart_line_gz));
        mPointPaint.setStyle(Style.FILL);

        // The touch paints share one colour so the bubble, its tail triangle and the ring around
        // the touched point read as one shape; touchPointPaint strokes while the other two fill.
        touchPaint = new Paint();
        touchPaint.setAntiAlias(true);
        touchPaint.setColor(getResources().getColor(R.color.main_color_bg_auxiliary));
        touchPaint.setStrokeWidth(5);
        touchPaint.setStyle(Style.FILL);
        touchPaint.setTextSize(DeviceInfo.DipToPixels(getContext(), 14));

        touchRoundPaint = new Paint();
        touchRoundPaint.setAntiAlias(true);
        touchRoundPaint.setColor(getResources().getColor(R.color.main_color_bg_auxiliary));
        touchRoundPaint.setStrokeWidth(2);
        touchRoundPaint.setStyle(Style.FILL);

        touchPointPaint = new Paint();
        touchPointPaint.setAntiAlias(true);
        touchPointPaint.setColor(getResources().getColor(R.color.main_color_bg_auxiliary));
        touchPointPaint.setStrokeWidth(1);
        touchPointPaint.setStyle(Style.STROKE);

        touchTextPaint = new Paint();
        touchTextPaint.setAntiAlias(true);
        touchTextPaint.setColor(getResources().getColor(R.color.white));
        touchTextPaint.setStrokeWidth(3);
        touchTextPaint.setStyle(Style.FILL);
        touchTextPaint.setTextSize(DeviceInfo.DipToPixels(getContext(), 10));

        mRedPointPaint = new Paint();
        // Fills the x-axis tick dots in white.
        mRedPointPaint.setAntiAlias(true);
        mRedPointPaint.setColor(Color.WHITE);
        mRedPointPaint.setStyle(Style.FILL);

        mWhitePointPaint = new Paint();
        mWhitePointPaint.setAntiAlias(true);
        // Fill for the data point dots in the line chart and in the heart path.
        mWhitePointPaint.setColor(context.getResources().getColor(R.color.chart_common_point));
        mWhitePointPaint.setStyle(Style.FILL);

        mWhitePointPaint_new = new Paint();
        mWhitePointPaint_new.setAntiAlias(true);
        mWhitePointPaint_new.setColor(context.getResources().getColor(R.color.chart_key_point_new));
        mWhitePointPaint_new.setStyle(Style.FILL);


        valuePaint = new Paint();
        valuePaint.setAntiAlias(true);
        valuePaint.setColor(context.getResources().getColor(R.color.white));
        // Stroke width 6 * 2 / 3 = 4 pixels.
        valuePaint.setStrokeWidth(StrokeWidth * 2 / 3);
        valuePaint.setStyle(Style.STROKE);

        this.entity = entity;
        // These texts are copied once, so later changes to these entity fields are not seen by
        // drawAxis, unlike the lists and maps, which are read from entity on each draw.
        this.lastDataValue = entity.lastDataValue;
        this.lastDataTime = entity.lastDataTime;
        this.title = entity.title;
        this.chartGoal = entity.chartGoal;
        this.averageData = entity.averageData;

        // Entity sizes are in dip; all drawing below works in pixels.
        this.zWith = DeviceInfo.DipToPixels(getContext(), entity.row_weight);
        this.startX = DeviceInfo.DipToPixels(getContext(), entity.startX);
        this.startY = DeviceInfo.DipToPixels(getContext(), entity.startY);
        this.zHeight = DeviceInfo.DipToPixels(getContext(), entity.row_height);

        // The row height itself, used as the view height and, halved, as the distance from startY
        // down to the x-axis.
        this.totalHeight = DeviceInfo.DipToPixels(getContext(), entity.row_height);
        this.lineHeight = DeviceInfo.DipToPixels(getContext(), entity.row_height * (entity.hList.size() - 1) + entity.row_weight);


        // Counts fall back to 0 when a list is null or empty.
        this.wSize = (entity != null && entity.wList != null
                && entity.wList.size() > 0) ? entity.wList.size() : 0;
        this.hSize = (entity != null && entity.hList != null
                && entity.hList.size() > 0) ? entity.hList.size() : 0;

    }

    /**
     * Sums each glyph's advance rounded up, so the result can exceed Paint.measureText by up to
     * one pixel per character; for glyph widths 5.2 and 5.2 it returns 12. A null or empty string
     * gives 0. drawAxis uses it to leave room for units and to centre tick labels, and drawChart
     * uses it to size the bubble.
     */
    public static int getTextWidth(Paint paint, String str) {
        int iRet = 0;
        if (str != null && str.length() > 0) {
            int len = str.length();
            float[] widths = new float[len];
            paint.getTextWidths(str, widths);
            for (int j = 0; j < len; j++) {
                iRet += (int) Math.ceil(widths[j]);
            }
        }
        return iRet;
    }

    /**
     * 绘制标题、目标值、右上角的当前数值与平均值，以及X轴和X轴上的刻度点
     */
    public void drawAxis(Canvas c) {
        // Finds the largest value of the selected measure across all columns. Types 1 to 3 read
        // the sport map and 4 to 8 the sleep map, with a missing item counting as 0; any other
        // type leaves maxValue at 0.
        int maxValue = 0;
        if (entity != null && entity.wList.size() > 0) {
            for (int w = 0; w < wSize; w++) {
                String wKey = entity.wList.get(w);
                SportHistoryItem item = entity.map.get(wKey);
                SleepHistoryItem sleepItem = entity.mapSleep.get(wKey);
                int val = 0;
                switch (entity.chartActivityType) {
                    case 1:
                        if (item != null)
                            val = item.getStep();
                        break;
                    case 2:
                        if (item != null)
                            val = item.getCalorie();
                        break;
                    case 3:
                        if (item != null)
                            val = item.getDistance();
                        break;
                    case 4:
                        if (sleepItem != null) {
                            // Type 4 is the total of all four sleep stages; types 5 to 8 each read
                            // one stage.
                            val = sleepItem.getmAwake() + sleepItem.getmLight()
                                    + sleepItem.getmDeep() + sleepItem.getmExtremelyLight();
                        }
                        break;
                    case 5:
                        if (sleepItem != null) {
                            val = sleepItem.getmDeep();
                        }
                        break;
                    case 6:
                        if (sleepItem != null) {
                            val = sleepItem.getmLight();
                        }
                        break;
                    case 7:
                        if (sleepItem != null) {
                            val = sleepItem.getmExtremelyLight();
                        }
                        break;
                    case 8:
                        if (sleepItem != null) {
                            val = sleepItem.getmAwake();
                        }
                        break;
                }

                if (maxValue < val)
                    maxValue = val;
            }
        }


        //相邻两个X轴刻度之间的距离
        float itemwidth = (c.getWidth() - startX * 2) / (wSize - 1);
        //X轴中心点的Y坐标
        float zXStartY = startY + (totalHeight / 2);
        //X轴中间的那条线
        c.drawLine(startX, zXStartY, c.getWidth() - startX, zXStartY, paint);
        // Height of a lowercase letter in the 14-dip paint, used below to drop tick labels two
        // letter-heights under the axis.
        Rect rect = new Rect();
        paint.getTextBounds("a", 0, 1, rect);
        int yWordSize = rect.height();
        // Number of horizontal bands: 1 for types 0 to 3, 9 and 11; 1 for sleep types 4 to 8 when
        // chartPeriodType is 1 to 4; otherwise 0.
        int step;
        switch (entity.chartActivityType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 9:
            case 11:
                step = 1;
                break;

            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                if (entity.chartPeriodType == 1 ||
                        entity.chartPeriodType == 2 ||
                        entity.chartPeriodType == 3 ||
                        entity.chartPeriodType == 4
                ) {
                    step = 1;
                } else {
                    step = 0;
                }
                break;
            default:
                step = 0;
                break;
        }
        // Title baseline at half of startY, above the top line.
        c.drawText(title, startX, startY - startY / 2, TitlePaint);
        //距离的目标值按用户设置的单位显示
        if (entity.chartActivityType == 3) {
            // DistanceUnit is read from the stored running data with default "0". Unit 0 draws
            // chartGoal unchanged; unit 1 multiplies it by KM2MILE and rounds half-up to three
            // decimals, so a product of 1.23456 shows 1.235. Any other unit draws no goal text,
            // and chartGoal must parse as an integer.
            int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0"));
            if (distanceUnit == 0) {
                c.drawText(chartGoal, c.getWidth() - 15, startY + startY / 3, timePaint);
            } else if (distanceUnit == 1) {
                Double nKM2MILE = Double.valueOf(Integer.parseInt(chartGoal));
                BigDecimal bd = new BigDecimal(nKM2MILE * CommonAttributes.KM2MILE);
                String strKm2MILE = bd.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue() + "";
                c.drawText(strKm2MILE, c.getWidth() - 15, startY + startY / 3, timePaint);
            }
        } else {
            c.drawText(chartGoal, c.getWidth() - 15, startY + startY / 3, timePaint);
        }
        // The axis label "0" sits 7 pixels above the x-axis, marking the zero level of the plot.
        c.drawText("0", c.getWidth() - 15, startY + (totalHeight / 2) - 7, timePaint);
        // Widths of each unit text in the 10-dip paint, subtracted from the right margin so that a
        // value ends where its unit begins.
        int willwidth = getTextWidth(TextPaint, getResources().getString(R.string.sport_schedule_purpose_step_unit));
        int heartwidth = getTextWidth(TextPaint, "bpm");
        int bloodwidth = getTextWidth(TextPaint, "mmHg");
        int widewidth = getTextWidth(TextPaint, "m");
        int waterwidth = getTextWidth(TextPaint, getResources().getString(R.string.unit_cal));
        int hwidth = getTextWidth(TextPaint, "h");
        int minwidth = getTextWidth(TextPaint, "min");
        // Width of one digit in the value paint; the sleep branch reserves one or two of these for
        // the minutes.
        int zerowidth = getTextWidth(rightValuePaint, "0");

        // Top-right value block per chart type; any type without a case here, including 0 and 6 to
        // 8, draws no value. The average line at startY - 8 is skipped when chartPeriodType is 1.
        switch (entity.chartActivityType) {
            case 1:
                c.drawText(lastDataValue, c.getWidth() - startX - willwidth, startY - startY / 2, rightValuePaint);
                c.drawText(getResources().getString(R.string.sport_schedule_purpose_step_unit), c.getWidth() - startX, startY - startY / 2, TextPaint);
                if (entity.chartPeriodType != 1) {
                    c.drawText(getResources().getString(R.string.chart_average) + averageData + getResources().getString(R.string.sport_schedule_purpose_step_unit), startX, startY - 8, averagePaint);
                }
                break;
            case 3: {
                int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0"));
                BigDecimal bd;
                switch (distanceUnit) {
                    case 0: {
                        int distancewidth = getTextWidth(TextPaint, getResources().getString(R.string.distance_unit_km));
                        // lastDataValue is divided by 1000 and shown with the km unit at three
                        // decimals, so "2500" shows 2.5.
                        double nCount = Integer.parseInt(lastDataValue);
                        bd = new BigDecimal(nCount / 1000.0);
                        String strDistance = bd.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue() + "";
                        c.drawText(strDistance, c.getWidth() - startX - distancewidth, startY - startY / 2, rightValuePaint);
                        c.drawText(getResources().getString(R.string.distance_unit_km), c.getWidth() - startX, startY - startY / 2, TextPaint);
                        if (entity.chartPeriodType != 1) {
                            if (entity.chartPeriodType != 2 && entity.chartPeriodType != 3) {
                                double nAverage = Double.valueOf(averageData) / 1000;
                                bd = new BigDecimal(nAverage);
                                c.drawText(getResources().getString(R.string.chart_average) + bd.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue() + getResources().getString(R.string.distance_unit_km), startX, startY - 8, averagePaint);
                            } else {
                                double nAverage = Double.valueOf(averageData) / 1000;
                                bd = new BigDecimal(nAverage);
                                c.drawText(getResources().getString(R.string.chart_average) + bd.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue() + getResources().getString(R.string.distance_unit_km), startX, startY - 8, averagePaint);
                            }
                        }
                        break;
                    }
                    case 1: {
                        int distance2width = getTextWidth(TextPaint, getResources().getString(R.string.distance_unit_mile));
                        // For miles the raw value is multiplied by KM2MILE before the same
                        // division by 1000 and three-decimal rounding.
                        double nMILE = Integer.parseInt(lastDataValue) * CommonAttributes.KM2MILE;
                        bd = new BigDecimal(nMILE / 1000.0);
                        String strDistance2 = bd.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue() + "";
                        c.drawText(strDistance2, c.getWidth() - startX - distance2width, startY - startY / 2, rightValuePaint);
                        c.drawText(getResources().getString(R.string.distance_unit_mile), c.getWidth() - startX, startY - startY / 2, TextPaint);
                        if (entity.chartPeriodType != 1) {
                            if (entity.chartPeriodType != 2 && entity.chartPeriodType != 3) {
                                // The average goes through the same conversion as the latest
                                // value, whichever non-1 period is shown.
                                double nAverage = Double.valueOf(averageData) * CommonAttributes.KM2MILE / 1000;
                                bd = new BigDecimal(nAverage);
                                c.drawText(getResources().getString(R.string.chart_average) + bd.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue() + getResources().getString(R.string.distance_unit_mile), startX, startY - 8, averagePaint);
                            } else {
                                double nAverage = Double.valueOf(averageData) * CommonAttributes.KM2MILE / 1000;
                                bd = new BigDecimal(nAverage);
                                c.drawText(getResources().getString(R.string.chart_average) + bd.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue() + getResources().getString(R.string.distance_unit_mile), startX, startY - 8, averagePaint);
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 2:
                c.drawText(lastDataValue, c.getWidth() - startX - waterwidth, startY - startY / 2, rightValuePaint);
                c.drawText(getResources().getString(R.string.unit_cal), c.getWidth() - startX, startY - startY / 2, TextPaint);
                if (entity.chartPeriodType != 1) {
                    c.drawText(getResources().getString(R.string.chart_average) + averageData + " " + getResources().getString(R.string.calorie_completed), startX, startY - 8, averagePaint);
                }
                break;
            case 4:
            case 5: {
                //睡眠时长以“x h y min”显示
                int sleep = Integer.parseInt(lastDataValue);
                // lastDataValue is taken as minutes, so 452 gives 7 h and 32 min. minLength is the
                // digit count of the minutes, 1 or 2. The pieces are laid out leftward from the
                // right edge as "min", minutes, "h", hours, with "h" and the hours shifted left by
                // that many digit widths.
                int min = sleep % 60;
                int minLength;
                if (("" + min).length() == 2) {
                    minLength = 2;
                } else {
                    minLength = 1;
                }
                c.drawText(("" + (sleep / 60)), c.getWidth() - startX - minwidth - hwidth - minLength * zerowidth, startY - startY / 2, rightValuePaint);
                c.drawText("h", c.getWidth() - startX - minwidth - minLength * zerowidth, startY - startY / 2, TextPaint);
                c.drawText(("" + min), c.getWidth() - startX - minwidth, startY - startY / 2, rightValuePaint);
                c.drawText("min", c.getWidth() - startX, startY - startY / 2, TextPaint);
                // averageData is also integer minutes: 455 gives 7h35min.
                if (entity.chartPeriodType != 1) {
                    c.drawText(getResources().getString(R.string.chart_average) + (Integer.parseInt(averageData) / 60) + "h" + (Integer.parseInt(averageData) % 60) + "min", startX, startY - 8, averagePaint);
                }
                break;
            }
            case 9:
                // Heart and blood-pressure values are drawn as given, with no average line.
                c.drawText(lastDataValue, c.getWidth() - startX - heartwidth, startY - startY / 2, rightValuePaint);
                c.drawText("bpm", c.getWidth() - startX, startY - startY / 2, TextPaint);
                break;
            case 11:
                c.drawText(lastDataValue, c.getWidth() - startX - bloodwidth, startY - startY / 2, rightValuePaint);
                c.drawText("mmHg", c.getWidth() - startX, startY - startY / 2, TextPaint);
                break;
        }
        // Only the h == 0 pass draws anything: a full-width line at startY, the 100 percent level,
        // which appears whatever step is.
        for (int h = 0; h <= step; h++) {
            float yWidth = totalHeight / (Math.max(step, 1) * 2) * h;
            int yStart = 100 / Math.max(step, 1);

            if (maxValue > 0 && entity.chartActivityType != 0) {
            }

            if (h == 0) {
                c.drawLine(startX, startY + yWidth, c.getWidth() - startX, startY + yWidth, paint);
            } else if (h == step) {
                RectF rect1 = new RectF();
                rect1.left = startX - 1;
                rect1.top = startY + yWidth;
                rect1.right = rect1.left + c.getWidth() - startX / 2 + 20;
                rect1.bottom = rect1.top + 24;
            }
        }

        // Marks each column on the x-axis. Each hList entry is a comma-separated record whose
        // third field is 1 for a labelled tick and whose second field is the label. hList needs at
        // least wSize entries of three fields, or the get or the array index throws.
        if (entity != null && entity.wList.size() > 0) {
            for (int w = 0; w < wSize; w++) {
                float tickX = startX + w * itemwidth;
                float axisY = startY + totalHeight / 2;

                if (entity != null && entity.hList != null) {
                    String hmVal = entity.hList.get(w);
                    String[] arrHm = hmVal.split(",");
                    int val = Integer.valueOf(arrHm[2]);
                    //带文字的刻度点画圆点并写上刻度文字，其余刻度点（两端除外）只画圆点
                    if (val == 1) {
                        // A labelled tick gets a dot of radius 5, or 7 at column 13, with its
                        // label under it; an unlabelled tick gets a plain dot except at the first
                        // and last columns.
                        if (w == 13) {
                            c.drawCircle(tickX, axisY, 7, mRedPointPaint);
                        } else {
                            c.drawCircle(tickX, axisY, 5, mRedPointPaint);
                        }
                        // The label starts half its width left of the tick, which centres it.
                        float xIndex = tickX - getTextWidth(axisTextPaint, arrHm[1]) / 2;
                        float yIndex = axisY + yWordSize * 2;
                        c.drawText(arrHm[1], xIndex, yIndex, axisTextPaint);
                    } else {
                        if (w != 0 && w != wSize - 1) {
                            c.drawCircle(tickX, axisY, 5, mRedPointPaint);
                        }
                    }
                }

            }

        }
    }

    /**
     * Plots the entity's data, then the touch bubble if touchPos is set. Heights are percentages
     * of itemheight, the distance from startY down to the axis, and columns are itemwidth apart,
     * with the half-width itemMoveWidth placing the second of two samples per column. On a
     * 1080-pixel canvas with startX 40 and 25 columns, itemwidth is 1000 / 24, about 41.67, and
     * itemMoveWidth is about 20.83.
     */
    public void drawChart(Canvas c) {
        float itemheight = totalHeight / 2 - zPadding;
        float itemwidth = (c.getWidth() - startX * 2) / (wSize - 1);
        float itemMoveWidth = itemwidth / 2;

        Path pathS = new Path();
        Path pathDay = new Path();

        // Tracks the highest point drawn (smallest y) so the gradient starts at the peak; it
        // starts at the axis.
        float tlkTop = startY + itemheight;
        if (entity != null && entity.wList.size() > 0) {
            // The line chart covers each type except 10 and 11, and except type 9 when
            // chartPeriodType is 1; those three cases use the point path or the bars below.
            if (entity.chartActivityType != 10
                    && (entity.chartActivityType != 9 || entity.chartPeriodType != 1)
                    && entity.chartActivityType != 11) {
                //折线图，线下区域用渐变填充
                float preStepX = -1;
                // A preStepX of -1 marks that no point is placed yet, so the first column starts
                // the path instead of drawing a segment.
                float preHY = -1;
                // One point per column, each first turned into a percentage of its goal or of a
                // fixed full height.
                for (int w = 0; w < wSize; w++) {
                    String wKey = entity.wList.get(w);
                    SportHistoryItem item = entity.map.get(wKey);
                    SleepHistoryItem sleepItem = entity.mapSleep.get(wKey);
                    HealthHistoryItem healthItem = entity.mapHealth.get(wKey);
                    RectF rect1 = new RectF();
                    float val;
                    int defaultMax;
                    // Sleep totals are scaled against a fixed full height of 3600 for period 1,
                    // 28800 for periods 2 to 4 and 43200 otherwise; in period 2 a total of 21600
                    // plots at 75 percent.
                    switch (entity.chartPeriodType) {
                        case 1:
                            defaultMax = 3600;
                            break;
                        case 2:
                        case 3:
                        case 4:
                            defaultMax = 28800;
                            break;
                        default:
                            defaultMax = 43200;
                            break;
                    }
                    switch (entity.chartActivityType) {

                        case 0:
                            // Goal-rate type: the mean of the step, distance and calorie goal
                            // rates.
                            val = item != null ? (item.getStepGoalRate() + item.getDistanceGoalRate() + item.getCalorieGoalRate()) / 3 : 0;
                            break;

                        case 1: {
                            int stepRate = Integer.parseInt(entity.chartGoal);
                            // Integer percent of the step goal, truncated: 7599 steps against
                            // "10000" gives 75. chartGoal must parse to a non-zero integer, or the
                            // division throws.
                            val = item != null ? (item.getStep() * 100 / stepRate) : 0;
                            break;
                        }

                        case 2:
                            val = item != null ? item.getCalorie() * 100 / Integer.parseInt(entity.chartGoal) : 0;
                            break;

                        case 3:
                            val = 0;
                            if (item != null) {
                                int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0"));
                                if (distanceUnit == 0) {
                                    // Distance is compared with chartGoal times 1000, so a goal of
                                    // 5 and a distance of 3000 plot at 60 percent, in miles too.
                                    val = item.getDistance() * 100 / (Integer.parseInt(entity.chartGoal) * 1000);
                                } else if (distanceUnit == 1) {
                                    val = item.getDistance() * 100 / (Integer.parseInt(entity.chartGoal) * 1000);
                                }
                            }
                            break;

                        case 4:
                            if (sleepItem != null) {
                                int sleep_time = sleepItem.getmAwake() + sleepItem.getmExtremelyLight() +
                                        sleepItem.getmLight() + sleepItem.getmDeep();
                                // Float division keeps fractions, so a sleep total of 1800 in
                                // period 1 is exactly 50 percent.
                                val = sleep_time * 100.0f / defaultMax;
                            } else {
                                val = 0;
                            }
                            break;
                        case 5:
                            val = sleepItem != null ? sleepItem.getmDeep() * 100.0f / defaultMax : 0;
                            break;
                        case 6:
                            val = sleepItem != null ? sleepItem.getmLight() * 100.0f / defaultMax : 0;
                            break;
                        case 7:
                            val = sleepItem != null ? sleepItem.getmExtremelyLight() * 100.0f / defaultMax : 0;
                            break;
                        case 8:
                            val = sleepItem != null ? sleepItem.getmAwake() * 100.0f / defaultMax : 0;
                            break;

                        case 9:
                            // Per-period heart line: the average over HearthealthGoal, in percent.
                            val = healthItem != null ? healthItem.getAvgData() * 100.0f / HearthealthGoal : 0;
                            break;

                        default:
                            val = 0;
                            break;
                    }

                    // This local startX shadows the field and is the column's x position;
                    // this.startX still gives the margin.
                    float startX = this.startX + itemwidth * w;
                    // Hy is the drop below startY: 100 percent gives 0 and 0 percent gives
                    // itemheight, so with itemheight 200 and val 25 Hy is 150. Values above 100
                    // make Hy negative, which is clamped to 0 so the point stays on the top line.
                    float Hy = (float) (itemheight - itemheight * val / 100.0);
                    if (Hy < 0)
                        Hy = 0;
                    rect1.left = startX + 1;
                    rect1.top = startY + Hy;
                    rect1.right = rect1.left + itemwidth - 1;
                    rect1.bottom = startY + itemheight;

                    tlkTop = (tlkTop > startY + Hy ? startY + Hy : tlkTop);
                    // Zero columns get no dot but still join the line at axis level.
                    if (val > 0) {
                        c.drawCircle(startX, startY + Hy, 6, mWhitePointPaint);
                    }

                    if (preStepX == -1) {
                        pathS.moveTo(startX, startY + Hy);
                    } else {
                        c.drawLine(preStepX, preHY, startX, startY + Hy, paint);
                        pathS.lineTo(startX, startY + Hy);
                    }
                    preHY = startY + Hy;
                    preStepX = startX;
                }
                // close joins the last point straight back to the first, so the gradient fills the
                // polygon between the line and that chord.
                pathS.close();
                Paint currentPaint = new Paint();
                // Vertical gradient from white at the highest point to white_transparent at the
                // axis; MIRROR reflects it beyond those two y values.
                currentPaint.setShader(new LinearGradient(0,
                        tlkTop,
                        0,
                        startY + itemheight, getResources().getColor(R.color.white), getResources().getColor(R.color.white_transparent), Shader.TileMode.MIRROR));
                c.drawPath(pathS, currentPaint);

            } else {
                // For case 11, goal is chartGoal parsed as an integer and divides both
                // blood-pressure values.
                int goal;
                switch (entity.chartActivityType) {
                    case 9:
                        goal = Integer.parseInt(chartGoal);
                        break;
                    case 10:
                        goal = 400;
                        break;
                    case 11:
                        goal = Integer.parseInt(chartGoal);
                        break;

                    default:
                        goal = 220;
                        break;
                }
                switch (entity.chartActivityType) {
                    case 9:
                    case 10: {
                        //每个刻度区间内有两个数据点
                        boolean first = true;
                        // Two samples per column, keyed "k,true" in mapHealth, with k counting
                        // from 0. Column w takes k = 2(w-1) and 2(w-1)+1; for w = 3 those are 4
                        // and 5, at x = startX + 3 * itemwidth and half a column further. Column 0
                        // gets no sample, and missing keys are skipped, so the path joins the
                        // samples on either side of a gap.
                        for (int w = 1; w < wSize; w++) {
                            int start = (w - 1) * 2;
                            int end = start + 2;
                            for (int k = start; k < end; k++) {
                                HealthHistoryItem hhmHY = entity.mapHealth.get(k + "," + true);
                                if (hhmHY != null) {
                                    // Scaled by HearthealthGoal and capped at 1, the top line.
                                    float hhmY = hhmHY.getAvgData() / HearthealthGoal;
                                    if (hhmY > 1) {
                                        hhmY = 1;
                                    }
                                    float hY = itemheight - (itemheight * hhmY);
                                    float hX = startX + itemwidth * w + (k - start) * itemMoveWidth;
                                    if (first) {
                                        pathDay.moveTo(hX, startY + hY);
                                        first = false;
                                    } else {
                                        pathDay.lineTo(hX, startY + hY);
                                    }
                                    c.drawCircle(hX, startY + hY, 4, mWhitePointPaint);
                                }
                            }
                        }
                        // The path is stroked with paint_heart_Day once all samples are added.
                        c.drawPath(pathDay, paint_heart_Day);
                        break;
                    }
                    case 11:
                        //血压：在收缩压与舒张压之间画一个菱形
                        for (int w = 1; w < wSize; w++) {
                            // In period 1 each column has two samples keyed "k,true", as in the
                            // heart path; in other periods there is one sample per column, keyed
                            // by that column's wList entry. Columns start at 1 in both cases, so
                            // column 0 gets no bar.
                            int start = 0, end = 1;
                            if (entity.chartPeriodType == 1) {
                                start = (w - 1) * 2;
                                end = start + 2;
                            }
                            for (int k = start; k < end; k++) {
                                HealthHistoryItem hhmHY;
                                float startX;
                                if (entity.chartPeriodType == 1) {
                                    hhmHY = entity.mapHealth.get(k + "," + true);
                                    startX = this.startX + itemwidth * w + (k - start) * itemMoveWidth;
                                } else {
                                    String wKey_HY = entity.wList.get(w);
                                    hhmHY = entity.mapHealth.get(wKey_HY);
                                    startX = this.startX + itemwidth * w;
                                }
                                float hhmY;
                                float hhmy_bom;
                                if (hhmHY != null) {
                                    // Both values are divided by goal and capped at 1; a missing
                                    // sample gives 0 and draws nothing.
                                    hhmY = hhmHY.getAvgData() / goal;
                                    hhmy_bom = hhmHY.getAvgshrinkvalue() / goal;
                                } else {
                                    hhmY = 0;
                                    hhmy_bom = 0;
                                }

                                if (hhmY > 1) {
                                    hhmY = 1;
                                }
                                if (hhmy_bom > 1) {
                                    hhmy_bom = 1;
                                }
                                if (hhmy_bom > 0) {
                                    // The local startX and startY shadow the fields: startY here
                                    // is the y of getAvgData and hhmHY_bom the y of
                                    // getAvgshrinkvalue, both measured down from this.startY.
                                    float startY = itemheight - itemheight * hhmY + this.startY;
                                    float hhmHY_bom = this.startY + (itemheight - itemheight * hhmy_bom);
                                    // Outlines a bar 10 pixels wide whose two ends are V-notched:
                                    // the sides reach 5 pixels past each value's y, and the notch
                                    // tips sit exactly on the two values.
                                    Path mPath = new Path();
                                    mPath.moveTo(startX, startY);
                                    mPath.lineTo(startX + 5, startY - 5);
                                    mPath.lineTo(startX + 5, hhmHY_bom + 5);

                                    mPath.lineTo(startX, hhmHY_bom);

                                    mPath.lineTo(startX - 5, hhmHY_bom + 5);
                                    mPath.lineTo(startX - 5, startY - 5);
                                    mPath.close();
                                    Paint currentPaint = new Paint();
                                    // Both gradient colours are white50, so the fill is uniform.
                                    currentPaint.setShader(new LinearGradient(startX,
                                            startY,
                                            startX,
                                            hhmHY_bom,
                                            getResources().getColor(R.color.white50), getResources().getColor(R.color.white50), Shader.TileMode.MIRROR));
                                    c.drawPath(mPath, currentPaint);
                                    // The four strokes trace the V notches at both ends in
                                    // valuePaint.
                                    c.drawLine(startX, startY, startX + 5, startY - 5, valuePaint);
                                    c.drawLine(startX, startY, startX - 5, startY - 5, valuePaint);
                                    c.drawLine(startX, hhmHY_bom, startX + 5, hhmHY_bom + 5, valuePaint);
                                    c.drawLine(startX, hhmHY_bom, startX - 5, hhmHY_bom + 5, valuePaint);
                                }


                            }
                        }
                        break;
                }
            }
        }
        // Bubble: touchPos is first clamped to lie between the second column and the
        // second-to-last, then truncated to a column index. With startX 40 and itemwidth 41.67, a
        // touch at 150 gives (150 - 40) / 41.67 = 2.64, column 2, and a touch at 10 is moved up to
        // startX + itemwidth.
        if (touchPos >= 0) {
            //触摸位置不超出首尾刻度
            if (touchPos < startX + itemwidth) {
                touchPos = startX + itemwidth;
            } else if (touchPos > c.getWidth() - startX - itemwidth) {
                touchPos = c.getWidth() - startX - itemwidth;
            }

            int index = (int) ((touchPos - startX) / itemwidth);
            // hList, wList and the maps are all read at this column index.
            String hmVal = entity.hList.get(index);
            String[] arrHm = hmVal.split(",");
            String key = entity.wList.get(index);
            SportHistoryItem item = entity.map.get(key);
            SleepHistoryItem sleepItem = entity.mapSleep.get(key);
            HealthHistoryItem healthItem;
            if ((entity.chartActivityType == 9 || entity.chartActivityType == 11)
                    && entity.chartPeriodType == 1) {
                // For the two-per-column heart and blood-pressure views, the index counts half
                // columns from column 1, matching the k keys drawChart uses. A touch at 150 gives
                // (150 - 40 - 41.67) / 20.83 = 3.28, so key "3,true", the second sample of column
                // 2.
                int Hindex = (int) ((touchPos - startX - itemwidth) / itemMoveWidth);
                String healthKey = Hindex + "," + true;
                healthItem = entity.mapHealth.get(healthKey);
            } else {
                healthItem = entity.mapHealth.get(key);
            }

            // valueText goes in the bubble, perf (a percent of the goal) sets its height, and
            // haveCircle adds a ring at the touched point.
            String valueText = "";
            float perf = 0.0f;
            boolean haveCircle = true;

            switch (entity.chartActivityType) {
                case 0:
                    if (item != null) {
                        // perf stays 0 when the column has no item, which puts the bubble at the
                        // axis.
                        valueText = String.valueOf((item.getStepGoalRate() + item.getDistanceGoalRate() + item.getCalorieGoalRate()) / 3) + "%";
                        perf = (item.getStepGoalRate() + item.getDistanceGoalRate() + item.getCalorieGoalRate()) / 3;
                    }
                    break;

                case 1:
                    if (item != null) {
                        if (entity.chartPeriodType == 4) {
                            valueText = item.getStep() + " " + unitType;
                        } else {
                            int Goal_Step = Integer.parseInt(chartGoal);
                            if (Goal_Step > 0) {
                                int per = item.getStep() * 100 / Goal_Step;
                            }
                            valueText = item.getStep() + " " + unitType;
                        }
                        // The bubble height uses float division against chartGoal, unlike the
                        // truncated integer percent in the line.
                        perf = item.getStep() * 100.0f / Integer.parseInt(chartGoal);
                    }
                    break;
                case 2:
                    if (item != null) {
                        if (entity.chartPeriodType == 4) {
                            valueText = item.getCalorie() + " " + unitType;
                        } else {
                            int Goal_Calorie = Integer.parseInt(chartGoal);
                            if (Goal_Calorie > 0) {
                                int per = item.getCalorie() * 100 / Goal_Calorie;
                            }
                            valueText = item.getCalorie() + " " + unitType;
                        }
                        perf = item.getCalorie() * 100.0f / Integer.parseInt(chartGoal);
                    }
                    break;
                case 3:
                    if (item != null) {
                        // Distance is converted like the top-right value: divided by 1000,
                        // multiplied first by KM2MILE when DistanceUnit is 1, and shown with two
                        // decimals, so 2500 shows 2.5 and 1234 shows 1.23.
                        BigDecimal bd = new BigDecimal(item.getDistance() / 1000.0);
                        int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0"));//0 km 1:miles
                        if (distanceUnit == 0) {
                            bd = new BigDecimal(item.getDistance() / 1000.0);
                        } else if (distanceUnit == 1) {
                            double distance = item.getDistance() * CommonAttributes.KM2MILE;
                            bd = new BigDecimal(distance / 1000.0);
                        }
                        if (entity.chartPeriodType == 4) {
                            valueText = bd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + " " + unitType;
                        } else {
                            int Goal_Distance = Integer.parseInt(chartGoal);
                            if (Goal_Distance > 0) {
                                int per = item.getDistance() * 100 / (Goal_Distance * 1000);
                            }
                            valueText = bd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + " " + unitType;
                        }
                        // The bubble height compares the raw distance with chartGoal times 1000,
                        // whatever the display unit.
                        perf = item.getDistance() * 100.0f / (Integer.parseInt(chartGoal) * 1000);
                    }
                    break;

                case 4:
                    if (sleepItem != null) {
                        // Sleep totals are treated as seconds here. Below 86400 they show as
                        // hours:minutes, so 27000 gives "07:30"; from 86400 up they show as
                        // days.hours, so 90000 gives "01.01".
                        int total = sleepItem.getmExtremelyLight() + sleepItem.getmLight() + sleepItem.getmDeep() + sleepItem.getmAwake();
                        if (total >= 86400) {
                            int day = total / 86400;
                            int dhours = (total % 86400) / 60;
                            int hours = dhours / 60;
                            valueText = String.format("%1$02d.%2$02d", day, hours);
                        } else {
                            int hours = total / 3600;
                            int minutes = (total % 3600) / 60;
                            valueText = String.format("%1$02d:%2$02d", hours, minutes);
                        }
                        // In period 1 the goal is compared with the total in minutes, otherwise in
                        // hours: in period 2 a total of 27000 against a goal of 8 gives 7.5 / 8,
                        // 93.75 percent.
                        if (entity.chartPeriodType == 1) {
                            perf = total / 60.0f * 100.0f / Integer.parseInt(chartGoal);
                        } else {
                            perf = total / 3600.0f * 100.0f / Integer.parseInt(chartGoal);
                        }
                    } else {
                        valueText = "00:00";
                    }
                    break;
                case 5:
                    if (sleepItem != null) {
                        int total = sleepItem.getmDeep();
                        if (total >= 86400) {
                            int day = total / 86400;
                            int dhours = (total % 86400) / 60;
                            int hours = dhours / 60;
                            valueText = String.format("%1$02d.%2$02d", day, hours);
                        } else {
                            int hours = total / 3600;
                            int minutes = (total % 3600) / 60;
                            valueText = String.format("%1$02d:%2$02d", hours, minutes);
                        }
                        if (entity.chartPeriodType == 1) {
                            perf = total / 60.0f * 100.0f / Integer.parseInt(chartGoal);
                        } else {
                            perf = total / 3600.0f * 100.0f / Integer.parseInt(chartGoal);
                        }
                    } else {
                        valueText = "00:00";
                    }
                    break;
                // Types 6 to 8 format the same way but leave perf at 0, so their bubbles sit on
                // the axis.
                case 6:
                    if (sleepItem != null) {
                        int total = sleepItem.getmLight();
                        if (total >= 86400) {
                            int day = total / 86400;
                            int dhours = (total % 86400) / 60;
                            int hours = dhours / 60;
                            valueText = String.format("%1$02d.%2$02d", day, hours);
                        } else {
                            int hours = total / 3600;
                            int minutes = (total % 3600) / 60;
                            valueText = String.format("%1$02d:%2$02d", hours, minutes);
                        }
                    } else {
                        valueText = "00:00";
                    }
                    break;
                case 7:
                    if (sleepItem != null) {
                        int total = sleepItem.getmExtremelyLight();
                        if (total >= 86400) {
                            int day = total / 86400;
                            int dhours = (total % 86400) / 60;
                            int hours = dhours / 60;
                            valueText = String.format("%1$02d.%2$02d", day, hours);
                        } else {
                            int hours = total / 3600;
                            int minutes = (total % 3600) / 60;
                            valueText = String.format("%1$02d:%2$02d", hours, minutes);
                        }
                    } else {
                        valueText = "00:00";
                    }

                    break;
                case 8:
                    if (sleepItem != null) {
                        int total = sleepItem.getmAwake();
                        if (total >= 86400) {
                            int day = total / 86400;
                            int dhours = (total % 86400) / 60;
                            int hours = dhours / 60;
                            valueText = String.format("%1$02d.%2$02d", day, hours);
                        } else {
                            int hours = total / 3600;
                            int minutes = (total % 3600) / 60;
                            valueText = String.format("%1$02d:%2$02d", hours, minutes);
                        }
                    } else {
                        valueText = "00:00";
                    }
                    break;
                case 9:
                    if (healthItem != null) {
                        // The heart value is truncated to an integer; without a sample the bubble
                        // shows "----" at the axis.
                        valueText = "" + (int) healthItem.getAvgData();
                        perf = healthItem.getAvgData() * 100.0f / Integer.parseInt(chartGoal);
                    } else {
                        valueText = "----";
                    }
                    break;
                case 11:
                    if (healthItem != null) {
                        // Shows both values as integers separated by a slash and drops the ring.
                        valueText = (int) healthItem.getAvgData() + "/" + (int) healthItem.getAvgshrinkvalue();
                        perf = healthItem.getAvgData() * 100.0f / Integer.parseInt(chartGoal);
                    } else {
                        valueText = "--/--";
                    }
                    haveCircle = false;
                    break;
            }

            Rect rect = new Rect();
            paint.getTextBounds("A", 0, 1, rect);
            int yWordSize = rect.height();

            String label = "";
            switch (entity.chartPeriodType) {
                case 1: {
                    int hour = Integer.valueOf(arrHm[0]);
                    if (hour == 0) {
                        if (entity.measureUnite == 0) {
                            label = String.format(getResources().getString(R.string.chart_period_day_am), 0);
                        } else if (entity.measureUnite == 1) {
                            label = String.format(getResources().getString(R.string.chart_period_day_am), 12);
                        }
                    } else if (hour < 12) {
                        label = String.format(getResources().getString(R.string.chart_period_day_am), hour);
                    } else if (hour == 12) {
                        if (entity.measureUnite == 0) {
                            label = String.format(getResources().getString(R.string.chart_period_day_am), 12);
                        } else if (entity.measureUnite == 1) {
                            label = String.format(getResources().getString(R.string.chart_period_day_pm), 12);
                        }
                    } else if (hour == 24) {
                        if (entity.measureUnite == 0) {
                            label = String.format(getResources().getString(R.string.chart_period_day_pm), 12);
                        } else if (entity.measureUnite == 1) {
                            label = String.format(getResources().getString(R.string.chart_period_day_am), 12);
                        }
                    } else {
                        if (entity.measureUnite == 0) {
                            label = String.format(getResources().getString(R.string.chart_period_day_pm), hour);
                        } else if (entity.measureUnite == 1) {
                            label = String.format(getResources().getString(R.string.chart_period_day_pm), hour - 12);
                        }
                    }
                    break;
                }
                case 3: {
                    int dayofM = Integer.valueOf(arrHm[0]);
                    Calendar mcal = Calendar.getInstance();
                    SimpleDateFormat mdf = new SimpleDateFormat("yyyy-MM-dd");
                    ParsePosition mpos = new ParsePosition(0);
                    mcal.setTime(mdf.parse(entity.theDay, mpos));
                    mcal.set(Calendar.DAY_OF_MONTH, dayofM);
                    label = new SimpleDateFormat("MMM dd", Locale.getDefault()).format(mcal.getTime());
                    break;
                }
                case 4: {
                    int monthOfY = Integer.valueOf(arrHm[0]) - 1;
                    Calendar ycal = Calendar.getInstance();
                    SimpleDateFormat ydf = new SimpleDateFormat("yyyy-MM-dd");
                    ParsePosition ypos = new ParsePosition(0);
                    ycal.setTime(ydf.parse(entity.theDay, ypos));
                    ycal.set(Calendar.MONTH, monthOfY);
                    label = new SimpleDateFormat("MMM", Locale.getDefault()).format(ycal.getTime());
                    break;
                }
            }

            // Bubble size comes from the value text width and the font's ascent-to-descent height.
            float startLenth = getTextWidth(touchTextPaint, valueText);
            Paint.FontMetricsInt fm = touchTextPaint.getFontMetricsInt();
            float startHeight = (float) Math.ceil(fm.descent - fm.ascent);

            // The bubble snaps to the chosen column, or, in the two-per-column views, to the
            // half-column sample found above.
            float moveX = itemwidth * index + startX;
            if ((entity.chartActivityType == 9 || entity.chartActivityType == 11)
                    && entity.chartPeriodType == 1) {
                //按半个刻度对齐到最近的数据点
                moveX = (int) ((touchPos - startX - itemwidth) / itemMoveWidth) * itemMoveWidth + startX + itemwidth;
            }
            // perf is capped at 100 so the bubble stops at the top line. moveY = startY + (1 -
            // perf / 100) * totalHeight / 2, so with startY 60, totalHeight 400 and perf 50 the
            // point is at 160.
            if (perf >= 100) {
                perf = 100;
            }
            float moveY = startY + (1 - perf / 100) * totalHeight / 2;
            // The rounded box has 8 pixels of padding on each side of the text and 16 in height,
            // and its bottom sits 22 pixels above the point.
            RectF rect2 = new RectF();
            rect2.left = moveX - startLenth / 2 - 8;
            rect2.top = moveY - 16 - startHeight - 22;
            rect2.right = startLenth / 2 + moveX + 8;
            rect2.bottom = moveY - 22;
            c.drawRoundRect(rect2, 8, 8, touchRoundPaint);

            //气泡下方的小三角
            Path mPath = new Path();
            // A 22-pixel-wide triangle hangs from the box's bottom edge with its tip 11 pixels
            // above the point.
            mPath.moveTo(moveX - 11, moveY - 22);
            mPath.lineTo(moveX + 11, moveY - 22);
            mPath.lineTo(moveX, moveY - 11);
            mPath.close();
            c.drawPath(mPath, touchPaint);

            // The text starts half its width before moveX, so it is centred on the point.
            c.drawText(valueText, moveX - startLenth / 2, moveY - 8 - startHeight / 4 - 22, touchTextPaint);
            if (haveCircle)
                c.drawCircle(moveX, moveY, 8, touchPointPaint);
        }
    }

    /**
     * Width is whatever the parent spec gives; height ignores the parent and comes from
     * totalHeight. MeasureSpec.getSize keeps only the value's low 30 bits, which leaves a
     * realistic pixel height unchanged apart from truncation to an int.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec,
                heightMeasureSpec);
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize((int) totalHeight);

        setMeasuredDimension(widthSpecSize, heightSpecSize);
    }

    /**
     * The axis is drawn first so the line, its fill and the bubble paint over it.
     */
    @Override
    public void onDraw(Canvas c) {
        drawAxis(c);
        drawChart(c);
    }

    /**
     * Stores the position only; the bubble moves on the next onDraw, so callers need to invalidate
     * the view. A negative value hides the bubble.
     */
    public void setTouchPos(float f) {
        this.touchPos = f;
    }

    public String getUnitType() {
        return unitType;
    }

    /**
     * Read only when the bubble text is built for steps, calories and distance.
     */
    public void setUnitType(String unitType) {
        this.unitType = unitType;
    }

    public void setGoal(int nGoal) {
        this.mGoal = nGoal;
    }

}
