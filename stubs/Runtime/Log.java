package Runtime;

/** Stand-in of the engine runtime's log (the runtime is a host, not rebuilt here): to android.util.Log. */
public class Log
{
    public static void Log(String text)
    {
        android.util.Log.d("MMFRuntime", String.valueOf(text));
    }
}
