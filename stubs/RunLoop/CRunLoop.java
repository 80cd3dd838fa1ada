package RunLoop;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the engine runtime's run-loop (the runtime is a host, not rebuilt here).
 */
public class CRunLoop
{
    final List<CObjectHandle> objects = new ArrayList<>();

    /** One frame: each object's handleRunObject, then the events queued for it. */
    public void step()
    {
        for (CObjectHandle ho : new ArrayList<>(objects)) {
            ho.ext.handleRunObject();
            ho.deliverQueued();
        }
    }
}
