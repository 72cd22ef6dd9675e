package com.lanratra.ibraceletplus.ccband.theme.premier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.widget.ListView;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.lanratra.ibraceletplus.ccband.Host;
import com.lanratra.ibraceletplus.ccband.R;

import java.time.Duration;

import org.robolectric.Robolectric;

/** For tests: the main screen as the launcher leaves it, and a tap on a slide-menu row. */
class SlideMenu {
	static final int SETTINGS = 3, RUN = 5, ABOUT = 7;

	static PremierMainActivity open(Host host, int position) {
		PremierMainActivity main = Robolectric.buildActivity(PremierMainActivity.class).setup().get();
		host.run(Duration.ofMillis(500));
		while (shadowOf(main).getNextStartedActivity() != null) { // the permission prompt
		}
		SlidingPaneLayout pane = (SlidingPaneLayout) main.findViewById(R.id.sliding_pane_layout);
		pane.openPane();
		for (int i = 0; i < 20 && !pane.isOpen(); i++) { // the slide runs as the pane draws
			host.run(Duration.ofMillis(100));
			pane.computeScroll();
		}
		ListView menu = ((PremierSlideListFragment) main.getSupportFragmentManager().findFragmentById(R.id.slide_list)).getListView();
		menu.performItemClick(menu.getChildAt(position), position, position);
		host.run(Duration.ofMillis(500));
		return main;
	}

	static Fragment shown(Activity main) {
		return main.getFragmentManager().findFragmentById(R.id.content_pane);
	}
}
