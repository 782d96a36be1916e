package unnamed;

/**
 * One key of the bar: its name, such as "BACK_KEY", and whether it is shown.
 */
public class KeyItem {

    public String name;
    public boolean enabled;

    public KeyItem(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }
}
