/**
 * String table.
 */
public final class StringTable {

    public byte dialogId;

    /**
     * Jagged array; each row can hold a different number of strings.
     */
    public String[][] entries;
}
