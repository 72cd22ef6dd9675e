/*
 * Draws a custom chart for one ChartEntity: a horizontal axis across the middle with alternating
 * background bands, point markers and labels, then a pair of bars per column for steps and
 * calories. The constructor builds each Paint from color resources and converts the entity's dip
 * sizes to pixels once; onMeasure sizes the view to the converted row height, and onDraw calls
 * drawAxis then drawChart on every pass. Both drawing methods derive the same column spacing from
 * the canvas width, startX and wSize, so the bars start at the axis points. The entity must be
 * complete before construction, because its sizes and list lengths are read only there.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.lanratra.ibraceletplus.ccband.R;
import com.lanratra.ibraceletplus.ccband.utils.SleepHistoryItem;
import com.lanratra.ibraceletplus.ccband.utils.SportHistoryItem;
import com.lanratra.ibraceletplus.ccband.widget.ChartEntity;
import com.lanratra.ibraceletplus.ccband.widget.DeviceInfo;

public class PremierChartView extends View {
    /**
     * Supplies wList (one key per column), hList (comma-separated labels per column), map and
     * mapSleep keyed by those wList entries, the label and band intervals scale and scale2, and
     * the dip sizes.
     */
    private ChartEntity entity;

    private int zWith = 0;
    private int zPadding = 0;
    private int zHeight = 0;
    /**
     * Pixel height of the view; the axis sits at totalHeight / 2 and every vertical position is
     * measured from it.
     */
    private int totalHeight = 0;
    private int lineHeight = 0;
    /**
     * Pixel margin kept on both the left and the right of the axis.
     */
    private int startX = 0;

    /**
     * Number of columns, taken from wList and 0 when the list is null or empty, in which case no
     * column is drawn.
     */
    private int wSize = 0;
    private int hSize = 0;

    private Paint paint;
    private Paint paint2;
    private Paint xLinePaint;
    private Paint xPointPaint;
    private Paint xPointInnerPaint;

    private Paint textRunningStepsPaint;
    private Paint chartRunningStepsPaint;

    private Paint textRunningCaloriesPaint;
    private Paint chartRunningCaloriesPaint;

    private Paint chartSleepDeepPaint;
    private Paint chartSleepLightPaint;
    private Paint chartSleepAwakePaint;

    private Paint mPointPaint;


    /**
     * Sums each character's width rounded up, so the result is never smaller than the real width.
     * For example, widths 7.2 and 7.9 give 8 + 8 = 16. A null or empty string gives 0.
     */
    public static int getTextWidth(Paint paint, String text) {
        int iRet = 0;
        if (text != null && text.length() > 0) {
            int len = text.length();
            float[] widths = new float[len];
            paint.getTextWidths(text, widths);
            for (int j = 0; j < len; j++) {
                iRet += (int) Math.ceil(widths[j]);
            }
        }
        return iRet;
    }

    /**
     * Entity and its hList are dereferenced here for the sizes, so both must be non-null when the
     * view is created.
     */
    public PremierChartView(Context context, ChartEntity entity) {
        super(context);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(getResources().getColor(R.color.sport_second_axis_x_data_chart_bg_light));
        paint.setStrokeWidth(2F);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(DeviceInfo.DipToPixels(getContext(), 14));

        paint2 = new Paint();
        paint2.setAntiAlias(true);
        paint2.setColor(getResources().getColor(R.color.sport_second_axis_x_data_chart_bg_dark));
        paint2.setStrokeWidth(2F);
        paint2.setStyle(Paint.Style.FILL);
        paint2.setTextSize(DeviceInfo.DipToPixels(getContext(), 14));

        xLinePaint = new Paint();
        xLinePaint.setAntiAlias(true);
        xLinePaint.setColor(getResources().getColor(R.color.sport_second_axis_x_data_chart_goal_line));
        xLinePaint.setStrokeWidth(2F);
        xLinePaint.setStyle(Paint.Style.FILL);

        xPointPaint = new Paint();
        xPointPaint.setAntiAlias(true);
        xPointPaint.setColor(context.getResources().getColor(R.color.sport_second_axis_x_data_chart_point_green));
        xPointPaint.setStyle(Paint.Style.FILL);

        xPointInnerPaint = new Paint();
        xPointInnerPaint.setAntiAlias(true);
        xPointInnerPaint.setColor(context.getResources().getColor(R.color.sport_second_axis_x_data_chart_point_white));
        xPointInnerPaint.setStyle(Paint.Style.FILL);

        textRunningStepsPaint = new Paint();
        textRunningStepsPaint.setAntiAlias(true);
        textRunningStepsPaint.setColor(getResources().getColor(R.color.sport_second_axis_x_data_chart_running_activity));
        textRunningStepsPaint.setStrokeWidth(2F);
        textRunningStepsPaint.setStyle(Paint.Style.FILL);
        textRunningStepsPaint.setTextSize(DeviceInfo.DipToPixels(getContext(), 14));

        chartRunningStepsPaint = new Paint();
        chartRunningStepsPaint.setAntiAlias(true);
        chartRunningStepsPaint.setColor(context.getResources().getColor(R.color.sport_second_axis_x_data_chart_running_activity));
        chartRunningStepsPaint.setStyle(Paint.Style.FILL);

        textRunningCaloriesPaint = new Paint();
        textRunningCaloriesPaint.setAntiAlias(true);
        textRunningCaloriesPaint.setColor(getResources().getColor(R.color.sport_second_axis_x_data_chart_running_calorie));
        textRunningCaloriesPaint.setStrokeWidth(2F);
        textRunningCaloriesPaint.setStyle(Paint.Style.FILL);
        textRunningCaloriesPaint.setTextSize(DeviceInfo.DipToPixels(getContext(), 14));

        chartRunningCaloriesPaint = new Paint();
        chartRunningCaloriesPaint.setAntiAlias(true);
        chartRunningCaloriesPaint.setColor(context.getResources().getColor(R.color.sport_second_axis_x_data_chart_running_calorie));
        chartRunningCaloriesPaint.setStyle(Paint.Style.FILL);

        chartSleepDeepPaint = new Paint();
        chartSleepDeepPaint.setAntiAlias(true);
        chartSleepDeepPaint.setColor(context.getResources().getColor(R.color.sport_second_axis_x_data_chart_sleep_deep));
        chartSleepDeepPaint.setStyle(Paint.Style.FILL);

        chartSleepLightPaint = new Paint();
        chartSleepLightPaint.setAntiAlias(true);
        chartSleepLightPaint.setColor(context.getResources().getColor(R.color.sport_second_axis_x_data_chart_sleep_light));
        chartSleepLightPaint.setStyle(Paint.Style.FILL);

        chartSleepAwakePaint = new Paint();
        chartSleepAwakePaint.setAntiAlias(true);
        chartSleepAwakePaint.setColor(context.getResources().getColor(R.color.sport_second_axis_x_data_chart_sleep_awake));
        chartSleepAwakePaint.setStyle(Paint.Style.FILL);

        mPointPaint = new Paint();
        mPointPaint.setAntiAlias(true);
        mPointPaint.setColor(context.getResources().getColor(R.color.sport_chart_line_gz));
        mPointPaint.setStyle(Paint.Style.FILL);
        this.entity = entity;
        // Sizes are stored as pixel ints, so later changes to the entity's size fields have no
        // effect on this view.
        this.zWith = DeviceInfo.DipToPixels(getContext(), entity.row_weight);
        this.zPadding = DeviceInfo.DipToPixels(getContext(), entity.padding_weight);
        this.startX = DeviceInfo.DipToPixels(getContext(), entity.startX);
        this.zHeight = DeviceInfo.DipToPixels(getContext(), entity.row_height);
        this.totalHeight = DeviceInfo.DipToPixels(getContext(), entity.row_height);
        this.lineHeight = DeviceInfo.DipToPixels(getContext(), entity.row_height * (entity.hList.size() - 1) + entity.row_weight);

        this.wSize = (entity != null && entity.wList != null && entity.wList.size() > 0) ? entity.wList.size() : 0;
        this.hSize = (entity != null && entity.hList != null && entity.hList.size() > 0) ? entity.hList.size() : 0;
    }

    public void drawAxis(Canvas canvas) {

        // The width between the two startX margins is split into wSize - 1 gaps, so the first and
        // last points fall exactly on the margins. For example, a width of 1000, startX 50 and
        // wSize 10 give 900 / 9 = 100 px per column. A single column takes the whole width.
        int eachWidth = (canvas.getWidth() - 2 * startX) / Math.max(wSize - 1, 1);
        // The axis runs between the two margins at half the view height.
        canvas.drawLine(startX, totalHeight / 2, canvas.getWidth() - startX, totalHeight / 2, paint);
        Rect textBounds = new Rect();
        // The height of "a" centres label text on the axis: each baseline is put half a letter
        // height below the axis line.
        paint.getTextBounds("a", 0, 1, textBounds);
        int aHeight = textBounds.height();

        if (entity != null && entity.wList.size() > 0) {
            for (int i = 0; i < wSize; i++) {
                int currentX = i * eachWidth + startX;
                int currentY = totalHeight / 2;
                int yCoordinateNum2 = totalHeight / 2;
                if (entity != null && entity.hList != null) {
                    // hList needs at least wSize entries; only the part before the first comma is
                    // drawn.
                    String hListStr = entity.hList.get(i);
                    String[] hList = hListStr.split(",");


                    // A label is drawn every scale columns, so scale must be non-zero; with scale
                    // 3, columns 0, 3, 6 and so on get labels.
                    if (i % entity.scale == 0) {
                        if (i == 0) {
                            // The first label is right-aligned to end one "a" width left of the
                            // margin; later labels start one "a" width right of their point.
                            int xCoordinate1 = startX - getTextWidth(paint, hList[0]) - getTextWidth(paint, "a");
                            canvas.drawText(hList[0], xCoordinate1, currentY + aHeight / 2, paint);
                        } else {
                            int xCoordinate = currentX + getTextWidth(paint, "a");
                            canvas.drawText(hList[0], xCoordinate, currentY + aHeight / 2, paint);

                        }
                    }

                    // Bands and point markers appear every scale2 columns, which must also be
                    // non-zero.
                    if (i % entity.scale2 == 0) {
                        RectF rect1 = new RectF();
                        rect1.left = startX + i * eachWidth;
                        rect1.top = 0;
                        rect1.right = rect1.left + eachWidth;
                        // rect1 spans from the top to zPadding above the axis and rect2 from
                        // zPadding below it to the bottom. For example, totalHeight 200 and
                        // zPadding 10 give 0 to 90 and 110 to 200, leaving a 20 px strip around
                        // the axis.
                        rect1.bottom = rect1.top + yCoordinateNum2 - zPadding;

                        RectF rect2 = new RectF();
                        rect2.left = startX + i * eachWidth;
                        rect2.top = yCoordinateNum2 + zPadding;
                        rect2.right = rect2.left + eachWidth;
                        rect2.bottom = yCoordinateNum2 * 2;

                        // The last column gets no band because a band would reach past the right
                        // margin; even and odd columns alternate between the light and dark
                        // paints.
                        if (i < wSize - 1) {
                            if (i % 2 == 0) {
                                canvas.drawRect(rect1, paint);
                                canvas.drawRect(rect2, paint);
                            } else {
                                canvas.drawRect(rect1, paint2);
                                canvas.drawRect(rect2, paint2);
                            }
                        }

                        // The 6 px white circle drawn over the 8 px green one leaves a 2 px green
                        // ring on the axis.
                        canvas.drawCircle(startX + i * eachWidth, totalHeight / 2, 8F, xPointPaint);
                        canvas.drawCircle(startX + i * eachWidth, totalHeight / 2, 6F, xPointInnerPaint);

                    }
                }
            }

            String goal = getResources().getString(R.string.premier_daily_running_sport_goal);
            // The goal text ends zPadding left of the margin, with its baseline one and a half
            // letter heights below the top.
            canvas.drawText(goal, startX - zPadding - getTextWidth(paint, goal), aHeight * 3 / 2 + 0, paint);
        }
    }

    /**
     * Draws two half-width bars per column, steps on the left and calories on the right, rising
     * from a baseline zPadding above the axis. Values are read as a percentage of that baseline
     * height: with baseLine 90 and step 50 the top is 90 - 50 * 90 / 100 = 45, and values over 100
     * reach above the view's top. map must hold an item for each key in wList.
     */
    public void drawChart(Canvas canvas) {
        RectF rect = null;
        int currentX = 0;
        int baseLine = totalHeight / 2 - zPadding;

        int yCoordinateMax = totalHeight / 2;
        int eachWidth = (canvas.getWidth() - 2 * startX) / Math.max(wSize - 1, 1);
        canvas.drawLine(startX, totalHeight / 2, canvas.getWidth() - startX, totalHeight / 2, paint);
        if (entity != null && entity.wList.size() > 0) {
            for (int i = 0; i < wSize; i++) {
                String timeStamp = entity.wList.get(i);
                SportHistoryItem sportItem = entity.map.get(timeStamp);
                int step = sportItem.getStep();

                SleepHistoryItem sleepItem = entity.mapSleep.get(timeStamp);
                rect = new RectF();
                rect.left = startX + currentX;
                rect.top = baseLine - step * baseLine / 100;
                rect.right = rect.left + eachWidth / 2;
                rect.bottom = baseLine;
                canvas.drawRect(rect, chartRunningStepsPaint);

                baseLine = totalHeight / 2 - zPadding;
                int cal = sportItem.getCalorie();
                rect = new RectF();
                rect.left = startX + currentX + eachWidth / 2;
                rect.top = baseLine - cal * baseLine / 100;
                rect.right = rect.left + eachWidth / 2;
                rect.bottom = baseLine;

                canvas.drawRect(rect, chartRunningCaloriesPaint);

                // Advancing by one column width keeps column i at startX + i * eachWidth, matching
                // the points drawn by drawAxis.
                currentX += eachWidth;
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        // Height comes from totalHeight rather than the parent's height spec, so the view is
        // always one converted row height tall; width is whatever size the parent offers.
        int heightSpecSize = MeasureSpec.getSize(totalHeight);

        setMeasuredDimension(widthSpecSize, heightSpecSize);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The axis and bands are drawn first so the bars paint over them.
        drawAxis(canvas);
        drawChart(canvas);
    }
}
