/*
 * Draws a 24-hour sleep dial. It has a faint track and colored arcs for consecutive sleep segments
 * around a ring, tick marks every half hour, hour labels at the four quarters, and a value with a
 * title and subtitle in the middle. Sizes and colors are read once from layout attributes in the
 * constructor: initAttrs fills the fields and initVariable builds the paints from them. Callers
 * pass data through setProgress, which stores it and requests a redraw. onDraw renders everything
 * from those fields and draws nothing while the segment array is null or the progress is negative.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;

import com.lanratra.ibraceletplus.ccband.R;
import com.lanratra.ibraceletplus.ccband.utils.SleepItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DupSleepTasksView extends View {

    /**
     * Width of the outer band; it pushes the tick circle and the hour labels outward from mRadius.
     */
    private float mOuterStrokeWidth;
    private float mOuterRingRadius;
    /**
     * Start of the first segment in drawArc degrees (0 at three o'clock, clockwise); the default
     * -90 is the top of the dial, where the midnight label sits.
     */
    private float mStartAngle;
    private Paint mOuterRingPaint;
    private Paint mRingPaint;
    private float mRadius;
    private float mStrokeWidth;
    /**
     * Segments drawn in array order around the ring; a null entry leaves a 2.5° gap.
     */
    private SleepItem[] mSleepItem;
    /**
     * Only read as a gate in onDraw: a negative value hides all content.
     */
    private int mProgress;
    private int mRingColor;
    private Paint mClockPaint;
    private Paint mClockLightPaint;
    private Paint mRingDeepPaint;
    private Paint mRingEmptyPaint;
    private Paint mRingExtremelyLightPaint;
    private Paint mClockTextPaint;
    private Paint mDataTextPaint;
    private Paint mDescTextPaint;
    private String mCount;
    private String mTitle;
    private String mSubTitle;
    private int mCircleColorDeep;
    private int mCircleColorEmpty;
    private int mCircleColor;
    private int mCircleColorExtremelyLight;
    private int mDataTextColor;
    private int mDescTextColor;
    /**
     * Line height of the large center value, measured once in initVariable.
     */
    private float mTxtHeight;
    /**
     * Scratch width, re-measured before each piece of text is placed.
     */
    private float mTxtWidth;
    private int mOuterRingColor;
    private Paint mCirclePaint;
    private int mXCenter;
    private int mYCenter;
    private Paint touchSleepPaint;
    /**
     * Radius of the center line of the segment ring: half a stroke beyond mRadius.
     */
    private float mRingRadius;

    public DupSleepTasksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must run after initAttrs, because every paint takes its color, width or text size from
        // the fields initAttrs fills.
        initAttrs(context, attrs);
        initVariable();

    }

    /**
     * 初始化属性
     */
    private void initAttrs(Context context, AttributeSet attrs) {
        // Values are read by position 0 to 9 in the GZSleepTasksView styleable, so the attribute
        // order there decides which value lands in which field. Unset attributes fall back to 80,
        // 10 and 20 pixels and opaque white.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.GZSleepTasksView, 0, 0);
        mRadius = typedArray.getDimension(4, 80.0f);
        mRingColor = typedArray.getColor(5, 0xFFFFFFFF);
        mCircleColorDeep = typedArray.getColor(6, 0xFFFFFFFF);
        mCircleColorExtremelyLight = typedArray.getColor(8, 0xFFFFFFFF);
        mCircleColorEmpty = typedArray.getColor(7, 0xFFFFFFFF);
        mStrokeWidth = typedArray.getDimension(9, 10.0f);
        mOuterRingColor = typedArray.getColor(2, 0xFFFFFFFF);
        mOuterStrokeWidth = typedArray.getDimension(3, 20.0f);
        mDataTextColor = typedArray.getColor(0, 0xFFFFFFFF);
        mDescTextColor = typedArray.getColor(1, 0xFFFFFFFF);
        typedArray.recycle();
        // With the defaults (radius 80, stroke 10, outer stroke 20) this gives a ring radius of 85
        // and an outer radius of 90.
        mRingRadius = mRadius + mStrokeWidth/2;
        mOuterRingRadius = mRadius + mOuterStrokeWidth/2;
    }

    /**
     * 初始化成员变量值
     */
    private void initVariable() {
        mStartAngle = -90f;
        mRingPaint = new Paint();
        mRingPaint.setAntiAlias(true);
        mRingPaint.setColor(mRingColor);
        mRingPaint.setStyle(Paint.Style.STROKE);
        // The stage arcs use two thirds of the stroke (10 gives about 6.67), so they fit inside
        // the faint track, which is drawn at the full stroke.
        mRingPaint.setStrokeWidth(mStrokeWidth * 2 / 3);

        mOuterRingPaint = new Paint();
        mOuterRingPaint.setAntiAlias(true);
        mOuterRingPaint.setColor(mOuterRingColor);
        mOuterRingPaint.setStyle(Paint.Style.STROKE);
        mOuterRingPaint.setStrokeWidth(mStrokeWidth);
        // Must follow setColor, since setColor replaces the alpha with the color's own; this keeps
        // the track at 30 of 255 opacity.
        mOuterRingPaint.setAlpha(30);

        mRingDeepPaint = new Paint();
        mRingDeepPaint.setAntiAlias(true);
        mRingDeepPaint.setColor(mCircleColorDeep);
        mRingDeepPaint.setStyle(Paint.Style.STROKE);
        mRingDeepPaint.setStrokeWidth(mStrokeWidth * 2 / 3);
        mRingExtremelyLightPaint = new Paint();
        mRingExtremelyLightPaint.setAntiAlias(true);
        mRingExtremelyLightPaint.setColor(mCircleColorExtremelyLight);
        mRingExtremelyLightPaint.setStyle(Paint.Style.STROKE);
        mRingExtremelyLightPaint.setStrokeWidth(mStrokeWidth * 2 / 3);
        mRingEmptyPaint = new Paint();
        mRingEmptyPaint.setAntiAlias(true);
        mRingEmptyPaint.setColor(mCircleColorEmpty);
        mRingEmptyPaint.setStyle(Paint.Style.STROKE);
        mRingEmptyPaint.setStrokeWidth(mStrokeWidth * 2 / 3);
        mClockPaint = new Paint();
        mClockPaint.setAntiAlias(true);
        mClockPaint.setColor(mDescTextColor);
        mClockPaint.setStyle(Paint.Style.STROKE);
        // Both tick paints share the description color and half the stroke width; each tick is
        // drawn as one half from each paint.
        mClockPaint.setStrokeWidth( mStrokeWidth / 2);
        mClockLightPaint = new Paint();
        mClockLightPaint.setAntiAlias(true);
        mClockLightPaint.setColor(mDescTextColor);
        mClockLightPaint.setStyle(Paint.Style.STROKE);
        mClockLightPaint.setStrokeWidth( mStrokeWidth / 2);


        mDataTextPaint = new Paint();
        mDataTextPaint.setAntiAlias(true);
        mDataTextPaint.setStyle(Paint.Style.FILL);
        mDataTextPaint.setColor(mDataTextColor);
        // Text sizes scale with the radius: 80 gives about 26.7 for the value and 10 for the clock
        // and description text.
        mDataTextPaint.setTextSize(mRadius/3);

        mClockTextPaint = new Paint();
        mClockTextPaint.setAntiAlias(true);
        mClockTextPaint.setStyle(Paint.Style.FILL);
        mClockTextPaint.setColor(mDataTextColor);
        mClockTextPaint.setTextSize(mRadius/8);
        mClockTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

        mDescTextPaint = new Paint();
        mDescTextPaint.setAntiAlias(true);
        mDescTextPaint.setStyle(Paint.Style.FILL);
        mDescTextPaint.setColor(mDescTextColor);
        mDescTextPaint.setTextSize(mRadius/8);

        Paint.FontMetrics fm = mDataTextPaint.getFontMetrics();
        mTxtHeight = (int) Math.ceil(fm.descent - fm.ascent);


        touchSleepPaint = new Paint();
        touchSleepPaint.setAntiAlias(true);
        // Fill color for the boxes behind the top and bottom hour labels, which hide the ring and
        // ticks under that text.
        touchSleepPaint.setColor(getResources().getColor(R.color.main_color_bg_auxiliary));///画背景
        touchSleepPaint.setStrokeWidth(2);
        touchSleepPaint.setStyle(Paint.Style.FILL);


    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint.FontMetrics fm;
        // The center is recomputed on every frame from the current view size, before the early
        // return.
        mXCenter = getWidth() / 2;
        mYCenter = getHeight() / 2;
        // When drawing does go ahead, mCount, mTitle and mSubTitle must be non-null, because their
        // lengths are taken below.
        if (mProgress < 0 || mSleepItem == null) {
            return;
        }

        float sweepAngle = 0;

        //已经使用的角度
        for(int i=0;i<mSleepItem.length;i++){
            // The track grows by 2.5° per entry whatever each entry's own angle; 48 entries give
            // 120°, which is eight hours on this dial of 15° per hour.
            sweepAngle +=2.5f;
        }

        RectF oval1 = new RectF();
        oval1.left = (mXCenter - mOuterRingRadius);
        oval1.top = (mYCenter - mOuterRingRadius);
        oval1.right = mOuterRingRadius * 2 + (mXCenter - mOuterRingRadius);
        oval1.bottom = mOuterRingRadius * 2 + (mYCenter - mOuterRingRadius);

        // Both the track and the stage arcs are drawn on this rectangle at mRingRadius.
        RectF oval = new RectF();
        oval.left = (mXCenter - mRingRadius);
        oval.top = (mYCenter - mRingRadius);
        oval.right = mRingRadius * 2 + (mXCenter - mRingRadius);
        oval.bottom = mRingRadius * 2 + (mYCenter - mRingRadius);


        canvas.drawArc(oval, mStartAngle, sweepAngle+1, false, mOuterRingPaint);

        // Running start angle; each segment begins where the previous one ended.
        float sweepAngle1 = mStartAngle;
        for(int i=0;i<mSleepItem.length;i++){
            float pointAngle = 2.5f;
            SleepItem sleepItem = mSleepItem[i];
            if(sleepItem != null){
                pointAngle = sleepItem.getmAngle();
                // Types 1 to 4 are awake, light, deep and very deep; any other type draws nothing
                // but still advances by its angle.
                switch(sleepItem.getmType()){
                    case 1:
                        //清醒
                        canvas.drawArc(oval, sweepAngle1, pointAngle+1, false, mRingEmptyPaint);
                        break;
                    case 2:
                        //浅睡
                        canvas.drawArc(oval, sweepAngle1, pointAngle+1, false, mRingExtremelyLightPaint);
                        break;
                    case 3:
                        // Deep sleep uses the general ring color paint rather than a dedicated
                        // one.
                        canvas.drawArc(oval, sweepAngle1, pointAngle+1, false, mRingPaint);
                        //深睡
                        break;
                    case 4:
                        canvas.drawArc(oval, sweepAngle1, pointAngle+1, false, mRingDeepPaint);
                        //非常深睡
                        break;
                }
            }
            // The advance leaves out the extra degree added to each sweep, so each arc overlaps
            // the next by 1° and no seam shows between them.
            sweepAngle1 += pointAngle;
        }

        RectF oval2 = new RectF();
        oval2.left = (mXCenter - mOuterRingRadius);
        oval2.top = (mYCenter - mOuterRingRadius);
        oval2.right = mOuterRingRadius * 2 + (mXCenter - mOuterRingRadius) ;
        oval2.bottom = mOuterRingRadius * 2 + (mYCenter - mOuterRingRadius) ;


        // Grows the outer rectangle by half the outer stroke and shrinks it by half the stroke: 90
        // + 10 - 5 = 95 with the defaults, placing the ticks at the outer band.
        RectF oval3 = new RectF();
        oval3.left = oval2.left - mOuterStrokeWidth/2 + mStrokeWidth/2;
        oval3.top = oval2.top - mOuterStrokeWidth/2 + mStrokeWidth/2;
        oval3.right = oval2.right + mOuterStrokeWidth/2 - mStrokeWidth/2;
        oval3.bottom = oval2.bottom + mOuterStrokeWidth/2 - mStrokeWidth/2;

        fm = mClockTextPaint.getFontMetrics();
        int txtHeight = (int) Math.ceil(fm.descent - fm.ascent);
        // In 12-hour mode, 0 and 12 use the hour with the AM/PM marker and 6 and 18 use the bare
        // hour; in 24-hour mode all four use the "H" pattern.
        SimpleDateFormat formatter = new SimpleDateFormat("h", Locale.getDefault());
        SimpleDateFormat format24 = new SimpleDateFormat("H", Locale.getDefault());
        SimpleDateFormat amPmFormat = new SimpleDateFormat("h a", Locale.getDefault());

        boolean is24 = DateFormat.is24HourFormat(getContext());
        // Only the hour shows in these formats, so the rest of the current date and time does not
        // affect the labels.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);

        String d = "";
        if (!is24) {
            d = amPmFormat.format(c.getTime());// 12时间制
        } else {
            d = format24.format(c.getTime());// 24时间制
        }

        mTxtWidth = mClockTextPaint.measureText(d, 0, d.length());//开始时间
        //刻度
        float rotaAngle = -83f;
         // Four groups of 11 ticks 7.5° apart (half an hour each), each group spanning 75°: -83 to
         // -8, 8 to 83, 98 to 173 and -173 to -98. This leaves gaps at the top, right, bottom and
         // left for the labels. Each tick is two 0.5° arcs, 1° wide in all.
         for(int i=0;i<11;i++){
             float rotaAngle1 = i*7.5f+rotaAngle;
             canvas.drawArc(oval3, rotaAngle1, 0.5f, false, mClockPaint);
             canvas.drawArc(oval3, rotaAngle1+0.5f, 0.5f, false, mClockLightPaint);
         }
        rotaAngle =8f;
        for(int i=0;i<11;i++){
            float rotaAngle1 = i*7.5f+rotaAngle;
            canvas.drawArc(oval3, rotaAngle1, 0.5f, false, mClockPaint);
            // In this group and the next, the second half of the tick goes before the main half
            // instead of after it.
            canvas.drawArc(oval3, rotaAngle1-0.5f, 0.5f, false, mClockLightPaint);
        }
        rotaAngle =98f;
        for(int i=0;i<11;i++){
            float rotaAngle1 = i*7.5f+rotaAngle;
            canvas.drawArc(oval3, rotaAngle1, 0.5f, false, mClockPaint);
            canvas.drawArc(oval3, rotaAngle1-0.5f, 0.5f, false, mClockLightPaint);
        }
        rotaAngle =-173f;
        for(int i=0;i<11;i++){
            float rotaAngle1 = i*7.5f+rotaAngle;
            canvas.drawArc(oval3, rotaAngle1, 0.5f, false, mClockPaint);
            canvas.drawArc(oval3, rotaAngle1+0.5f, 0.5f, false, mClockLightPaint);
        }


        RectF bgRect = new RectF();

        // The box is the text width plus half a text height of padding on each side, and runs from
        // one text height above the baseline to 10 pixels below it. It is drawn before the text so
        // the text stays on top.
        bgRect.left = mXCenter - mTxtWidth/2 - txtHeight/2f;
        bgRect.top = mYCenter - (mRadius+mOuterStrokeWidth) + txtHeight/2+10-txtHeight;
        bgRect.right = mXCenter - mTxtWidth/2+mTxtWidth+txtHeight/2f;
        bgRect.bottom = mYCenter - (mRadius+mOuterStrokeWidth) + txtHeight/2+10+10;

        canvas.drawRect(bgRect, touchSleepPaint);
        canvas.drawText(d, mXCenter - mTxtWidth/2, mYCenter - (mRadius+mOuterStrokeWidth) + txtHeight/2+10, mClockTextPaint);//0点

        c.set(Calendar.HOUR_OF_DAY, 6);
        c.set(Calendar.MINUTE, 0);
        if (!is24) {
            d = formatter.format(c.getTime());
        }
        else {
            d = format24.format(c.getTime());
        }

        mTxtWidth = mClockTextPaint.measureText(d, 0, d.length());//6点
        // Right-aligned 5 pixels inside the band's right edge; adding a third of the text height
        // to the baseline roughly centers the digits on the horizontal axis.
        canvas.drawText(d, mXCenter + (mRadius+mOuterStrokeWidth)-mTxtWidth - 5, mYCenter+txtHeight/3, mClockTextPaint);


        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        if (!is24) {
            d = amPmFormat.format(c.getTime());
        }
        else {
            d = format24.format(c.getTime());
        }

        mTxtWidth = mClockTextPaint.measureText(d, 0, d.length());//中午


        RectF bgRect2 = new RectF();
        bgRect2.left = mXCenter - mTxtWidth/2 - txtHeight/2f;
        // The bottom box spans from one text height above the label's baseline to 20 pixels below
        // it, covering the ring at the bottom of the dial.
        bgRect2.top = mYCenter + (mRadius+mOuterStrokeWidth) -5 - txtHeight;
        bgRect2.right = mXCenter - mTxtWidth/2+mTxtWidth+txtHeight/2f;
        bgRect2.bottom = mYCenter + (mRadius+mOuterStrokeWidth) -5+20;
        canvas.drawRect(bgRect2, touchSleepPaint);
        canvas.drawText(d, mXCenter - mTxtWidth/2, mYCenter + (mRadius+mOuterStrokeWidth) - 5, mClockTextPaint);//12点，

        c.set(Calendar.HOUR_OF_DAY, 18);
        c.set(Calendar.MINUTE, 0);
        if (!is24) {
            d = formatter.format(c.getTime());
        }
        else {
            d = format24.format(c.getTime());
        }

        mTxtWidth = mClockTextPaint.measureText(d, 0, d.length());//18点
        // The text starts at the outer band's left edge, mirroring the 6 label on the right.
        canvas.drawText(d, mXCenter - (mRadius+mOuterStrokeWidth), mYCenter+txtHeight/3, mClockTextPaint);

        // 在圆的内部写上数值
        mTxtWidth = mDataTextPaint.measureText(mCount, 0, mCount.length());
        // Horizontally centered; the baseline sits a quarter of the value's line height below the
        // center, so the large value straddles the middle.
        canvas.drawText(mCount, mXCenter - mTxtWidth / 2, mYCenter + mTxtHeight / 4, mDataTextPaint);


        // 在数值的上方写标题，下方写副标题
        Paint.FontMetrics fm1 = this.mDescTextPaint.getFontMetrics();
        int textHight = (int) Math.ceil(fm1.descent - fm1.ascent);

        mTxtWidth = this.mDescTextPaint.measureText(mTitle, 0, mTitle.length());
        // The title's baseline is two description lines above center and the subtitle's is three
        // below; with radius 80 one line is about 12 pixels.
        canvas.drawText(mTitle, mXCenter - mTxtWidth / 2, mYCenter - textHight * 2,
                this.mDescTextPaint);

        mTxtWidth = this.mDescTextPaint.measureText(mSubTitle, 0, mSubTitle.length());
        canvas.drawText(mSubTitle, mXCenter - mTxtWidth / 2, mYCenter + textHight * 3,
                this.mDescTextPaint);

    }


    /**
     * 设置数据
     *
     * @param progress 进度
     * @param count    数值
     */
    public void setProgress(int progress, String count, String title, String subTitle) {
        // This overload leaves the segments and the start angle unchanged, so nothing is drawn
        // until the six-argument form has supplied a non-null array.
        this.mProgress = progress;
        this.mCount = count;
        this.mTitle = title;
        this.mSubTitle = subTitle;
        // postInvalidate may be called from any thread; the redraw runs later on the UI thread.
        postInvalidate();
    }

    public void setProgress(int progress, String count, String title, String subTitle, float mStartAngle, SleepItem[] mSleepItem) {
        this.mProgress = progress;
        this.mCount = count;
        this.mTitle = title;
        this.mSubTitle = subTitle;
        this.mSleepItem = mSleepItem;
        // The array reference is kept as given, so later changes to its entries show up on the
        // next redraw.
        this.mStartAngle = mStartAngle;
        postInvalidate();
    }

}
