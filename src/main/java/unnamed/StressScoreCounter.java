/*
 * Tracks a stress score that starts at 50 and steps it by five per call, logging an event for each
 * step.
 */
package unnamed;

import android.content.Context;

public class StressScoreCounter {
	private int stressScore = 50;
	private Context context;

	public StressScoreCounter(Context context) {
		this.context = context;
	}

	private int clampScore(int score) {
		return Math.max(0, Math.min(100, score));
	}

	public int getStressScore() {
		return stressScore;
	}

	public void setStressScore(int score) {
		stressScore = score;
	}

	/**
	 * Steps from the argument, not the stored score, then clamps to 0–100 and stores the result,
	 * so 3 decremented gives 0 and 98 incremented gives 100.
	 */
	public int decrementStress(int stressScore) {
		EventLogger eventLogger = EventLogger.getInstance(context);
		eventLogger.logEvent("Stress Score Decrements");
		this.stressScore = clampScore(stressScore - 5);
		return this.stressScore;
	}

	public int incrementStress(int stressScore) {
		EventLogger eventLogger = EventLogger.getInstance(context);
		eventLogger.logEvent("Stress Score Increments");
		this.stressScore = clampScore(stressScore + 5);
		return this.stressScore;
	}
}
