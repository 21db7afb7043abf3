/**
 * A floating damage number in battle: position, value, age in frames, a critical flag and a digit
 * image set. All start at zero or false.
 */
public final class ItemSlot
{
    public int x;
    public int y;
    public int value;
    public int age;
    public boolean visible;
    public int count;
}
