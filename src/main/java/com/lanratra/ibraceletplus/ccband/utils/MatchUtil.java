/*
 * Decides which features a device type supports by comparing its code, case-insensitively, against
 * fixed lists. supportAutoDetect and supportHeartThreshold allow only the listed codes, while the
 * other methods allow every code except the listed ones. As a result, an unknown code counts as
 * supported by the second group and unsupported by the first.
 */
package com.lanratra.ibraceletplus.ccband.utils;

public class MatchUtil {
	/**
	 * Performs a linear scan that stops at the first match. equalsIgnoreCase is called on
	 * devicetype, so a null devicetype throws NullPointerException here.
	 */
	private static boolean contains(String[] data, String devicetype) {

		boolean res = false;
		for (int i = 0; i < data.length; i++) {
			if (devicetype.equalsIgnoreCase(data[i])) {
				res = true;
				break;
			}
		}

		return res;
	}

	// CGKN,CHKN,N7N2
	public static boolean supportAlarm(String devicetype) {

		// For example, "n7n2" matches "N7N2" when case is ignored, so supportAlarm("n7n2") returns
		// false.
		return !contains(new String[] { "CGKN", "CHKN", "N7N2" }, devicetype);
	}

	public static boolean supportAutoDetect(String devicetype) {

		return contains(new String[] { "CGKN", "CHKN", "CIKN", "C6N2", "C6N3",
				"C7M2", "C7Z2", "C7M3", "C7Z3", "C7N2", "C7Y3", "C8M3", "C8Z3",
				"C8N3", "DAKN", "DBKN", "DCKN", "N6M2", "N6M3", "N6Z2", "N6Z3",
				"N7N2", "P7N2", "17N3", "17Z3", "17Z2", "17N2", "20N3", "20N2",
				"20Z3", "20Z2", "28N3", "28N2", "31N3", "31N2" }, devicetype);
	}

	public static boolean supportHeartThreshold(String devicetype) {

		return  contains(new String[]{ "CIKN", "C6N3",  "C7M2", "C7Z2", "C7Y3", "C7M3",
			                           "C7Z3", "C8M3", "C8Z3", "C8N3", "DBKN", "N6M3",
			                           "N6M2", "N6Z2", "N6Z3", "17N3", "17Z2", "17Z3", 
			                           "17N2", "20N3", "20N2", "20Z3", "20Z2", "28N3", 
			                           "28N2", "31N3","31N2" }, devicetype);
	}

	public static boolean supportBloodPressure(String devicetype) {

		return !contains(new String[] { "AAKN", "BAKN", "BBKN", "CIKN", "C6N2",
				"C7M2", "C7Z2", "C7N2", "C7N1", "DAKN", "DCKN", "N6M2", "N6Z2",
				"N7N2", "N7N1", "P7N1", "P7N2", "17N2", "17Z2", "20N2", "20Z2","28N2","31N2" }, devicetype);
	}

	public static boolean supportHeart(String devicetype) {
		return !contains(new String[] { "AAKN", "BAKN", "BBKN", "N7N1","P7N1","C7N1" },
				devicetype);

	}

	// C6N2,C7N2,C7Y3,17Z2,17Z3
	public static boolean supportMusic(String devicetype) {
		// supportMusic and supportCamera use identical exclusion lists and so give the same
		// answer, but each list is separate, so editing one does not change the other.
		return !contains(new String[] { "C6N2","17Z3", "C7N2", "C7Y3", "17Z2"  },
				devicetype);
	}

	// C6N2,C7N2,C7Y3,17Z2,17Z3
	public static boolean supportCamera(String devicetype) {
		return !contains(new String[] { "C6N2","17Z3", "C7N2", "C7Y3", "17Z2"  },
				devicetype);
	}
}
