/*
 * Checks BleFragmentActivity's static conversions from steps to distance and calories against the
 * stored stride and weight, then its error-code texts. The main screen is built first so that its
 * setup runs before the static calls and the writes to BleFragmentActivity.iBraceletplusHelper.
 */
package com.lanratra.ibraceletplus.ccband;

import static org.junit.Assert.assertEquals;

import com.lanratra.ibraceletplus.ccband.theme.premier.PremierMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** BleFragmentActivity's public calls, on the main screen: step distance and calories, error texts. */
@RunWith(RobolectricTestRunner.class)
public class BleFragmentActivityTest {

	@Test
	public void distanceAndCaloriesFollowTheStoredStrideAndWeight() {
		PremierMainActivity main = Robolectric.buildActivity(PremierMainActivity.class).setup().get();
		assertEquals(600, BleFragmentActivity.calcDistance(1000)); // 60 cm unless set
		IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "StepStride", "75.5");
		IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "Weight", "80");
		// 10000 steps times 75.5 cm is 755000 cm, or 7550 m, so stride is taken in cm and distance
		// returned in metres.
		assertEquals(7550, BleFragmentActivity.calcDistance(10000));
		assertEquals(496, BleFragmentActivity.calcCalorie(10000)); // 10000 x 75.5 x 80 x 0.8214 / 100000

		IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "Weight", "");
		// An empty weight gives 0 kcal rather than an exception.
		assertEquals(0, BleFragmentActivity.calcCalorie(10000));

		assertEquals(main.getString(R.string.error_41002), main.getErrorCodeDesc(41002));
		assertEquals(main.getString(R.string.error_42005), BleFragmentActivity.errorCodeMap.get(42005));
		// An unknown code falls back to the error_40001 text.
		assertEquals(main.getString(R.string.error_40001), main.getErrorCodeDesc(12345));
	}
}
