// Stand-in for android-uitableview's UITableView: a vertical list of ViewItem rows that reports a
// tap on row i to its ClickListener as onClick(i).
package br.com.dina.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import br.com.dina.ui.model.ViewItem;

import java.util.ArrayList;
import java.util.List;

public class UITableView extends LinearLayout {
	public interface ClickListener {
		void onClick(int index);
	}

	private final List<ViewItem> items = new ArrayList<ViewItem>();
	private ClickListener clickListener;

	public UITableView(Context context) {
		this(context, null);
	}

	public UITableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setClickListener(ClickListener listener) {
		clickListener = listener;
	}

	public void addViewItem(ViewItem item) {
		items.add(item);
	}

	public ViewItem getViewItem(int index) {
		return items.get(index);
	}

	public void clear() {
		items.clear();
		removeAllViews();
	}

	/** Lays out the rows added so far. */
	public void commit() {
		removeAllViews();
		for (int i = 0; i < items.size(); i++) {
			final int index = i;
			View view = items.get(i).getView();
			if (view.getParent() != null)
				((ViewGroup) view.getParent()).removeView(view);
			// Each row is a plain frame here, without the rounded grouped backgrounds and dividers
			// that the library draws.
			FrameLayout row = new FrameLayout(getContext());
			row.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (clickListener != null)
						clickListener.onClick(index);
				}
			});
			addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}
}
