package it.valremex.vivisol.vivisol.row;

/**
 * One row of the main menu: its text and background colour.
 */
public class RowAction {

    private String text;
    private int colour;

    public RowAction(String text, int colour) {
        this.text = text;
        this.colour = colour;
    }

    public String getText() {
        return text;
    }

    public int getColour() {
        return colour;
    }
}
