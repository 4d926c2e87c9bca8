/*
 * Immutable pair of an integer index and a text, set once in the constructor and only read
 * afterwards.
 */
package app.actions;

public final class PositionedString {
    private final int index;
    private final String text;

    public PositionedString(int index, String text) {
        this.index = index;
        this.text = text;
    }

    public int getIndex() {
        return index;
    }

    public String getText() {
        return text;
    }
}
