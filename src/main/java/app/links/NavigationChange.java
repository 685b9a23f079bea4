package app.links;

/** A change of the page a link action shows. */
public interface NavigationChange {
}
