package unnamed;

/**
 * The listener of a layer (GameLayer): the layer reports its events to it.
 */
public interface Renderable {
    /**
     * @param id the layer's id (GameLayer.setId)
     * @param arg1 the event's first value
     * @param arg2 the event's second value
     */
    void onEvent(int id, int arg1, int arg2);
}
