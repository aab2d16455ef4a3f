/*
 * Converts a processed count into a percentage of a total.
 */
package kr.calvilia.luffy.utils;

public class NumberUtils {

  public static double calculateProgressPercentage(int totalCount, int progressedCount) {
    // A zero or negative total returns 0 instead of dividing by zero. For example, 3 of 12 gives
    // 25.0, and a negative count is first raised to 0.
    if(totalCount <= 0) {
      return 0;
    }
    if(progressedCount < 0) {
      progressedCount = 0;
    }
    return ((double) progressedCount / totalCount) * 100;
  }
}
