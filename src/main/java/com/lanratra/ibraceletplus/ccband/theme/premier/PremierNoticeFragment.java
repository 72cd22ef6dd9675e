/*
 * Inflates a fixed layout and holds no state, data or listeners, so every creation of the fragment
 * yields the same blank view.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanratra.ibraceletplus.ccband.R;

/**
 * Messages screen of menu tag 500. No menu row carries that tag, so nothing opens it; it shows an
 * empty page.
 */
public class PremierNoticeFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_premier_notice_plain, container, false);
	}
}
