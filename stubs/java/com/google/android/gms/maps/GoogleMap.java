// Stand-in for the Google Maps SDK's GoogleMap: keeps the markers, polylines and camera it is
// given and draws them plainly (no tiles) in the view of its MapFragment.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public interface SnapshotReadyCallback {
		void onSnapshotReady(Bitmap bitmap);
	}

	private final UiSettings uiSettings = new UiSettings();
	private final List<Object> shapes = new ArrayList<Object>();
	private LatLng target = new LatLng(0, 0);
	private float zoom = 12;
	View view;

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void moveCamera(CameraUpdate update) {
		target = update.target;
		zoom = update.zoom;
		invalidate();
	}

	public void clear() {
		shapes.clear();
		invalidate();
	}

	/**
	 * Returns nothing in this stub, where the SDK's addMarker returns a Marker for later changes.
	 */
	public void addMarker(MarkerOptions options) {
		shapes.add(options);
		invalidate();
	}

	/**
	 * Returns nothing in this stub, where the SDK's addPolyline returns a Polyline.
	 */
	public void addPolyline(PolylineOptions options) {
		shapes.add(options);
		invalidate();
	}

	/**
	 * Runs the callback at once on the calling thread, with a picture of the plain view; in the
	 * SDK, snapshot is asynchronous and the callback comes later.
	 */
	public void snapshot(SnapshotReadyCallback callback) {
		int w = view == null ? 1 : Math.max(view.getWidth(), 1);
		int h = view == null ? 1 : Math.max(view.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		if (view != null)
			view.draw(new Canvas(bitmap));
		callback.onSnapshotReady(bitmap);
	}

	private void invalidate() {
		if (view != null)
			view.invalidate();
	}

	private float[] toScreen(View v, LatLng p) {
		double scale = 256 * Math.pow(2, zoom) * v.getResources().getDisplayMetrics().density / 360.0;
		double x = (p.longitude - target.longitude) * scale;
		double y = (mercator(target.latitude) - mercator(p.latitude)) * scale;
		return new float[] { (float) (v.getWidth() / 2.0 + x), (float) (v.getHeight() / 2.0 + y) };
	}

	private static double mercator(double lat) {
		return Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)));
	}

	/** The plain view a MapFragment shows. */
	View createView(Context context) {
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		view = new View(context) {
			@Override
			protected void onDraw(Canvas canvas) {
				canvas.drawColor(0xffe8eaed);
				for (Object o : shapes) {
					if (o instanceof PolylineOptions) {
						PolylineOptions line = (PolylineOptions) o;
						Path path = new Path();
						for (int i = 0; i < line.getPoints().size(); i++) {
							float[] s = toScreen(this, line.getPoints().get(i));
							if (i == 0)
								path.moveTo(s[0], s[1]);
							else
								path.lineTo(s[0], s[1]);
						}
						paint.setStyle(Paint.Style.STROKE);
						paint.setColor(line.getColor());
						paint.setStrokeWidth(line.getWidth());
						canvas.drawPath(path, paint);
					} else if (((MarkerOptions) o).getPosition() != null) {
						MarkerOptions marker = (MarkerOptions) o;
						float[] s = toScreen(this, marker.getPosition());
						Bitmap icon = marker.getIcon() == null ? null
								: BitmapFactory.decodeResource(getResources(), marker.getIcon().resId);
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
		};
		return view;
	}
}
