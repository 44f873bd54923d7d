package app.painter;

/**
 * Sets the starting pen, shape, size and colour of a drawing view. The view runs it once, when it
 * is laid out for the first time, so that its host has finished building around it.
 */
public interface DoodleInitializer {
	void initialize(DoodleController controller);
}
