/*
 * Holds constants shared across the app: logging switches, metric-to-imperial factors,
 * per-kilogram calorie rates and the package names of the apps whose notifications are handled.
 * SAVE_NLS_LOG is the only field that is not final, so it can be changed while the app runs.
 * Calories come from rate × km × kg: e.g. 10 km walked at 60 kg gives 0.8214 × 10 × 60 ≈ 492.8
 * kcal, and the same distance running gives 1.036 × 600 = 621.6 kcal. Conversions are simple
 * products: e.g. 5 km × 0.6213712 ≈ 3.107 miles.
 */
package com.lanratra.ibraceletplus.ccband;

/**
 * Settings and unit factors shared by the screens and services.
 */
public class CommonAttributes {

	/** Debug logging of the camera control handlers. */
	public static final boolean LOG = false;

	/** 1 writes the GPS fixes to /ccband/logs/gps.log. */
	public static final int SAVE_LOG = 0;

	/** 1 writes the notification service log to /ccband/logs/nls.log (switched in LogActivity). */
	public static int SAVE_NLS_LOG = 0;

	/** Walking: kcal per km per kg of body weight. */
	public static final float CALORIEQUOTE = 0.8214f;

	/** Running: kcal per km per kg of body weight. */
	public static final float RUNNINGCALORIEQUOTE = 1.036f;

	/** Miles per kilometre. */
	public static final float KM2MILE = 0.6213712f;

	/** Inches per centimetre. */
	public static final float CM2INCH = 0.3937008f;

	/** Pounds per kilogram. */
	public static final float KG2LB = 2.2046226f;

	/** Android package ids of the apps whose notifications can reach the band. */
	public static final String NOTIFICATION_PACKAGE_WECHAT = "com.tencent.mm";
	/**
	 * Each value is a full Android application id, so it matches only when equal to the package
	 * name as a whole.
	 */
	public static final String NOTIFICATION_PACKAGE_MOBILEQQ = "com.tencent.mobileqq";
	public static final String NOTIFICATION_PACKAGE_FACEBOOK = "com.facebook.katana";
	public static final String NOTIFICATION_PACKAGE_TWITTER = "com.twitter.android";
	public static final String NOTIFICATION_PACKAGE_LINE = "jp.naver.line.android";
	public static final String NOTIFICATION_PACKAGE_WHATSAPP = "com.whatsapp";
	public static final String NOTIFICATION_PACKAGE_SKYPE = "com.skype.raider";
	public static final String NOTIFICATION_PACKAGE_INSTAGRAM = "com.instagram.android";
	public static final String NOTIFICATION_PACKAGE_LINKEDIN = "com.linkedin.android";
}
