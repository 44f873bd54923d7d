package sensors;

/**
 * How the device is held, from the direction of gravity: lying flat (LANDING) or standing on one
 * of its edges. reference is the screen-plane angle, in degrees, of gravity when the device stands
 * exactly level on that edge; the level's balance is measured from it.
 */
public enum Orientation {
    LANDING(0), TOP(180), LEFT(90), BOTTOM(0), RIGHT(-90);

    public final int reference;

    Orientation(int reference) {
        this.reference = reference;
    }
}
