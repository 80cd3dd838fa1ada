package Runtime;

import Extensions.CRunExtension;
import RunLoop.CCreateObjectInfo;
import RunLoop.CObjectHandle;
import RunLoop.CRunLoop;
import Services.CBinaryFile;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in of the engine runtime's Activity (the runtime is a host, not rebuilt here): it creates the
 * extension objects, hands them the run-time permission answers and its life cycle.
 */
public class MMFRuntime extends Activity
{
    public static MMFRuntime inst;
    public static int deviceApi = Build.VERSION.SDK_INT;

    public final CRunLoop rh = new CRunLoop();
    private final List<CRunExtension> extensions = new ArrayList<>();
    private final List<Integer> pendingRequests = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        inst = this;
    }

    /** Creates an extension object as the runtime does: its handle, the run-loop, createRunObject. */
    public <T extends CRunExtension> T createObject(T ext)
    {
        ext.rh = rh;
        ext.ho = new CObjectHandle(ext, rh);
        extensions.add(ext);
        ext.createRunObject(new CBinaryFile(), new CCreateObjectInfo(), 0);
        return ext;
    }

    public boolean verifyOkPermissionsApi23(HashMap<String, String> permissions)
    {
        for (String permission : permissions.keySet()) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void pushForPermissions(HashMap<String, String> permissions, int code)
    {
        pendingRequests.add(code);
        requestPermissions(permissions.keySet().toArray(new String[0]), code);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        for (CRunExtension ext : extensions) {
            ext.onRequestPermissionsResult(requestCode, permissions, grantResults, pendingRequests);
        }
        pendingRequests.remove((Integer) requestCode);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        for (CRunExtension ext : extensions) {
            ext.continueRunObject();
        }
    }

    @Override
    protected void onPause()
    {
        for (CRunExtension ext : extensions) {
            ext.pauseRunObject();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        for (CRunExtension ext : extensions) {
            ext.destroyRunObject(false);
            ext.onDestroy();
        }
        super.onDestroy();
    }
}
