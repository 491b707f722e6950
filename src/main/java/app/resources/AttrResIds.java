package app.resources;

/**
 * Attribute ids; callers inline them as constants. alpha is the compat alpha of spinnerStyleable.
 */
public final class AttrResIds {
  public static final int alpha = 2130903079;
}
