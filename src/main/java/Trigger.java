/*
 * Defines an Actor of kind 2 that carries its own gold and exp values and a three-row, two-column
 * short table, next to static fields shared by every instance; the constructor only sets kind, so
 * all other state keeps Actor's defaults until other code assigns it.
 */
import javax.microedition.lcdui.Image;

/**
 * A battle monster: an actor of kind 2.
 */
public final class Trigger extends Actor {

    // -------------------------------------------------------------------------
    // Static state
    // -------------------------------------------------------------------------

    public static short[] droppedItems;

    public static short goldWon;

    public static short expWon;

    public static Image iconImage;

    // -------------------------------------------------------------------------
    // Instance state
    // -------------------------------------------------------------------------

    public short gold;

    public short exp;

    /**
     * Each new instance gets three rows of two zeroed shorts.
     */
    public short[][] dropTable = new short[3][2];

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------

    /**
     * Creates a Trigger actor with kind = 2.
     */
    public Trigger() {
        // Kind 2 keeps this apart from Hero and Npc, whose constructors set kind to 0 and 1.
        kind = 2;
    }
}
