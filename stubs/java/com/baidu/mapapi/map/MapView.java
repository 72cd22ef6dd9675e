// Stand-in for the Baidu map SDK's MapView: a plain view that draws its BaiduMap's polylines and
// markers around the map centre on a blank background (Web Mercator scale, no tiles).
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class MapView extends View {
	private final BaiduMap map = new BaiduMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return map;
	}

	public void showZoomControls(boolean show) {
		// the stand-in draws no zoom controls
	}

	public void onDestroy() {
		// Only the overlays are dropped, and the view can still be drawn afterwards, unlike the
		// Baidu SDK, where onDestroy releases the map.
		map.overlays.clear();
	}

	private float[] toScreen(LatLng p) {
		double scale = 256 * Math.pow(2, map.zoom) * getResources().getDisplayMetrics().density / 360.0;
		double x = (p.longitude - map.center.longitude) * scale;
		double y = (mercator(map.center.latitude) - mercator(p.latitude)) * scale;
		return new float[] { (float) (getWidth() / 2.0 + x), (float) (getHeight() / 2.0 + y) };
	}

	private static double mercator(double lat) {
		return Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xffeeeae2);
		for (OverlayOptions o : map.overlays) {
			if (o instanceof PolylineOptions) {
				PolylineOptions line = (PolylineOptions) o;
				Path path = new Path();
				for (int i = 0; i < line.points.size(); i++) {
					float[] s = toScreen(line.points.get(i));
					if (i == 0)
						path.moveTo(s[0], s[1]);
					else
						path.lineTo(s[0], s[1]);
				}
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(line.color);
				paint.setStrokeWidth(line.width);
				canvas.drawPath(path, paint);
			} else if (o instanceof MarkerOptions && ((MarkerOptions) o).position != null) {
				MarkerOptions marker = (MarkerOptions) o;
				float[] s = toScreen(marker.position);
				Bitmap icon = marker.icon == null ? null
						: BitmapFactory.decodeResource(getResources(), marker.icon.resId);
				if (icon != null) {
					canvas.drawBitmap(icon, s[0] - icon.getWidth() / 2f, s[1] - icon.getHeight(), null);
				} else {
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(0xffe53935);
					canvas.drawCircle(s[0], s[1], 8 * getResources().getDisplayMetrics().density, paint);
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (map.touchListener != null)
			map.touchListener.onTouch(event);
		// Touches only reach the listener: the map never pans or zooms, unlike the Baidu SDK's
		// MapView.
		return super.onTouchEvent(event);
	}
}
