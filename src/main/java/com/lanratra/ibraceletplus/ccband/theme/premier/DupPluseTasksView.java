/*
 * Draws a circular gauge: a faint full background ring, an inner arc that starts at the top and
 * sweeps clockwise in proportion to progress out of 100, a large centred value text, a pulse-line
 * picture, and a heart icon with a caption. The constructor reads the radius, stroke widths and
 * colors from styled attributes and derives the ring radii. It then builds the paints and sets the
 * starting values. Callers push new values through setProgress, which stores them and schedules a
 * redraw. onDraw reads those fields and recomputes the centre from the view size on every draw.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.lanratra.ibraceletplus.ccband.R;

public class DupPluseTasksView extends View {
    /** 圆心x坐标 */
    private int mXCenter;
    /** 圆心y坐标 */
    private int mYCenter;
    /** 总进度 */
    private int mTotalProgress = 100;
    /** 当前进度 */
    private float mProgress;
    /**内圈圆的画笔*/
    private Paint mRingPaint;
    /**外圈圆的画笔*/
    private Paint mOuterRingPaint;
    /**背景圆环的画笔*/
    private Paint mRingBgPaint;
    /**数据文字画笔*/
    private Paint mDataTextPaint;
    
    /**描述文字画笔*/
    private Paint mDescTextPaint;
    /**半径*/
    private float mRadius;
    /**内圈半径*/
    private float mRingRadius;
    /**外圈半径*/
    private float mOuterRingRadius;
    /**内圈渐变色效果*/
    private SweepGradient mRingShader = null;
    /** 内圈环的颜色 */
    private int mRingColor;
    /** 外圈环的颜色 */
    private int mOuterRingColor;
    /** 背景圆环的颜色 */
    private int mRingBgColor;
    /**内圈宽度*/
    private float mStrokeWidth;
    /**外圈宽度*/
    private float mOuterStrokeWidth;
    /**data text的颜色*/
    private int mDataTextColor;
    /** 描述文字颜色*/
    private int mDescTextColor;
    /**数值描述*/
    private String mCount;
    /**标题*/
    private String mTitle;
    /**副标题*/
    private String mSubTitle;
    /**心形图标旁的描述文字*/
    private String mPurposeCount;
    /**文字的宽度*/
    private float mTxtWidth;
    /**文字的高度*/
    private float mTxtHeight;
    
    public DupPluseTasksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        initVariable();
    }

    /**
     * Attributes are read by index from the GZSportTasksView styleable, each with a fallback. Each
     * ring radius puts its stroke's inner edge on mRadius: with the defaults 80, 5 and 20, the
     * inner ring radius is 82.5 and the outer ring radius is 90.
     */
    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.GZSportTasksView, 0, 0);
        mRadius = typedArray.getDimension(5, 80);
        mRingColor = typedArray.getColor(7,0xffffffff);
        mRingBgColor = typedArray.getColor(2,0xffffffff);
        mStrokeWidth = typedArray.getDimension(8, 5);
        mOuterRingColor = typedArray.getColor(3,0xffffffff);
        mOuterStrokeWidth = typedArray.getDimension(4, 20);
        mDataTextColor = typedArray.getColor(1,0xffffffff);
        // Index 2 is read for both the background ring color and the description text color, so
        // both come from the same attribute.
        mDescTextColor = typedArray.getColor(2,0xffffffff);
        typedArray.recycle();
        mRingRadius = mRadius+mStrokeWidth/2;
        mOuterRingRadius = mRadius+mOuterStrokeWidth/2;
    }

    private void initVariable() {
    	mRingBgPaint = new Paint();
    	mRingBgPaint.setAntiAlias(true);
    	mRingBgPaint.setColor(mRingBgColor);
    	mRingBgPaint.setStyle(Paint.Style.STROKE);
    	mRingBgPaint.setStrokeWidth(mOuterStrokeWidth);
    	// Alpha 30 of 255 makes the full background ring faint; it uses the outer stroke width and
    	// is drawn at the outer radius.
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
        // Text sizes scale with the radius: with the default 80, the value text is 40 and the
        // description text is about 13.3.
        mDataTextPaint.setTextSize(mRadius/2);
        mDescTextPaint = new Paint();
        mDescTextPaint.setAntiAlias(true);
        mDescTextPaint.setStyle(Paint.Style.FILL);
        mDescTextPaint.setColor(mDescTextColor);
        mDescTextPaint.setTextSize(mRadius/6);
        
        Paint.FontMetrics fm = mDataTextPaint.getFontMetrics();  
        // Full line height of the value font, rounded up; onDraw uses it to place the value above
        // centre and the caption below.
        mTxtHeight = (int) Math.ceil(fm.descent - fm.ascent);  
        
        // Starts at zero progress, value "0" and caption BPM; the title is non-null, so the
        // pulse-line picture is drawn from the start.
        setProgress(0F, "0","","","BPM");
    }
    

    
    @Override
    protected void onDraw(Canvas canvas) {
        mXCenter = getWidth() / 2;
        mYCenter = getHeight() / 2;
        // Runs on the first draw only; from then on the inner arc paint uses the white color
        // resource instead of the attribute color.
        if(mRingShader == null){
        	mRingShader = new SweepGradient(mXCenter, mYCenter, R.color.white, R.color.white);
           	mRingPaint.setColor(getResources().getColor(R.color.white));
       }
        canvas.drawCircle(mXCenter, mYCenter, mOuterRingRadius, mRingBgPaint);
        // The arc starts at -90 degrees, the top, and sweeps progress/100 of a full turn
        // clockwise: progress 25 gives 90 degrees, a quarter ring, and progress above 100 sweeps
        // past a full circle.
        if (mProgress >= 0) {
        	RectF oval =new RectF();
        	oval.left = mXCenter-mOuterRingRadius;
        	oval.top = mYCenter-mOuterRingRadius;
        	oval.right = mXCenter-mOuterRingRadius+mOuterRingRadius*2;
        	oval.bottom = mYCenter-mOuterRingRadius+mOuterRingRadius*2;
        	// The bounds set from the outer radius are overwritten here with the inner radius, so
        	// the arc follows the inner ring circle.
        	oval.left = mXCenter-mRingRadius;
        	oval.top = mYCenter-mRingRadius;
        	oval.right = mXCenter-mRingRadius+mRingRadius*2;
        	oval.bottom = mYCenter-mRingRadius+mRingRadius*2;
        	// 绘制内圈的扇环
    		canvas.drawArc(oval, -90, mProgress/mTotalProgress*360f, false,mRingPaint);
    		// 绘制数据文字
            if(mCount!= null){
            	mTxtWidth = mDataTextPaint.measureText(mCount, 0, mCount.length());  
            	// Centred horizontally on the measured width, with the baseline a third of the
            	// text height above centre.
            	canvas.drawText(mCount, mXCenter- mTxtWidth/2, mYCenter-mTxtHeight/3, mDataTextPaint);
            }
            // 绘制脉搏线图片
            if (mTitle != null) {
            	mTxtWidth = mDescTextPaint.measureText(mTitle, 0, mTitle.length());  
            	// Only mTitle being non-null matters here; its text is measured but not drawn, and
            	// the pulse-line bitmap is decoded on each draw and centred.
            	Bitmap bitmorg = BitmapFactory.decodeResource( getResources(), R.drawable.pluse_line);
                canvas.drawBitmap(bitmorg, mXCenter - (bitmorg.getWidth() / 2), mYCenter - (bitmorg.getHeight() / 2), new Paint());
            }
            // 绘制心形图标及描述文字
            if (mPurposeCount != null) {
            	mTxtWidth = mDescTextPaint.measureText(mPurposeCount, 0, mPurposeCount.length());  
            	Bitmap bitmorg = BitmapFactory.decodeResource( getResources(), R.drawable.pluse_heart_red); 
                // The heart's left edge sits one and a half icon widths left of centre and its top
                // half an icon height below centre; the caption starts at the centre x, half a
                // text height below centre.
                canvas.drawBitmap(bitmorg, mXCenter - (3*bitmorg.getWidth() / 2), mYCenter + (bitmorg.getHeight() / 2), new Paint());
                canvas.drawText(mPurposeCount, mXCenter , mYCenter+mTxtHeight/2, mDescTextPaint);
            }
		}  
    }


    public void setProgress(float progress, String count,String title,String subTitle,String purposeCount) {
        mProgress = progress;
    	mCount = count;
    	mTitle = title;
    	mSubTitle = subTitle;
    	mPurposeCount = purposeCount;
        // postInvalidate schedules the redraw on the UI thread, so this may be called from a
        // worker thread.
        postInvalidate();
    }

    

}
