/**
 * An inventory entry: an item ID and how many copies are held; both fields are package-private.
 */
final class Record {
    short itemId;
    byte count;
}
