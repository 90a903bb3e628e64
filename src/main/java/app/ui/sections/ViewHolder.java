package app.ui.sections;

/**
 * Marks the row holders that SectionedAdapter keeps as a row view's tag.
 */
public interface ViewHolder {
}
