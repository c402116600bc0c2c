package me.grantland.widget;

/**
 * Styleable attribute resources for {@link AutofitTextView}.
 */
public final class WidgetAttrs {
  public static final class AutofitTextViewStyleable {
    // Attribute resource ids: minTextSize, precision, sizeToFit
    public static final int[] AutofitTextView = {
        2130903266,
        2130903288,
        2130903315
    };

    public static final int AutofitTextView_minTextSize = 0;
    public static final int AutofitTextView_precision = 1;
    public static final int AutofitTextView_sizeToFit = 2;
  }
}
