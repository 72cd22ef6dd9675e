/*
 * Checks that each click on a SwitchButton flips its checked state and tells the listener the new
 * value. Two clicks give true and then false.
 */
package me.imid.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwitchButtonTest {

	@Test
	public void tapTogglesAndTellsTheListener() {
		SwitchButton sb = new SwitchButton(RuntimeEnvironment.getApplication());
		final List<Boolean> seen = new ArrayList<Boolean>();
		sb.setOnCheckedChangeListener((b, checked) -> seen.add(checked));
		sb.performClick();
		assertTrue(sb.isChecked());
		sb.performClick();
		assertEquals(List.of(true, false), seen);
	}
}
