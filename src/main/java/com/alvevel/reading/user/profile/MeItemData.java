package com.alvevel.reading.user.profile;

/**
 * One entry of the "me" page grids: an icon resource, a title and an optional label (a corner
 * text shown when the label key is set).
 */
public class MeItemData {

  private final int iconResId;
  private final String title;
  private final String labelKey;
  private final String label;

  public MeItemData(int iconResId, String title) {
    this(iconResId, title, null, null);
  }

  public MeItemData(int iconResId, String title, String labelKey, String label) {
    this.iconResId = iconResId;
    this.title = title;
    this.labelKey = labelKey;
    this.label = label;
  }

  /**
   * The icon is a drawable resource id; MeItemView loads it through the image loader at its size.
   */
  public int getIconResId() {
    return iconResId;
  }

  public String getTitle() {
    return title;
  }

  public String getLabelKey() {
    return labelKey;
  }

  public String getLabel() {
    return label;
  }
}
