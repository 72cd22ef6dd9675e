// Stand-in for android-uitableview's ViewItem: a table row made of a caller's view, with the row
// type the caller sets to tell rows apart.
package br.com.dina.ui.model;

import android.view.View;

public class ViewItem {
	private final View view;
	private int type;

	public ViewItem(View view) {
		this.view = view;
	}

	public View getView() {
		return view;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
