package RunLoop;

import Conditions.CCndExtension;
import Expressions.CValue;
import Extensions.CRunExtension;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the engine runtime's handle of an extension object in the run-loop (the runtime is a
 * host, not rebuilt here): events that the object raises, and the parameters of its expressions.
 */
public class CObjectHandle
{
    /** Plays the game's event sheet: told each condition that fires. */
    public interface EventSheet
    {
        void fired(int condition);
    }

    public EventSheet eventSheet;

    final CRunExtension ext;
    private final List<Integer> queued = new ArrayList<>();
    private final ArrayDeque<CValue> expParams = new ArrayDeque<>();

    public CObjectHandle(CRunExtension ext, CRunLoop rh)
    {
        this.ext = ext;
        rh.objects.add(this);
    }

    /** Queues the event for the next frame. */
    public void pushEvent(int code, int param)
    {
        queued.add(code);
    }

    /** Delivers the event at once: it fires when the object's condition answers true. */
    public void generateEvent(int code, int param)
    {
        if (ext.condition(code, new CCndExtension()) && eventSheet != null) {
            eventSheet.fired(code);
        }
    }

    void deliverQueued()
    {
        List<Integer> events = new ArrayList<>(queued);
        queued.clear();
        for (int code : events) {
            generateEvent(code, 0);
        }
    }

    /** The next parameter of the expression being evaluated. */
    public CValue getExpParam()
    {
        return expParams.poll();
    }

    /** Evaluates the object's expression num with these parameters, as the event sheet does. */
    public CValue expression(int num, int... params)
    {
        expParams.clear();
        for (int p : params) {
            expParams.add(new CValue(p));
        }
        return ext.expression(num);
    }
}
