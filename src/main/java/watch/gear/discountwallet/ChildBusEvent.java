package watch.gear.discountwallet;

/**
 * Posted by MainActivity for the card list: the watch's answers and changes.
 */
public class ChildBusEvent extends BusEvent {
    /**
     * The param carries an answer such as WATCHOK or DISCONNECT, or card IDs.
     */
    public ChildBusEvent(String type, String param) {
        super(type, param);
    }
}
