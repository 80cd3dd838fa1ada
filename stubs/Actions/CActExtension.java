package Actions;

import RunLoop.CRunLoop;

/**
 * Stand-in of the engine runtime's action parameters (the runtime is a host, not rebuilt here): the
 * values that the event sheet hands in, in order.
 */
public class CActExtension
{
    private final Object[] params;

    public CActExtension(Object... params)
    {
        this.params = params;
    }

    public int getParamExpression(CRunLoop rh, int num)
    {
        return ((Number) params[num]).intValue();
    }

    public String getParamExpString(CRunLoop rh, int num)
    {
        return (String) params[num];
    }
}
