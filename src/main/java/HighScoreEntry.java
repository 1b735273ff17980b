final class HighScoreEntry {

  /**
   * The <code>RecordStore</code> ID for this high score entry
   * -1 if not set.
   */
  public int recordId = -1;

  /**
   * The name of the person who achieved the high score
   */
  public String name = null;

  /**
   * The score value
   */
  public int score = 0;

  /**
   * Defaults mark an unsaved entry: record id -1, no name, score 0.
   */
  public HighScoreEntry() {
  }
}
