/*
 * Carries one period's step, distance and calorie totals and its time, all fixed at construction,
 * next to six percentages filled in later through their setters. Goal rates and rates stay 0 until
 * their setter runs, so a row whose rates were never set reads as 0%.
 */
package com.lanratra.ibraceletplus.ccband.utils;

/**
 * Steps, distance (m) and calories of one hour, day or month, plus the chart's percentages:
 * the goal rates (of the goal) and the rates (of the period's maximum).
 */
public class SportHistoryItem {
	private int step;
	private int distance;
	private int calorie;
	private String time;
	/**
	 * The three goal rates are read back by getters. The three rates below have setters only.
	 */
	private int stepGoalRate;
	private int distanceGoalRate;
	private int calorieGoalRate;
	private int stepRate;
	private int distanceRate;
	private int calorieRate;

	public SportHistoryItem(int step, int distance, int calorie, String time) {
		this.step = step;
		this.distance = distance;
		this.calorie = calorie;
		this.time = time;
	}

	public int getStep() {
		return step;
	}

	public int getDistance() {
		return distance;
	}

	public int getCalorie() {
		return calorie;
	}

	public int getStepGoalRate() {
		return stepGoalRate;
	}

	public void setStepGoalRate(int rate) {
		this.stepGoalRate = rate;
	}

	public int getDistanceGoalRate() {
		return distanceGoalRate;
	}

	public void setDistanceGoalRate(int rate) {
		this.distanceGoalRate = rate;
	}

	public int getCalorieGoalRate() {
		return calorieGoalRate;
	}

	public void setCalorieGoalRate(int rate) {
		this.calorieGoalRate = rate;
	}

	public void setStepRate(int rate) {
		this.stepRate = rate;
	}

	public void setDistanceRate(int rate) {
		this.distanceRate = rate;
	}

	public void setCalorieRate(int rate) {
		this.calorieRate = rate;
	}
}
