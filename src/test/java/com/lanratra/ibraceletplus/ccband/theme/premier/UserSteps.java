/*
 * Wraps the steps a signed-in user takes on PremierMainActivity: it launches the screen, opens the
 * slide menu and picks its rows, then finds views in the content pane's fragment and taps them. It
 * also confirms the latest dialog and picks items on a dialog's WheelView. After each action it
 * lets the host run for a short while before the next one, and it shares one Host and one main
 * screen across all the steps.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.lanratra.ibraceletplus.ccband.Host;
import com.lanratra.ibraceletplus.ccband.R;
import com.wangjie.wheelview.WheelView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What a signed-in user does on the main screen: the slide menu, the content pane, dialogs and wheels. */
class UserSteps {
	final Host host;
	final PremierMainActivity main;

	/** Launches the main screen for a user signed in on host, and lets its start-up run. */
	UserSteps(Host host) {
		this.host = host;
		// setup() takes the activity through create, start and resume; the two seconds that follow
		// let its start-up work finish.
		main = Robolectric.buildActivity(PremierMainActivity.class).setup().get();
		host.run(Duration.ofSeconds(2));
	}

	/** Swipes the slide menu open; the pane slides while the screen draws. */
	void openMenu() {
		main.openPane();
		// There are at most 20 turns of 50 ms, about one second, and drawing the decor view into a
		// 10 by 10 bitmap is what moves the sliding pane between turns.
		for (int i = 0; i < 20 && !main.isOpened(); i++) {
			main.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
			host.run(Duration.ofMillis(50));
		}
	}

	void menuRow(int position) {
		openMenu();
		// The slide menu is in the support fragment manager, while content() looks in the
		// framework one; the two managers are separate.
		ListView menu = ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.slide_list)).getListView();
		// The same position serves as both the item position and its id.
		menu.performItemClick(menu.getChildAt(position), position, position);
		host.run(Duration.ofMillis(300));
	}

	Fragment content() {
		return main.getFragmentManager().findFragmentById(R.id.content_pane);
	}

	<T extends View> T view(int id) {
		// Throws NullPointerException when no fragment is in the content pane.
		return content().getView().findViewById(id);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	void tap(int id) {
		view(id).performClick();
		host.run(Duration.ofMillis(300));
	}

	/** Lets the app run until the condition holds (at most 10 s). */
	void until(BooleanSupplier condition) {
		// 100 turns of 100 ms gives up after about ten seconds with no error, so the caller must
		// assert the condition afterwards.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			host.run(Duration.ofMillis(100));
		}
	}

	static AlertDialog dialog() {
		// Throws ClassCastException if the latest dialog is not an AlertDialog.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(Duration.ofMillis(300));
	}

	/** Taps the row, picks the item on the dialog's wheel and confirms. */
	void wheel(int row, String item) {
		tap(row);
		// The first WheelView found in the dialog is used, and its first child is taken as the
		// column of item views.
		ViewGroup column = (ViewGroup) find(dialog().getWindow().getDecorView(), WheelView.class).getChildAt(0);
		for (int i = 0; i < column.getChildCount(); i++) {
			// Every item whose text matches is clicked; when none matches, ok() still confirms
			// whatever the wheel already shows.
			if (((TextView) column.getChildAt(i)).getText().toString().equals(item)) column.getChildAt(i).performClick();
		}
		ok();
	}

	static <T> T find(View v, Class<T> type) {
		// Searches depth-first, checking a view before its children, so an outer match is returned
		// before any inner one; it gives null when nothing matches.
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null) return t;
			}
		}
		return null;
	}
}
