/**
 * Edge coordinates plus a visibility flag and a count. All start at zero or false.
 */
public final class ItemSlot
{
    public int left;
    public int top;
    public int right;
    public int bottom;
    public boolean visible;
    public int count;
}
