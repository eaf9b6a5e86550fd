/*
 * Mutable holder for where a remote video frame is placed: a position code, which defaults to
 * BOTTOM_RIGHT (4), plus vertical and horizontal margins, with no checks on any value.
 */
package com.selvalio.ulive;

public class UPosition {
    public static final int BOTTOM_RIGHT = 4;

    private int position = BOTTOM_RIGHT;

    private int vMargin = 0;

    private int hMargin = 0;

    /**
     * The no-argument form overrides the zero field initializers, giving 20 for both margins and
     * keeping BOTTOM_RIGHT.
     */
    public UPosition() {
        vMargin = 20;
        hMargin = 20;
    }

    /**
     * Stores all three values exactly as given.
     */
    public UPosition(int position, int vMargin, int hMargin) {
        this.position = position;
        this.vMargin = vMargin;
        this.hMargin = hMargin;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getVerticalMargin() {
        return vMargin;
    }

    public void setVerticalMargin(int vMargin) {
        this.vMargin = vMargin;
    }

    public int getHorizontalMargin() {
        return hMargin;
    }

    public void setHorizontalMargin(int hMargin) {
        this.hMargin = hMargin;
    }

    @Override
    public String toString() {
        return "UPosition{" +
                "position=" + position +
                ", vMargin=" + vMargin +
                ", hMargin=" + hMargin +
                '}';
    }
}
