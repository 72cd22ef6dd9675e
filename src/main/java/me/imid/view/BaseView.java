/*
 * Draws the fixed background of a half-circle gauge and leaves the moving parts to a subclass.
 * Each onDraw sizes everything from the view width, draws three concentric top-half arcs with end
 * labels, then calls onDrawSub. Two inner threads loop while their volatile flag is set. They call
 * logic() or logic_ball() and request a redraw every 50 ms, so subclasses change state there and
 * read it in onDrawSub.
 */
package me.imid.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lanratra.ibraceletplus.ccband.R;

/**
 *         圆弧显示
 */
public abstract class BaseView extends View {

	public int Pwidth;
	public int Phight;
	public int padding = 60;
	public int circleCenter_x = 0;
	public int circleCenter_y = 0;
	public int radius = 0;
	public volatile boolean running = false;
	public volatile boolean running_ball = false;

	private RectF rectF;
	private Paint paintArc;
	private Paint paintLine;
	private Paint paintText;
	public MyThread myThread;
	public BallThread ballThread;


	public BaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseView(Context context) {
		super(context);
	}

	protected abstract void onDrawSub(Canvas canvas,int w,int h);

	protected abstract void logic();
	protected abstract void logic_ball();
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		Pwidth = this.getWidth();
		Phight = this.getHeight();
		circleCenter_x = Pwidth / 2;
		// The y center uses the width too, which matches the square arc rectangles below.
		circleCenter_y = Pwidth / 2;
		// At width 800 and padding 60, (800 - 240) / 2 = 280, which is the radius of the middle
		// arc.
		radius = (Pwidth - 4 * padding) / 2;

		// 圆弧
		paintArc = new Paint();
		paintArc.setStrokeWidth(25);
		paintArc.setAntiAlias(true);
		paintArc.setStrokeCap(Paint.Cap.ROUND);
		paintArc.setColor(getResources().getColor(R.color.blood_pressure_max_bg));
		paintArc.setStyle(Paint.Style.STROKE);

		// 刻度线
		paintLine = new Paint();
		paintLine.setStrokeWidth(4);
		paintLine.setAntiAlias(true);
		paintLine.setStrokeCap(Paint.Cap.ROUND);
		paintLine.setColor(getResources().getColor(R.color.blood_pressure_line));
		paintLine.setStyle(Paint.Style.STROKE);

		// the picture text
		paintText = new Paint();
		paintText.setStrokeWidth(1);
		paintText.setAntiAlias(true);
		paintText.setColor(getResources().getColor(R.color.white));
		paintText.setStyle(Paint.Style.FILL);
		paintText.setTextSize(DipToPixels(getContext(), 9));
		
		rectF = new RectF(padding * 3 / 2, padding * 3 / 2, Pwidth - padding * 3 / 2, Pwidth - padding * 3 / 2);
		// Angles run clockwise from the right, so a start of 180 with a 180 sweep draws the top
		// half. At width 800 the three arcs have radii 310, 280 and 250.
		canvas.drawArc(rectF, 180, 180, false, paintArc);
		rectF = new RectF(padding * 2, padding * 2, Pwidth - padding * 2, Pwidth - padding * 2);
		canvas.drawArc(rectF, 180, 180, false, paintLine);
		rectF = new RectF(padding * 5 / 2, padding * 5 / 2, Pwidth - padding * 5 / 2, Pwidth - padding * 5 / 2);
		canvas.drawArc(rectF, 180, 180, false, paintArc);

		// The zeros mark the left ends of the outer and inner arcs. 160 and 220 are centered on
		// the inner and outer right ends, all radius / 8 below the center.
		canvas.drawText("0", padding * 3 / 2 - getTextWidth(paintText, "0") / 2, circleCenter_y + radius/8, paintText);
		canvas.drawText("0", padding * 5 / 2 - getTextWidth(paintText, "0") / 2, circleCenter_y + radius/8, paintText);
		canvas.drawText("160", circleCenter_x + radius - padding / 2 - getTextWidth(paintText, "220") / 2, circleCenter_y + radius/8, paintText);
		canvas.drawText("220", circleCenter_x + radius + padding / 2 - getTextWidth(paintText, "220") / 2, circleCenter_y + radius/8, paintText);
		
		onDrawSub(canvas , Pwidth,Phight);
	}

	public static int DipToPixels(Context context, int dip) {
		final float SCALE = context.getResources().getDisplayMetrics().density;
		float valueDips = dip;
		// Adding 0.5 before truncating rounds to nearest: 9 dp at density 2.75 is 25.25, so 25 px.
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
				// Each glyph width is rounded up, so the sum can exceed the exact width. Null or
				// empty text gives 0.
				iRet += (int) Math.ceil(widths[j]);
			}
		}
		return iRet;
	}

	public class MyThread extends Thread {
		@Override
		public void run() {
			while (running) {
				logic();
				// postInvalidate queues the redraw from this background thread. An interrupt is
				// only logged, so the loop runs until its flag clears.
				postInvalidate();
				try {
					Thread.sleep(50);// 50ms
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public class BallThread extends Thread {
		@Override
		public void run() {
			while (running_ball) {
				logic_ball();
				postInvalidate();
				try {
					Thread.sleep(50);// 50ms
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
