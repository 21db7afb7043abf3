/**
 * Holds a rank and a tier; both fields are package-private.
 */
final class Record {
    short rank;
    byte tier;
}
