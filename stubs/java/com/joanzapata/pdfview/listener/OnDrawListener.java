// Stand-in for android-pdfview's OnDrawListener: called after the view has drawn, to draw over a page.
package com.joanzapata.pdfview.listener;

import android.graphics.Canvas;

public interface OnDrawListener {
	void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage);
}
