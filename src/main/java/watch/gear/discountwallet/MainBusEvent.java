package watch.gear.discountwallet;

/**
 * Posted by the card list for MainActivity, which passes it on to the watch.
 */
public class MainBusEvent extends BusEvent {
    /**
     * The type and param are written to the watch as "type:param".
     */
    public MainBusEvent(String type, String param) {
        super(type, param);
    }
}
