/*
 * Holds one card: its id, text, image file path, favourite flag, sort value (starts at 0) and
 * selection state (starts false).
 */
package watch.gear.discountwallet;

public class DataModel {
    public DataModel(String id, String text, String image, boolean isfav)  {
        this.ID = id;
        this.text = text;
        this.image = image;
        this.isfav = isfav;
        this.csort = 0;
        this.selected = false;
    }
    public String ID;
    public String text;
    public String image;
    public boolean isfav;
    public int csort;
    public boolean selected;
}
