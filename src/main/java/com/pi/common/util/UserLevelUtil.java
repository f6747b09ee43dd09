package com.pi.common.util;

/**
 * User levels from points: level 1 starts at 0 points, level 2 at 100, and each further level
 * needs twice the points of the one before (200, 400, 800, ...).
 */
public class UserLevelUtil {

	/** The points at which level starts. */
	private static int levelStart(int level) {
		return level <= 1 ? 0 : 100 << (level - 2);
	}

	public static int getLevel(int points) {
		int level = 1;
		while (level < 25 && points >= levelStart(level + 1))
			level++;
		return level;
	}

	public static class LevelInfo {
		private final int points;
		private final int level;

		public LevelInfo(int points) {
			this.points = Math.max(points, 0);
			this.level = UserLevelUtil.getLevel(this.points);
		}

		public int getLevel() {
			return level;
		}

		public int getPoints() {
			return points;
		}

		public int getPointsCurrentLevel() {
			return levelStart(level);
		}

		public int getPointsNextLevel() {
			return levelStart(level + 1);
		}
	}
}
