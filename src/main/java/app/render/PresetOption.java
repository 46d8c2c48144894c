package app.render;

/**
 * One option of the attribute table: its name (the key in masks and selections), the label shown
 * on its chip, and the id of the group it belongs to.
 */
public final class PresetOption {

  public final String name;

  public final String label;

  public final String group;

  public PresetOption(String name, String label, String group) {
    this.name = name;
    this.label = label;
    this.group = group;
  }

}
