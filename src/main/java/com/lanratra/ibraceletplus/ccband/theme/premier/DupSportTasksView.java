/*
 * Draws a circular step-progress dial from styled attributes and the values passed to setProgress.
 * The constructor reads sizes and colours from the theme, derives the ring radii, and builds every
 * Paint before any drawing. setProgress stores the values and posts a redraw. onDraw then paints
 * concentric rings around the view centre, from the inside out: a progress arc, a 60-dash ring, a
 * percentage ring with 0/25/50/75% labels, outer ticks and four coloured dots. The step, distance
 * and calorie values fill their own rings over those tracks, and the count and title text are
 * drawn in the middle.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.lanratra.ibraceletplus.ccband.R;

public class DupSportTasksView extends View {
	/**
	 * Progress in 6-degree steps, from 0 to 60 when setProgress gets 0 to 100; onDraw sweeps
	 * mProgress*6 degrees.
	 */
	private int mProgress;
	private int mTotalProgress = 100;
	private float mRadius;
	private float mStrokeWidth;
	private int mRingColor;
	private int mRingBgColor;
	private Paint mRingPaint;
	private Paint mRingBgPaint;
	private Paint mOuterRingPaint;
	private int mOuterRingColor;
	private float mOuterStrokeWidth;
	private float mOuterRingRadius;
	private float mRingRadius;
	private int mXCenter;
	private int mYCenter;
	private SweepGradient mRingShader = null;
	private Paint mDataTextPaint;
	private Paint mDescTextPaint;
	private int mDataTextColor;
	private int mDescTextColor;
	private float mTxtWidth;
	private float mTxtHeight;
	private String mCount;
	private String mTitle;
	private String mSubTitle;
	private String mPurposeCount;
	/**
	 * Calorie percentage for the label ring; onDraw clamps it to 100 in place, at 3.6 degrees per
	 * percent.
	 */
	private int mcal_percentage;
	/**
	 * Distance percentage, turned into a count of lit dashes (6 per 10%) in onDraw.
	 */
	private int mdistancePercentage;
	private Paint mClockGreenPaint;
	private Paint mClockGreyPaint;
	private Paint mClockLightPaint;
	private Paint mClockGreyPaint2;
	private Paint mClockPaint_Max;
	private Paint point_paint;
	private Paint percentagePaint, percentageTextPaint, percentageGreenPaint;
	private Paint percentageTextBgPaint;
	/**
	 * Spacing unit for the gaps between rings; initAttrs replaces it with mRadius/12 truncated to
	 * int, so 80 gives 6.
	 */
	private int mpiceRadius = 10;
	
	
	/**
	 * The only constructor takes an AttributeSet, so the view is built from layout XML.
	 */
	public DupSportTasksView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Must come before initVariable, because the paints take their stroke widths and text
		// sizes from the dimensions read here.
		initAttrs(context, attrs);
		initVariable();
	}

	/**
	 * Reads the styled attributes into the radius, stroke and colour fields, then derives the ring
	 * radii from them.
	 */
	private void initAttrs(Context c, AttributeSet attrs) {
		TypedArray ta = c.getTheme().obtainStyledAttributes(attrs,
				R.styleable.GZSportTasksView, 0, 0);
		// Attributes are read by their index in R.styleable.GZSportTasksView
		mRadius = ta
				.getDimension(5, 80);
		// Fallback colours and dimensions apply only when the attribute is absent; the dimension
		// fallbacks are raw pixels.
		mRingColor = ta.getColor(
				7, 0xffffffff);
		mRingBgColor = ta.getColor(
				6, 0xffffffff);
		mStrokeWidth = ta.getDimension(
				8, 5);
		mOuterRingColor = ta.getColor(
				3, 0xffffffff);
		mOuterStrokeWidth = ta.getDimension(
				4, 20);
		mDataTextColor = ta.getColor(
				1, 0xffffffff);
		mDescTextColor = ta.getColor(
				2, 0xffffffff);
	
		// Puts the middle of each stroke at mRadius plus half its width: defaults 80 and 5 give
		// 82.5, and the outer stroke of 20 gives 90.
		mRingRadius = mRadius + mStrokeWidth / 2;
		mOuterRingRadius = mRadius + mOuterStrokeWidth / 2;
		// Integer truncation: 80/12 = 6.67 becomes 6, and every ring offset in onDraw is a
		// multiple of this.
		mpiceRadius = (int) (mRadius / 12f);
	}

	/**
	 * Builds each Paint once, so onDraw only sets point_paint's colour and the ring shader.
	 */
	private void initVariable() {
		mRingBgPaint = new Paint();
		mRingBgPaint.setAntiAlias(true);
		mRingBgPaint.setColor(mRingBgColor);
		mRingBgPaint.setStyle(Paint.Style.STROKE);
		mRingBgPaint.setStrokeWidth(mOuterStrokeWidth);
		// setAlpha must follow setColor, because setColor replaces the alpha with the colour's
		// own.
		mRingBgPaint.setAlpha(30);

		mRingPaint = new Paint();
		mRingPaint.setAntiAlias(true);
		mRingPaint.setColor(mRingColor);
		mRingPaint.setStyle(Paint.Style.STROKE);
		mRingPaint.setStrokeWidth(mStrokeWidth);

		mOuterRingPaint = new Paint();
		mOuterRingPaint.setAntiAlias(true);
		mOuterRingPaint.setColor(mOuterRingColor);
		mOuterRingPaint.setStyle(Paint.Style.STROKE);
		mOuterRingPaint.setStrokeWidth(mOuterStrokeWidth);

		mDataTextPaint = new Paint();
		mDataTextPaint.setAntiAlias(true);
		mDataTextPaint.setStyle(Paint.Style.FILL);
		mDataTextPaint.setColor(mDataTextColor);
		// Count text is half the radius, so 40 px at the default radius.
		mDataTextPaint.setTextSize(mRadius/2);   //step textsize...

		mDescTextPaint = new Paint();

		mDescTextPaint.setAntiAlias(true);
		mDescTextPaint.setStyle(Paint.Style.FILL);
		mDescTextPaint.setColor(mDataTextColor);
		mDescTextPaint.setTextSize(mRadius / 9f);

		mClockGreenPaint = new Paint();
		mClockGreenPaint.setAntiAlias(true);
		mClockGreenPaint.setColor(getResources().getColor(R.color.main_color_text));
		mClockGreenPaint.setStyle(Paint.Style.STROKE);
		mClockGreenPaint.setStrokeCap(Paint.Cap.ROUND);
		// Ring strokes are eighths of the outer stroke width: with 20 this is 7.5, the percentage
		// rings get 5, the outer ticks 12.5 and the dots 2.5.
		mClockGreenPaint.setStrokeWidth(3*mOuterStrokeWidth/8);

		mClockGreyPaint = new Paint();
		mClockGreyPaint.setAntiAlias(true);
		mClockGreyPaint.setColor(getResources().getColor(R.color.main_step_clock_1));
		mClockGreyPaint.setStyle(Paint.Style.STROKE);
		mClockGreyPaint.setStrokeWidth(3*mOuterStrokeWidth/8);

		mClockGreyPaint2 = new Paint();
		mClockGreyPaint2.setAntiAlias(true);
		mClockGreyPaint2.setColor(getResources().getColor(R.color.main_step_clock_2));
		mClockGreyPaint2.setStyle(Paint.Style.STROKE);
		mClockGreyPaint2.setStrokeWidth(3 * mOuterStrokeWidth / 8);

		percentagePaint  = new Paint();
		percentagePaint.setAntiAlias(true);
		percentagePaint.setColor(getResources().getColor(R.color.main_step_clock_3));
		percentagePaint.setStyle(Paint.Style.STROKE);
		percentagePaint.setStrokeWidth(2*mOuterStrokeWidth/8);

		percentageGreenPaint  = new Paint();
		percentageGreenPaint.setAntiAlias(true);
		percentageGreenPaint.setColor(getResources().getColor(R.color.main_color_text));
		percentageGreenPaint.setStyle(Paint.Style.STROKE);
		percentageGreenPaint.setStrokeCap(Paint.Cap.ROUND);
		percentageGreenPaint.setStrokeWidth(2*mOuterStrokeWidth/8);


		percentageTextPaint = new Paint();
		percentageTextPaint.setAntiAlias(true);
		percentageTextPaint.setStyle(Paint.Style.FILL);
		// Centre alignment lets the labels be drawn at the ring's x coordinate with no width
		// measuring.
		percentageTextPaint.setTextAlign(Paint.Align.CENTER);
		percentageTextPaint.setColor(mDataTextColor);
		percentageTextPaint.setTextSize(mRadius / 8); //text

		percentageTextBgPaint = new Paint();
		percentageTextBgPaint.setAntiAlias(true);
		percentageTextBgPaint.setStyle(Paint.Style.FILL);
		percentageTextBgPaint.setColor(getResources().getColor(R.color.main_color_bg_auxiliary));



		mClockPaint_Max = new Paint();
		mClockPaint_Max.setAntiAlias(true);
		mClockPaint_Max.setColor(getResources().getColor(R.color.main_step_clock_4));
		mClockPaint_Max.setStyle(Paint.Style.STROKE);
		mClockPaint_Max.setStrokeWidth(5 * mOuterStrokeWidth / 8);

		point_paint = new Paint();
		point_paint.setAntiAlias(true);
		point_paint.setStyle(Paint.Style.FILL_AND_STROKE);
		point_paint.setStrokeWidth(1*mOuterStrokeWidth/8);

		mClockLightPaint = new Paint();
		mClockLightPaint.setAntiAlias(true);
		mClockLightPaint.setColor(mDataTextColor);
		mClockLightPaint.setStyle(Paint.Style.STROKE);
		mClockLightPaint.setStrokeWidth(3*mOuterStrokeWidth/8);

		Paint.FontMetrics fm = mDataTextPaint.getFontMetrics();
		// Line height of the count text, rounded up; onDraw shifts the count down by a quarter of
		// it.
		mTxtHeight = (int) Math.ceil(fm.descent - fm.ascent);
	}

	/**
	 * Allocates RectF objects on each draw; the centre is re-read from the current size every
	 * time.
	 */
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		mXCenter = getWidth() / 2;
		mYCenter = getHeight() / 2;

		// The sweep gradient is built only on the first draw, centred on the size at that moment.
		if (mRingShader == null) {
			mRingShader = new SweepGradient(mXCenter,mYCenter,new int[] {0xFFFFFF00,0xFF0000FF, 0xFF00FF00, 0xFFFF0000, 0xFFFFFF00}, null);
			mRingPaint.setShader(mRingShader);
		}

		//Top
		point_paint.setColor(getResources().getColor(R.color.main_step_clock_point_1));
		// Each dot sits at mOuterRingRadius + 9.5 units; mpiceRadius/2 is integer division, so
		// defaults give 90 + 54 + 3 = 147 px.
		canvas.drawCircle(mXCenter, mYCenter - mOuterRingRadius - 9*mpiceRadius - mpiceRadius/2, 2, point_paint);

		//Left
		point_paint.setColor(getResources().getColor(R.color.main_step_clock_point_2));
		canvas.drawCircle(mXCenter - mOuterRingRadius - 9*mpiceRadius - mpiceRadius/2, mYCenter, 2, point_paint);

		//Right
		point_paint.setColor(getResources().getColor(R.color.main_step_clock_point_3));
		canvas.drawCircle(mXCenter + mOuterRingRadius + 9*mpiceRadius + mpiceRadius/2, mYCenter, 2, point_paint);

		//Bottom
		point_paint.setColor(getResources().getColor(R.color.main_step_clock_point_4));
		canvas.drawCircle(mXCenter, mYCenter + mOuterRingRadius + 9 * mpiceRadius + mpiceRadius / 2, 2, point_paint);

		//Draw the radar
		RectF oval2 = new RectF();
		// Inner track of radius mRadius - 2 units (68 px by default); the step arc reuses this
		// rectangle later.
		oval2.left = (mXCenter - ( mRadius-2 * mpiceRadius));
		oval2.top = (mYCenter - ( mRadius-2 * mpiceRadius));
		oval2.right = (mXCenter + ( mRadius-2 * mpiceRadius));
		oval2.bottom = (mYCenter + ( mRadius-2 * mpiceRadius));
		canvas.drawArc(oval2, 0, 360, false, mClockGreyPaint);

		//Draw the gray white circle
		RectF mRectF=new RectF();
		mRectF.left = (mXCenter - mOuterRingRadius);
		mRectF.top = (mYCenter - mOuterRingRadius);
		mRectF.right = (mXCenter + mOuterRingRadius);
		mRectF.bottom = (mYCenter + mOuterRingRadius);
		// 60 one-degree dashes, 6 degrees apart; -90 is twelve o'clock, because Canvas angles run
		// clockwise from three o'clock.
		for (int i = 0; i < 60; i++) {
			canvas.drawArc(mRectF, -90 + i * 6, 1, false, mClockGreyPaint2);
		}


		RectF oval5 = new RectF();
		// Percentage ring at mRadius + 5 units (110 px by default); the labels sit on it at its
		// four compass points.
		oval5.left =(mXCenter - ( mRadius+5 * mpiceRadius));
		oval5.top =(mYCenter - ( mRadius+5 * mpiceRadius));
		oval5.right =(mXCenter + ( mRadius+5 * mpiceRadius));
		oval5.bottom =(mYCenter + ( mRadius+5 * mpiceRadius));
		canvas.drawArc(oval5,0,360, false, percentagePaint);

		Paint.FontMetricsInt fmPercentage = percentageTextPaint.getFontMetricsInt();
		int totalHeight1 = (int) Math.ceil(fmPercentage.descent - fmPercentage.ascent);
		
		// Sizes each label background to the widest sample text, so every label fits its box.
		int totalLen = getTextWidth(percentageTextPaint, "2500%");

		/**
		 * Draw the background rectangle and text
		 */
		//Top
		float y =  2*mOuterStrokeWidth/8;
		// Each box spans one text height, ending at the label baseline (centre + height/2 -
		// stroke/2), so the label text sits on top of it.
		canvas.drawRect(mXCenter - totalLen / 2,
				mYCenter - (mRadius+5 * mpiceRadius) + totalHeight1 / 2 - y/2f - totalHeight1,
				mXCenter + totalLen / 2,
				mYCenter - (mRadius + 5 * mpiceRadius) + totalHeight1 / 2 - y /2f,
				percentageTextBgPaint);

		//Right
		canvas.drawRect(mXCenter + (mRadius+5 * mpiceRadius)-totalLen / 2,
				mYCenter + totalHeight1 / 2-y/2f-totalHeight1,
				mXCenter + (mRadius + 5 * mpiceRadius) + totalLen / 2,
				mYCenter + totalHeight1 / 2-y/2f,
				percentageTextBgPaint);

		//Bottom
		canvas.drawRect(mXCenter - totalLen / 2,
				mYCenter + (mRadius+5 * mpiceRadius) + totalHeight1 / 2 - y/2f - totalHeight1,
				mXCenter + totalLen / 2,
				mYCenter + (mRadius + 5 * mpiceRadius) + totalHeight1 / 2 - y /2f,
				percentageTextBgPaint);

		//Left
		canvas.drawRect(mXCenter - (mRadius+5 * mpiceRadius)-totalLen / 2,
				mYCenter + totalHeight1 / 2-y/2f-totalHeight1,
				mXCenter - (mRadius + 5 * mpiceRadius) + totalLen / 2,
				mYCenter + totalHeight1 / 2-y/2f,
				percentageTextBgPaint);

		//text
		//Top
		canvas.drawText( "0%", mXCenter, mYCenter - (mRadius+5 * mpiceRadius) + totalHeight1 / 2 - y/2f, percentageTextPaint); //Top
		// Labels go clockwise from the top, matching the -90 start of the calorie arc.
		canvas.drawText("25%", mXCenter + (mRadius+5 * mpiceRadius), mYCenter + totalHeight1 / 2 - y/2f, percentageTextPaint);  //Right
		canvas.drawText("50%", mXCenter, mYCenter + (mRadius+5 * mpiceRadius) + totalHeight1 / 2 - y/2f, percentageTextPaint);  //Bottom
		canvas.drawText("75%", mXCenter - (mRadius+5 * mpiceRadius), mYCenter + totalHeight1 / 2 - y/2f, percentageTextPaint); //Left

		//Draw the outer tick marks
		RectF oval4 = new RectF();
		// Outer tick ring at mOuterRingRadius + 7 units, with the same 60-dash layout as the inner
		// dash ring.
		oval4.left = (mXCenter - mOuterRingRadius-7 * mpiceRadius);
		oval4.top = (mYCenter - mOuterRingRadius-7 * mpiceRadius);
		oval4.right = (mXCenter + mOuterRingRadius + 7 * mpiceRadius);
		oval4.bottom =  (mYCenter + mOuterRingRadius + 7 * mpiceRadius);
		for (int i = 0; i < 60; i++) {
			canvas.drawArc(oval4,-90 + i * 6 ,1,false,mClockPaint_Max);
		}

		// A negative mProgress skips both the arcs and the centre text.
		if (mProgress >= 0) {
			// Turns steps into degrees: setProgress(50, ...) stores 30, which sweeps 180 degrees.
			int totalcountsteps = mProgress*6;
			if(totalcountsteps > 0) {  //If any, draw it now.

				canvas.drawArc(oval2, -90, totalcountsteps, false, mClockGreenPaint);

				int averageprigress;
				// Lit dashes are 6 per 10 percent: 50 gives 30 and 5 gives 3; 1 gives 0 and is
				// raised to 1, so any distance shows; 150 gives 90 and is capped at 60.
				averageprigress = mdistancePercentage*6/10;
				if(averageprigress==0 && mdistancePercentage > 0)
					averageprigress = 1;
				if(averageprigress>=60)
					averageprigress = 60;
				for (int i = 0; i < averageprigress; i++) {
					canvas.drawArc(mRectF, -90 + i * 6, 1, false, mClockLightPaint);
				}

				if(mcal_percentage >= 100)  //Crop to 100% draw
					mcal_percentage = 100;
				// 3.6 degrees per percent: 25 gives 90 degrees, ending at the 25% label on the
				// right.
				canvas.drawArc(oval5,-90,(float)(mcal_percentage * 3.6),false, percentageGreenPaint);

				//Top
				canvas.drawRect( mXCenter - totalLen / 2,
						mYCenter - (mRadius+5 * mpiceRadius) + totalHeight1 / 2 - y/2f - totalHeight1,
						mXCenter + totalLen / 2,
						mYCenter - (mRadius + 5 * mpiceRadius) + totalHeight1 / 2 - y /2f,
						percentageTextBgPaint);

				//Right
				canvas.drawRect(mXCenter + (mRadius+5 * mpiceRadius)-totalLen / 2,
						mYCenter + totalHeight1 / 2-y/2f-totalHeight1,
						mXCenter + (mRadius + 5 * mpiceRadius) + totalLen / 2,
						mYCenter + totalHeight1 / 2-y/2f,
						percentageTextBgPaint);

				//Bottom
				canvas.drawRect(mXCenter - totalLen / 2,
						mYCenter + (mRadius+5 * mpiceRadius) + totalHeight1 / 2 - y/2f - totalHeight1,
						mXCenter + totalLen / 2,
						mYCenter + (mRadius + 5 * mpiceRadius) + totalHeight1 / 2 - y /2f,
						percentageTextBgPaint);

				//left
				canvas.drawRect(mXCenter - (mRadius+5 * mpiceRadius)-totalLen / 2,
						mYCenter + totalHeight1 / 2-y/2f-totalHeight1,
						mXCenter - (mRadius + 5 * mpiceRadius) + totalLen / 2,
						mYCenter + totalHeight1 / 2-y/2f,
						percentageTextBgPaint);

				//text
				//Top
				canvas.drawText( "0%", mXCenter, mYCenter - (mRadius+5 * mpiceRadius) + totalHeight1 / 2 - y/2f, percentageTextPaint); //Top
				canvas.drawText("25%", mXCenter + (mRadius+5 * mpiceRadius), mYCenter + totalHeight1 / 2 - y/2f, percentageTextPaint);  //Right
				canvas.drawText("50%", mXCenter, mYCenter + (mRadius+5 * mpiceRadius) + totalHeight1 / 2 - y/2f, percentageTextPaint);  //Bottom
				canvas.drawText("75%", mXCenter - (mRadius+5 * mpiceRadius), mYCenter + totalHeight1 / 2 - y/2f, percentageTextPaint); //Left
			}

			/**
			 *Rolling steps text
			 */
			if (mCount != null) {

				// Centres the count by half its measured width; its baseline sits a quarter of a
				// line below the centre.
				mTxtWidth = mDataTextPaint.measureText(mCount, 0, mCount.length());
				canvas.drawText(mCount, mXCenter - mTxtWidth / 2,
						mYCenter + mTxtHeight / 4, mDataTextPaint);
			}

			if (mTitle != null) {
				mTxtWidth = mDescTextPaint.measureText(mTitle,0, mTitle.length());
				Paint.FontMetrics fm = mDescTextPaint.getFontMetrics();
				int totalHeight = (int) Math.ceil(fm.descent - fm.ascent);

				// Title baseline is three desc-text line heights above the centre.
				canvas.drawText(mTitle, mXCenter - mTxtWidth / 2,mYCenter - 3 * totalHeight, mDescTextPaint);
			}

			if (mSubTitle != null && mPurposeCount != null) {
				float t1 = mDescTextPaint.measureText(" | ", 0, " | ".length());
				Paint.FontMetrics fm = mDescTextPaint.getFontMetrics();
				int totalHeight = (int) Math.ceil(fm.descent - fm.ascent);
				mTxtWidth = mDescTextPaint.measureText(mSubTitle,0, mSubTitle.length());
				mTxtWidth = mDescTextPaint.measureText(mPurposeCount,0, mPurposeCount.length());
			}
		}
		
	}

	/**
	 * Scales progress to 6 per 10: 100 gives 60 and 1 gives 0, which is raised to 1 so any
	 * positive progress shows a step. All other arguments are stored as given.
	 */
	public void setProgress(int progress, String count, String title,
			String subTitle, String purposeCount, int cal_percentage, int distancePercentage) {

		mProgress = progress*6/10;
		if(mProgress==0 && progress>0)
			mProgress = 1;

		mCount = count;
		mTitle = title;
		mSubTitle = subTitle;
		mPurposeCount = purposeCount;
		mcal_percentage = cal_percentage;
		mdistancePercentage = distancePercentage;

		// postInvalidate schedules onDraw and may be called from a non-UI thread.
		postInvalidate();
	}
	
	/**
	 * Adds each character width, rounded up, so the result can be slightly wider than measureText.
	 * Returns 0 for null or empty text.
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
}
