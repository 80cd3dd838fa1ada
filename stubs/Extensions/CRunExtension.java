package Extensions;

import Actions.CActExtension;
import Conditions.CCndExtension;
import Expressions.CValue;
import RunLoop.CCreateObjectInfo;
import RunLoop.CObjectHandle;
import RunLoop.CRunLoop;
import Runtime.MMFRuntime;
import Services.CBinaryFile;

import java.util.HashMap;
import java.util.List;

/**
 * Stand-in of the engine runtime's extension base class (the runtime is a host, not rebuilt here):
 * the members that CRunBTtransf overrides or calls, with plain defaults.
 */
public abstract class CRunExtension
{
    /** The object's handle in the run-loop. */
    public CObjectHandle ho;
    /** The run-loop. */
    public CRunLoop rh;

    public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version) { return false; }

    public void destroyRunObject(boolean bFast) { }

    public void continueRunObject() { }

    public int handleRunObject() { return 0; }

    public void pauseRunObject() { }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
            List<Integer> pendingRequests) { }

    public void onDestroy() { }

    public int getNumberOfConditions() { return 0; }

    public boolean condition(int num, CCndExtension cnd) { return false; }

    public void action(int num, CActExtension act) { }

    public CValue expression(int num) { return null; }

    /**
     * True when every wanted permission is granted now, whatever the answer listed.
     */
    public boolean verifyResponseApi23(String[] permissions, HashMap<String, String> wanted)
    {
        return MMFRuntime.inst.verifyOkPermissionsApi23(wanted);
    }
}
