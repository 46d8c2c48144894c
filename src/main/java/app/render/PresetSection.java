package app.render;

import java.util.Collections;
import java.util.List;

/**
 * A named group of preset options.
 */
public final class PresetSection {

  public final String name;

  public final List options;

  /**
   * @param name    section title.
   * @param options group members in table order. Stored unmodifiable.
   */
  public PresetSection(String name, List options) {
    this.name = name;
    // The view blocks writes through this field, but later changes to the passed list still show
    // through.
    this.options = Collections.unmodifiableList(options);
  }

}
