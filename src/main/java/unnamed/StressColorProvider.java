/*
 * Maps stress scores to color resources and stress levels to score thresholds. Both color methods
 * walk the same ladder of upper bounds in steps of ten up to 80, then one band for 81 to 100,
 * reading the color from the context's resources. Scores above 100 match no band and return 0.
 */
package unnamed;

import android.content.Context;

import com.welrinex.researchapp.R;

public class StressColorProvider {
	private final Context context;

	public StressColorProvider(Context context) {
		this.context = context;
	}

	public int getTextColor(int stressScore) {
		int color = 0;
		// Bands are tested in ascending order, so each later branch needs only an upper bound; for
		// example 35 fails the first three tests and takes the fourth.
		if (stressScore <= 10 && stressScore >= 0) {
			color = context.getResources().getColor(R.color.text0_10);
		} else if (stressScore <= 20) {
			color = context.getResources().getColor(R.color.text10_20);
		}

		else if (stressScore <= 30) {
			color = context.getResources().getColor(R.color.text20_30);
		}

		else if (stressScore <= 40) {
			color = context.getResources().getColor(R.color.text30_40);
		}

		else if (stressScore <= 50) {
			color = context.getResources().getColor(R.color.text40_50);
		}

		else if (stressScore <= 60) {
			color = context.getResources().getColor(R.color.text60_70);
		}

		else if (stressScore <= 70) {
			color = context.getResources().getColor(R.color.text70_80);
		}

		else if (stressScore <= 80) {
			color = context.getResources().getColor(R.color.text80_90);
		}

		else if (stressScore <= 100) {
			color = context.getResources().getColor(R.color.text90_100);
		}

		return color;
	}

	public int getScoreThreshold(int stressLevel) {
		// Levels 1 to 9 use the fixed table; any other level, including zero and negatives,
		// follows 100 + 3 × (level − 9), so level 12 gives 109 and level 0 gives 73.
		switch (stressLevel) {
		case 1:
			return 40;
		case 2:
			return 50;
		case 3:
			return 60;
		case 4:
			return 70;
		case 5:
			return 80;
		case 6:
			return 85;
		case 7:
			return 90;
		case 8:
			return 95;
		case 9:
			return 100;
		default:
			return 100 + 3 * (stressLevel - 9);
		}
	}

	/**
	 * Same bands and out-of-range result as getTextColor, but reading the transparent color
	 * resources.
	 */
	public int getTransparentColor(int stressScore) {
		int color = 0;

		if (stressScore <= 10 && stressScore >= 0) {
			color = context.getResources().getColor(R.color.transparent0_10);
		} else if (stressScore <= 20) {
			color = context.getResources().getColor(R.color.transparent10_20);
		}

		else if (stressScore <= 30) {
			color = context.getResources().getColor(R.color.transparent20_30);
		}

		else if (stressScore <= 40) {
			color = context.getResources().getColor(R.color.transparent30_40);
		}

		else if (stressScore <= 50) {
			color = context.getResources().getColor(R.color.transparent40_50);
		}

		else if (stressScore <= 60) {
			color = context.getResources().getColor(R.color.transparent60_70);
		}

		else if (stressScore <= 70) {
			color = context.getResources().getColor(R.color.transparent70_80);
		}

		else if (stressScore <= 80) {
			color = context.getResources().getColor(R.color.transparent80_90);
		}

		else if (stressScore <= 100) {
			color = context.getResources().getColor(R.color.transparent90_100);
		}

		return color;
	}
}
