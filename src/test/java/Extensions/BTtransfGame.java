package Extensions;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import Actions.CActExtension;
import Conditions.CCndExtension;
import Expressions.CValue;
import Runtime.MMFRuntime;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * Plays the engine's runtime for the example and the tests: the MMFRuntime activity of stubs/, a
 * user who answers the location request, CRunBTtransf created as the runtime does, and frames.
 */
public class BTtransfGame
{
    /** Keeps what a listening service opens, so that a remote phone can connect to it. */
    @Implements(BluetoothAdapter.class)
    public static class ListeningAdapter extends ShadowBluetoothAdapter
    {
        public static volatile BluetoothServerSocket serverSocket;
        public static volatile String name;
        public static volatile UUID uuid;

        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException
        {
            ListeningAdapter.name = name;
            ListeningAdapter.uuid = uuid;
            return serverSocket = super.listenUsingRfcommWithServiceRecord(name, uuid);
        }
    }

    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    public final ActivityController<MMFRuntime> controller;
    public final MMFRuntime runtime;
    public final CRunBTtransf bt;
    public final List<Integer> fired = new ArrayList<>();

    /** A new start of the app with Bluetooth on; allow is the user's answer to the location request. */
    public BTtransfGame(boolean allow)
    {
        // The one MMFBTtransfer outlives a test under Robolectric: each game starts a new one, as a new process does.
        ReflectionHelpers.setStaticField(MMFBTtransfer.class, "instance",
                ReflectionHelpers.callConstructor(MMFBTtransfer.class));
        ListeningAdapter.serverSocket = null;
        if (adapter != null) shadowOf(adapter).setEnabled(true);
        controller = Robolectric.buildActivity(MMFRuntime.class).setup();
        runtime = controller.get();
        bt = runtime.createObject(new CRunBTtransf());
        bt.ho.eventSheet = fired::add;

        // The user answers the permission dialog that the request started.
        shadowOf(runtime).getNextStartedActivity();
        ShadowActivity.PermissionsRequest request = shadowOf(runtime).getLastRequestedPermission();
        if (allow) {
            shadowOf(runtime.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        runtime.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    public void act(int num, Object... params)
    {
        bt.action(num, new CActExtension(params));
    }

    public CValue exp(int num, int... params)
    {
        return bt.ho.expression(num, params);
    }

    public boolean cnd(int num)
    {
        return bt.condition(num, new CCndExtension());
    }

    /** One frame: what the service's threads have posted, then the run-loop. */
    public void frame()
    {
        shadowOf(Looper.getMainLooper()).idle();
        runtime.rh.step();
    }

    /** Steps frames while the service's threads work, until done. */
    public void until(BooleanSupplier done)
    {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("the game waited in vain");
            frame();
            LockSupport.parkNanos(1000000);
        }
    }

    public void setUuid()
    {
        act(CRunBTtransf.ACTBTSETUUID, exp(CRunBTtransf.EXPGENUUID).getString(), "Transfer");
    }

    /** A phone within reach, as Robolectric's adapter knows it. */
    public static BluetoothDevice device(String name, String mac, int bondState)
    {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    /** Connects to a paired phone of that name and MAC; its socket's pipes play that phone. */
    public BluetoothSocket connected(String name, String mac) throws IOException
    {
        BluetoothDevice remote = device(name, mac, BluetoothDevice.BOND_BONDED);
        setUuid();
        act(CRunBTtransf.ACTSERVERDEVICE, mac);
        until(() -> cnd(CRunBTtransf.CNDBTCONNECTED));
        // Robolectric hands out one socket for every device and call: the one just connected.
        return remote.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /** Closes the connection and the app, as a player who leaves the game. */
    public void end()
    {
        act(CRunBTtransf.ACTCLOSECONNECTION);
        controller.pause().stop().destroy();
    }
}
