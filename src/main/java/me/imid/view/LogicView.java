/*
 * Animates a two-value gauge over BaseView's background. The outer arc shows the higher value on a
 * 0 to 220 scale, the inner arc the lower value on a 0 to 160 scale, with both numbers as text and
 * a dot circling the upper half. endAngle resets both values to 0 and starts MyThread, whose
 * logic() steps them by 1 every 50 ms. startBallMove and endBallMove run BallThread, whose
 * logic_ball() steps the dot's angle.
 */
package me.imid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.lanratra.ibraceletplus.ccband.R;

/**
 *         血压圆弧
 */
public class LogicView extends BaseView {

	private Paint paintArc;
	private Paint paintArc_min;
	private Paint paintBall;
	private Paint paintTextMax;
	private Paint paintTextMin;
	private RectF rectF;

	/**
	 * These counters hold the displayed values, not degrees; onDrawSub scales them to arc angles.
	 */
	private int sweepAngle = 0;
	private int sweepAngle_min = 0;

	private int endAngle = 180;
	private int endAngle_min = 180;
	
	/**
	 * The dot's angle in degrees, clockwise from the right. It stays between 181 and 359, so the
	 * dot stays on the top half.
	 */
	private int BallstartAngle = 181;

	public LogicView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LogicView(Context context) {
		super(context);
		init();
	}

	private void init() {

		// 大弧
		paintArc = new Paint();
		paintArc.setStrokeWidth(25);
		paintArc.setAntiAlias(true);
		paintArc.setStrokeCap(Paint.Cap.ROUND);
		paintArc.setColor(getResources().getColor(R.color.blood_pressure_max));
		paintArc.setStyle(Paint.Style.STROKE);

		// 小弧
		paintArc_min = new Paint();
		paintArc_min.setStrokeWidth(25);
		paintArc_min.setAntiAlias(true);
		paintArc_min.setStrokeCap(Paint.Cap.ROUND);
		paintArc_min.setColor(getResources().getColor(R.color.blood_pressure_min));
		paintArc_min.setStyle(Paint.Style.STROKE);

		// 小点
		paintBall = new Paint();
		paintBall.setStrokeWidth(10);
		paintBall.setAntiAlias(true);
		paintBall.setStrokeCap(Paint.Cap.ROUND);
		paintBall.setColor(getResources().getColor(R.color.white));
		paintBall.setStyle(Paint.Style.STROKE);

		// 大值
		paintTextMax = new Paint();
		paintTextMax.setStrokeWidth(1);
		paintTextMax.setTextSize(DipToPixels(getContext(), 33));
		paintTextMax.setAntiAlias(true);
		paintTextMax.setStrokeCap(Paint.Cap.ROUND);
		paintTextMax.setColor(getResources().getColor(R.color.main_color_text));
		paintTextMax.setStyle(Paint.Style.FILL_AND_STROKE);

		// 小值
		paintTextMin = new Paint();
		paintTextMin.setStrokeWidth(1);
		paintTextMin.setTextSize(DipToPixels(getContext(), 26));
		paintTextMin.setAntiAlias(true);
		paintTextMin.setStrokeCap(Paint.Cap.ROUND);
		paintTextMin.setColor(getResources().getColor(R.color.white));
		paintTextMin.setStyle(Paint.Style.FILL_AND_STROKE);
	}

	@Override
	protected final void onDrawSub(Canvas canvas,int w,int h) {
		// 数值换算为 180 度的圆弧角度
		rectF = new RectF(padding * 3 / 2, padding * 3 / 2, w - padding * 3 / 2, w - padding * 3 / 2);
		// 0.8181... is 180 / 220, so 220 fills the half circle. A value of 120 gives (int) 98.18 =
		// 98 degrees.
		canvas.drawArc(rectF, 180, (int) (sweepAngle * 0.8181818181818182), false, paintArc);

		rectF = new RectF(padding * 5 / 2, padding * 5 / 2, w - padding * 5 / 2, w - padding * 5 / 2);
		// 1.125 is 180 / 160, so 160 fills the inner half circle; 80 gives 90 degrees.
		canvas.drawArc(rectF, 180, (int) (sweepAngle_min * 1.125), false, paintArc_min);
		// The dot rides the middle arc at radius. Because y grows downward, 270 degrees is
		// straight above the center.
		float ballX = (float) (circleCenter_x + radius * Math.cos(BallstartAngle * Math.PI / 180));
		float ballY = (float) (circleCenter_y + radius * Math.sin(BallstartAngle * Math.PI / 180));
		canvas.drawCircle(ballX, ballY, 5, paintBall);

		String textMax = sweepAngle + "";
		String textMin = sweepAngle_min + "";
		int textWidth_max = getTextWidth(paintTextMax, textMax);

		// The higher value ends at the center x and "/" plus the lower value starts there, so the
		// pair reads as one fraction. The baseline is an eighth of circleCenter_y above the
		// center.
		canvas.drawText(textMax, circleCenter_x - textWidth_max, circleCenter_y - circleCenter_y / 8, paintTextMax);
		canvas.drawText("/" + textMin, circleCenter_x, circleCenter_y - circleCenter_y / 8, paintTextMin);
	}

	/**
	 * 获取文字宽度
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
	 * DP转换为像素
	 */
	public static int DipToPixels(Context context, int dip) {
		final float SCALE = context.getResources().getDisplayMetrics().density;
		float valueDips = dip;
		int valuePixels = (int) (valueDips * SCALE + 0.5f);
		return valuePixels;
	}

	@Override
	protected void logic() {
		sweepAngle++;
		sweepAngle_min++;
		if (sweepAngle >= endAngle) {
			sweepAngle = endAngle;
			// The thread stops when the higher value reaches its target. So the lower value only
			// reaches endAngle_min if that is not above endAngle. Clearing myThread lets the next
			// endAngle call start a new thread.
			running = false;
			myThread = null;
		}
		if (sweepAngle_min >= endAngle_min) {
			sweepAngle_min = endAngle_min;
		}
	}

	/**
	 * 设置结束值并开始圆弧动画
	 */
	public void endAngle(int endAngle_max,int endAngle_min,boolean isRunning){
		this.endAngle = endAngle_max;
		this.endAngle_min = endAngle_min;
		this.running = isRunning;
		this.sweepAngle=0;
		this.sweepAngle_min=0;
		// If a thread is still recorded, it is reused and replays from 0 with the new targets.
		if (myThread == null) {
			myThread = new MyThread();
			myThread.start();
		}
	}
	
	/**
	 * 开始小圆点运动
	 */
	public void startBallMove(int startAngle,boolean isRunning_ball){
		this.BallstartAngle = startAngle;
		this.running_ball = isRunning_ball;
		if (ballThread == null) {
			ballThread = new BallThread();
			ballThread.start();
		}
	}
	
	/**
	 * 结束小圆点运动
	 */
	public void endBallMove(){
		if (ballThread != null) {
			this.BallstartAngle = 181;
			this.running_ball = false;
			// Clearing the flag ends the loop after its current sleep. Dropping the reference lets
			// startBallMove start a fresh thread.
			ballThread = null;
		}
	}

	@Override
	protected void logic_ball() {
		BallstartAngle++;
		if (BallstartAngle >= 360) {
			// Wraps back to 181 so the dot restarts at the left end of the arc.
			BallstartAngle = 181;
		}	
	}
}
