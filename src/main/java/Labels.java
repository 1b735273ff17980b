/** Texts of the ad wrapper's error form. */
final class Labels {
  static final String errorTitle = "Ads unavailable";
  static final String errorText = "The ads could not be loaded. Choose Retry to try again.";
}
