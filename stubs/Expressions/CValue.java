package Expressions;

/**
 * Stand-in of the engine runtime's expression value (the runtime is a host, not rebuilt here): an
 * int, a double or a string.
 */
public class CValue
{
    private Object value;

    public CValue(int value)
    {
        this.value = value;
    }

    public void forceInt(int value)
    {
        this.value = value;
    }

    public void forceDouble(double value)
    {
        this.value = value;
    }

    public void forceString(String value)
    {
        this.value = value;
    }

    public int getInt()
    {
        return ((Number) value).intValue();
    }

    public double getDouble()
    {
        return ((Number) value).doubleValue();
    }

    public String getString()
    {
        return String.valueOf(value);
    }
}
