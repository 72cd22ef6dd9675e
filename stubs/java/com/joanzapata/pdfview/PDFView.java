// Stand-in for android-pdfview's PDFView: shows the chosen pages of a PDF asset one under the other,
// rendered by android.graphics.pdf.PdfRenderer; where that cannot render, it shows the page count.
package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.joanzapata.pdfview.listener.OnDrawListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends ScrollView {
	private static final String TAG = "PDFView";
	private final LinearLayout pagesView;
	private OnDrawListener onDrawListener;
	private int pageWidth;
	private int pageHeight;

	public PDFView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pagesView = new LinearLayout(context);
		pagesView.setOrientation(LinearLayout.VERTICAL);
		addView(pagesView);
	}

	public Configurator fromAsset(String assetName) {
		return new Configurator(assetName);
	}

	public class Configurator {
		private final String assetName;
		private int[] pages;
		private OnDrawListener onDraw;

		Configurator(String assetName) {
			this.assetName = assetName;
		}

		public Configurator pages(int... pages) {
			this.pages = pages;
			return this;
		}

		public Configurator onDraw(OnDrawListener onDraw) {
			this.onDraw = onDraw;
			return this;
		}

		/**
		 * Reads and renders on the calling thread before it returns, where android-pdfview decodes
		 * the document in a background task and draws it later.
		 */
		public void load() {
			onDrawListener = onDraw;
			pagesView.removeAllViews();
			byte[] pdf;
			try {
				pdf = readAsset(assetName);
			} catch (IOException e) {
				Log.e(TAG, "cannot open " + assetName, e);
				return;
			}
			try {
				render(pdf, pages);
			} catch (IOException | RuntimeException | LinkageError e) {
				Log.w(TAG, "cannot render " + assetName + ": " + e);
				pagesView.removeAllViews();
				TextView count = new TextView(getContext());
				count.setText(assetName + ": " + countPages(pdf) + " pages");
				pagesView.addView(count);
			}
		}
	}

	private byte[] readAsset(String name) throws IOException {
		InputStream in = getContext().getAssets().open(name);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private void render(byte[] pdf, int[] pages) throws IOException {
		File file = new File(getContext().getCacheDir(), "pdfview.pdf");
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(pdf);
		} finally {
			out.close();
		}
		PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
		try {
			int width = getResources().getDisplayMetrics().widthPixels;
			int count = pages != null ? pages.length : renderer.getPageCount();
			for (int i = 0; i < count; i++) {
				int index = pages != null ? pages[i] : i;
				if (index < 0 || index >= renderer.getPageCount())
					continue;
				PdfRenderer.Page page = renderer.openPage(index);
				pageWidth = width;
				pageHeight = Math.max(1, width * page.getHeight() / Math.max(page.getWidth(), 1));
				Bitmap bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
				bitmap.eraseColor(Color.WHITE);
				page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
				page.close();
				ImageView image = new ImageView(getContext());
				image.setAdjustViewBounds(true);
				image.setImageBitmap(bitmap);
				pagesView.addView(image);
			}
		} finally {
			renderer.close();
		}
	}

	/** Counts the page objects of a PDF ("/Type /Page", not "/Pages"). */
	static int countPages(byte[] pdf) {
		Matcher m = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])")
				.matcher(new String(pdf, StandardCharsets.ISO_8859_1));
		int n = 0;
		while (m.find())
			n++;
		return n;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (onDrawListener != null && pageHeight > 0)
			onDrawListener.onLayerDrawn(canvas, pageWidth, pageHeight, getScrollY() / pageHeight);
	}
}
