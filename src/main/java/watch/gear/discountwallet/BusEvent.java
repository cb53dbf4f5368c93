package watch.gear.discountwallet;

/**
 * A message on the EventBus between MainActivity and the card list: a type such as
 * "DELETE_CARDS" and its parameter.
 */
public abstract class BusEvent {
    private final String type;
    private final String param;

    /**
     * Both values are fixed at construction; a subclass only marks which way the event travels.
     */
    protected BusEvent(String type, String param) {
        this.type = type;
        this.param = param;
    }

    public String getType() {
        return type;
    }

    public String getParam() {
        return param;
    }
}
