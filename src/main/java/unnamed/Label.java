/*
 * Holds a text string and a visibility flag that starts as false.
 */
package unnamed;

public final class Label {
    public boolean visible = false;
    public String text = null;

    public Label(String text) {
        this.text = text;
    }
}
