/*
 * Plain mutable holder pairing a name and a value with an enabled flag.
 */
package unnamed;

public class DataEntry {
    public String name;
    public String value;
    public boolean enabled;
}
