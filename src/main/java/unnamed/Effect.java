package unnamed;

/**
 * A map object in GameWorld.areaObjects: treasure boxes, buildings, fire tiles, temporary
 * animations and pushable objects. kind selects how GameWorld.updateEffects drives it, label names
 * the script run when the hero touches it, and the id is kept in layer, which findById matches.
 */
public class Effect extends Actor {
    /** Default sprite and image of the treasure boxes added by the script command addBox. */
    public static String[] boxPaths = {"/map/box"};
    public static String[] boxStyles = {"/map/box"};

    public byte kind;
    public String label;
    /** Touches or hits left before a kind 2, 9 or 10 object opens or breaks. */
    public short lifetime;
    /** Direction given with setBldgTarget. */
    public byte targetDir;
    public byte lastDir;

    public Effect(GameWorld world, int id) {
        super(world);
        // Cast to short: ids above 32767 wrap.
        layer = (short) id;
        // Action type 2 marks a map object for GameWorld.handlePendingObject.
        actorType = 2;
    }

    /** idleAction and restAction are the per-tick x and y steps of a kind 5 move. */
    public void setSpeed(int speed) {
        // Both steps are equal and cast to byte, so speed must lie in -128..127.
        idleAction = (byte) speed;
        restAction = (byte) speed;
    }
}
