/*
 * Draws a small circular progress gauge: a shared ring bitmap as the background, a gradient arc
 * for progress, a count below the centre and a title above it. Radii, colours and stroke widths
 * are read from styled attributes once in the constructor, and the paints are built from them.
 * Callers feed values through setProgress, which stores them and schedules a redraw; onDraw
 * computes the geometry from the current view size each time.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.lanratra.ibraceletplus.ccband.R;

/**
 * 圆形图
 * 
 */
public class PremierSmallSportTasksView extends View {

	/**
	 * 圆的半径
	 */
	private float mRadius;
	/**
	 * 圆环的半径
	 */
	private float mRingRadius;
	/**
	 * 圆环的宽度
	 */
	private float mStrokeWidth;
	/**
	 * 圆心x坐标
	 */
	private int mXCenter;
	/**
	 * 圆心y坐标
	 */
	private int mYCenter;
	/**
	 * 总进度
	 */
	private int mTotalProgress = 100;
	/**
	 * 当前进度
	 */
	private int mProgress;

	private String mTitle;

	private String mCount;
	/**
	 * 进度的颜色
	 */
	private int mRingColor;
	/**
	 * 进度背景色
	 */
	private int mRingBgColor;

	private float mOuterRingRadius;

	private float mOuterStrokeWidth;

	private int mOuterRingColor;

	private int mDataTextColor;

	private int mDescTextColor;

	private float mTxtHeight;

	private float mTxtWidth;

	/**
	 * 画笔对象
	 */
	private Paint mRingBgPaint, mRingPaint, mOuterRingPaint, mDataTextPaint,
			mDescTextPaint;

	/**
	 * 设置圆环的形状
	 */
	private SweepGradient mRingShader = null;

	/**
	 * Only the XML-inflation constructor exists, and attributes must be read before the paints are
	 * built from them.
	 */
	public PremierSmallSportTasksView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
		initVariable();
	}

	private void initAttrs(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.PremierSmallSportTasksView, 0, 0);
		// Attributes are read by position in the styleable array, so reordering that array changes
		// which value lands where.
		mRadius = typedArray.getDimension(4, 80);// 半径

		mRingColor = typedArray.getColor(6, Color.WHITE);
		mRingBgColor = typedArray.getColor(5, Color.WHITE);
		mStrokeWidth = typedArray.getDimension(7, 5);// 线的宽度

		mOuterRingColor = typedArray.getColor(2, Color.WHITE);
		mOuterStrokeWidth = typedArray.getDimension(3, 20);

		mDataTextColor = typedArray.getColor(0, Color.WHITE);
		mDescTextColor = typedArray.getColor(1, Color.WHITE);
		// Adding half the stroke puts the stroke's inner edge on mRadius: with the defaults 80 and
		// 5 the ring is drawn at 82.5, and with an outer stroke of 20 the outer ring sits at 90.
		mRingRadius = mRadius + mStrokeWidth / 2;
		mOuterRingRadius = mRadius + mOuterStrokeWidth / 2;
	}

	/**
	 * 初始化画笔
	 */
	private void initVariable() {
		mRingBgPaint = new Paint();
		mRingBgPaint.setAntiAlias(true);
		mRingBgPaint.setColor(mRingBgColor);
		mRingBgPaint.setStyle(Paint.Style.STROKE);
		// This paint takes the outer stroke width, not mStrokeWidth.
		mRingBgPaint.setStrokeWidth(mOuterStrokeWidth);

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
		// Text size scales with the radius: 80 × 3 / 7 ≈ 34.3.
		mDataTextPaint.setTextSize(mRadius * 3 / 7);

		mDescTextPaint = new Paint();
		mDescTextPaint.setAntiAlias(true);
		mDescTextPaint.setStyle(Paint.Style.FILL);
		mDescTextPaint.setColor(mDescTextColor);
		mDescTextPaint.setTextSize(mRadius * 3 / 7);

		Paint.FontMetrics metrics = mDataTextPaint.getFontMetrics();
		// The full line height of the data font is rounded up; onDraw uses it to place both text
		// lines.
		mTxtHeight = (int) Math.ceil(metrics.descent - metrics.ascent);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			mXCenter = getWidth() / 2;
			mYCenter = getHeight() / 2;
			// The gradient is built only once, from the first centre, so a later size change does
			// not move it. Rotating it by -90 aligns its seam with the arc's start at 12 o'clock.
			if (null == mRingShader) {
				mRingShader = new SweepGradient(mXCenter, mYCenter, new int[] {
						Color.WHITE, Color.GREEN }, null);
				Matrix matrix = new Matrix();
				matrix.setRotate(-90, mXCenter, mYCenter);// 逆时针旋转90度
				mRingShader.setLocalMatrix(matrix);
				mRingPaint.setShader(mRingShader);
			}

			// 绘制默认的圆环
			canvas.drawBitmap(PremierMainFragment.getSmallRingBmp(), 0, 0,
					PremierMainFragment.getRingBmpPaint());
			// 画圆环数据
			if (mProgress >= 0) {
				// Progress 25 of 100 gives a sweep of 25 / 100 × 360 = 90 degrees clockwise from
				// the top. Values above the total are not clamped, and a negative progress skips
				// both the arc and the text.
				RectF oval = new RectF(); // RectF对象
				oval.left = mXCenter - mRingRadius; // 左边
				oval.top = mYCenter - mRingRadius; // 上边
				oval.right = mXCenter - mRingRadius + 2 * mRingRadius; // 右边
				oval.bottom = mYCenter - mRingRadius + 2 * mRingRadius; // 下边
				canvas.drawArc(oval, -90, ((float) mProgress / mTotalProgress)
						* 360, false, mRingPaint); // 绘制圆弧

				mTxtWidth = mDataTextPaint.measureText(mCount, 0, mCount.length());
				// The count's baseline sits one text height below the centre, and the title's
				// baseline sits a third of that above it, each centred horizontally by its
				// measured width.
				canvas.drawText(mCount, mXCenter - mTxtWidth / 2, mYCenter
						+ mTxtHeight, mDataTextPaint);
				mTxtWidth = mDescTextPaint.measureText(mTitle, 0, mTitle.length());
				canvas.drawText(mTitle, mXCenter - mTxtWidth / 2, mYCenter
						- mTxtHeight / 3, mDescTextPaint);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * mCount and mTitle are null until this is first called, so the drawing above fails inside the
	 * try block and stops silently. postInvalidate lets this be called off the UI thread.
	 */
	public void setProgress(int progress, String title, String count) {
		mProgress = progress;
		mCount = count;
		mTitle = title;

		postInvalidate();
	}
}
