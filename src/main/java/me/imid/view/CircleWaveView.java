/*
 * Draws a heart-rate dial: a filled disc holding a value, a BPM label and a wrapped status line,
 * ringed by expanding, fading circles. Rings live in two parallel string lists holding one alpha
 * and one radius per ring. onDraw draws them, advances them while started, and adds or drops
 * rings. Each onDraw schedules another invalidate after delay ms, so the view keeps redrawing
 * itself and setters show on the next frame. Taps are detected by hand in onTouchEvent and routed
 * to the stored listener.
 */
package me.imid.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lanratra.ibraceletplus.ccband.R;
import com.wangjie.wheelview.ABTextUtil;

import java.util.ArrayList;
import java.util.List;

public class CircleWaveView extends View {

	private int maxWidth = 230;
	private int minWidth = 160;
	private int centerX;
	private int centerY;
	private Paint paint, paint_bg;
	private Paint paintTextMax;
	private Context context;
	private final int defaultAlpha = 125;// 默认透明度
	private boolean isStarting = false;
	/**
	 * This list is parallel to startWidthList: index i of both describes one ring, and both must
	 * stay the same length for the drawing loop.
	 */
	private List<String> alphaList = new ArrayList<String>();// 透明度集合
	private List<String> startWidthList = new ArrayList<String>();// 半径集合
	private int delay;
	private String Data = "- -";
	private String StartOrStop= "";
	private OnClickListener mOnClickListener;
	private float downX;
	private float downY;
	private float upX;
	private float upY;

	public CircleWaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.init();
	}

	public CircleWaveView(Context context) {
		super(context);
		this.context = context;
		this.init();
	}

	public CircleWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		this.init();
	}

	private void init() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setAlpha(250);
		paint.setColor(getResources().getColor(R.color.main_color_text));
		alphaList.add(defaultAlpha + "");

		paint_bg = new Paint();
		paint_bg.setAntiAlias(true);
		paint_bg.setStyle(Paint.Style.FILL_AND_STROKE);
		paint_bg.setColor(getResources().getColor(R.color.main_color_heart_bg));

		// 大值
		paintTextMax = new Paint();
		paintTextMax.setStrokeWidth(1);
		paintTextMax.setAntiAlias(true);
		paintTextMax.setColor(getResources().getColor(R.color.white));
		paintTextMax.setStyle(Paint.Style.FILL);
		// Before layout the width here is 0; onDraw sets real text sizes before any text is drawn.
		paintTextMax.setTextSize(getWidth()/4/9);
	}

	@SuppressLint("DrawAllocation")
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 最小圆初始半径
		this.minWidth = getWidth() * 2 / 8;
		// Rings grow from a quarter of the width to three eighths of it: at width 800, from 200 to
		// 300 px.
		this.maxWidth = getWidth() * 3 / 8;
		// Refills the radius list on the first frame and after stop(), since both leave only the
		// starting alpha entry.
		if (startWidthList.size() == 0) {
			startWidthList.add(minWidth + "");
		}
		// 当前View中心点
		centerX = getWidth() / 2;
		centerY = getHeight() / 2;
		setBackgroundColor(Color.TRANSPARENT);
		// 最小圆
		canvas.drawCircle(getWidth() / 2, getHeight() / 2, minWidth, paint_bg);
		
		// 心跳值
		paintTextMax.setTextSize(DipToPixels(getContext(), 35));
		int w = getTextWidth(paintTextMax, Data);
		// The value is centered horizontally with its baseline width / 16 above the center. The
		// BPM label below uses the same offset downward.
		canvas.drawText(Data, getWidth() / 2 - w / 2, getHeight() / 2 - getWidth() / 4 / 4, paintTextMax);
		paintTextMax.setTextSize(DipToPixels(getContext(), 18));
		int w2 = getTextWidth(paintTextMax, "BMP");
		canvas.drawText("BPM", getWidth() / 2 - w2 / 2, getHeight() / 2 + getWidth() / 4 / 4, paintTextMax);

		paintTextMax.setTextSize(DipToPixels(getContext(), 12));
		int w3 = getTextWidth(paintTextMax, StartOrStop);
		
		TextPaint textPaint = new TextPaint() ; 
        textPaint.setARGB(255, 255, 255, 255);  
        textPaint.setTextSize(ABTextUtil.dip2px(context, 14));  
        textPaint.setAntiAlias(true);  
        int width = 240;  
        // Wraps the status text, centered, in a 240 px box. The translate puts the box's left edge
        // half that width left of center and its top width / 10 below the center.
        StaticLayout lay = new StaticLayout(StartOrStop,textPaint,width, Layout.Alignment.ALIGN_CENTER,1.0F,0.0F,true);  
        canvas.save();  
        canvas.translate(getWidth() / 2 - width/2, getHeight() / 2 + getWidth() / 10);  
        lay.draw(canvas);  
        canvas.restore();  
        
        for (int i = 0; i < alphaList.size(); i++) {
			int alpha = Integer.parseInt(alphaList.get(i));
			int width1 = Integer.parseInt(startWidthList.get(i));
			paint.setAlpha(alpha);
			canvas.drawCircle(getWidth() / 2, getHeight() / 2, width1, paint);
			// Each frame a ring fades by 2 and grows by 1 px. Once its alpha would reach 0 or its
			// radius reaches maxWidth, it stays as it is.
			if (isStarting) {
				alpha = alpha - 2;
				if (alpha > 0 && width1 < maxWidth) {
					alphaList.set(i, alpha + "");
					startWidthList.set(i, (width1 + 1) + "");
				}
			}
		}
        if (isStarting) {
			// A new ring starts when the newest reaches a third of the way out: 200 + 100 / 3 =
			// 233 at width 800. The exact match relies on the 1 px step. A ring stops after 62
			// steps, so on a wider view the next one starts there.
			if (Integer.parseInt(startWidthList.get(startWidthList.size() - 1)) == Math.min((maxWidth - minWidth) / 3, defaultAlpha / 2) + minWidth) {
				alphaList.add(defaultAlpha + "");
				startWidthList.add(minWidth + "");
			}
		}
		// Drops the oldest ring when a sixth is added, so at most five are drawn.
		if (isStarting && startWidthList.size() == 6) {
			startWidthList.remove(0);
			alphaList.remove(0);
		}
        
		// Reposted on every draw, so after each frame another redraw follows delay ms later.
		this.postDelayed(new Runnable() {
			@Override
			public void run() {
				invalidate();
			}
		}, delay);
	}

	public void start() {
		isStarting = true;
	}

	public void stop() {
		isStarting = false;
		alphaList.clear();
		startWidthList.clear();
		// Only the alpha entry is restored; the next onDraw adds the matching radius once it knows
		// the width.
		alphaList.add(defaultAlpha + "");
	}

	public boolean isStarting() {
		return isStarting;
	}

	public void handleDelay(int dele) {
		// A larger argument shortens the gap between frames: handleDelay(40) gives 60 ms.
		this.delay = 100 - dele;
	}

	public void setData(String d) {
		// No invalidate is needed here, because the self-scheduled redraw picks up the new text.
		this.Data = d;
	}
	
	public void setStartOrStop(String s) {
		this.StartOrStop = s;
	}
	
	public static int DipToPixels(Context context, int dip) {
		final float SCALE = context.getResources().getDisplayMetrics().density;
		float valueDips = dip;
		int valuePixels = (int) (valueDips * SCALE + 0.5f);
		return valuePixels;
	}

	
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
	

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                break;
            case MotionEvent.ACTION_UP:
                upX = x;
                upY = y;
                // A tap counts when the release is within minWidth of the center on both axes and
                // moved under 25 px from the press. At width 800, a press at (540, 310) released
                // at (550, 300) fires. centerX, centerY and minWidth come from the last onDraw.
                if (Math.abs(upX - centerX) < minWidth && Math.abs(upY - centerY) < minWidth &&
                        Math.abs(upX - downX) < 25 && Math.abs(upY - downY) < 25
                        ) {
                    if (mOnClickListener != null) {
                        mOnClickListener.onClick(this);
                    }
                }
                break;
        }
        // Returning true for every event keeps the later events coming to this view. The base
        // class click handling is not run.
        return true;
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        // The listener is kept in a private field rather than passed to View, so only the tap test
        // above triggers it.
        this.mOnClickListener = onClickListener;
    }
}
