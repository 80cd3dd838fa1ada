/*
 * Tests the Bluetooth transfer extension end to end through BTtransfGame, with the shadow socket's
 * pipes playing the remote phone. Each test builds a game, drives actions and frames, then checks
 * conditions, expressions, the events in game.fired and the bytes that cross the socket. The two
 * frame helpers write and read the same wire format as the service: a type byte, an int length and
 * that many bytes. ListeningAdapter records the server socket that a listening service opens, so
 * tests can wait for it and connect into it. end runs after each test to close that test's
 * connection and activity.
 */
package Extensions;

import static Extensions.BTtransfGame.device;
import static Extensions.CRunBTtransf.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Extensions.BTtransfGame.ListeningAdapter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The ListeningAdapter shadow is what fills ListeningAdapter.serverSocket, name and uuid, which
 * several tests wait on or check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ListeningAdapter.class)
public class CRunBTtransfTest
{
    private static final String MAC = "00:11:22:AA:BB:CC";
    /**
     * The service's frame type codes, as its private FRAME_ constants define them.
     */
    private static final byte STRING = 1, FILE = 2, BLOCK = 3;

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private BTtransfGame game;

    @After
    public void end()
    {
        // null when a test has already ended its game itself, as the last test does.
        if (game != null) game.end();
    }

    /**
     * Writes one frame as the remote phone: the int is four big-endian bytes, and flush makes the
     * service's reader see the frame at once.
     */
    private static void frame(DataOutputStream remote, byte type, byte[] data) throws IOException
    {
        remote.writeByte(type);
        remote.writeInt(data.length);
        remote.write(data);
        remote.flush();
    }

    /**
     * Reads one frame the service wrote and fails unless it has the given type; readFully blocks
     * until all of the announced bytes have arrived.
     */
    private static byte[] frame(DataInputStream remote, byte type) throws IOException
    {
        assertEquals(type, remote.readByte());
        byte[] data = new byte[remote.readInt()];
        remote.readFully(data);
        return data;
    }

    private static byte[] header(long size, String name)
    {
        // Built as writeFile builds it: 8 bytes of length, then the name; header(2500,
        // "photo.bin") is 17 bytes. name.length() sizes the buffer, so the name must use one byte
        // per character.
        return ByteBuffer.allocate(8 + name.length()).putLong(size).put(name.getBytes()).array();
    }

    private File file(String name, int size) throws IOException
    {
        byte[] content = new byte[size];
        // A repeating pattern makes a lost or misordered block show in the byte comparison; byte
        // 37 holds (byte) 259, which is 3.
        for (int i = 0; i < size; i++) content[i] = (byte) (i * 7);
        File file = new File(game.runtime.getFilesDir(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    /** Records the progress expression each time the condition fires. */
    private List<Double> progressOf(int condition)
    {
        List<Double> progress = new ArrayList<>();
        // Replaces the game's event sheet but still records into fired, so until keeps working.
        game.bt.ho.eventSheet = code -> {
            game.fired.add(code);
            // Read at the moment the condition fires, before a later message can change the
            // expression.
            if (code == condition) progress.add(game.exp(EXPBLOCKPROG).getDouble());
        };
        return progress;
    }

    @Test
    public void creationAsksForLocationThenStartsBluetooth()
    {
        shadowOf(adapter).setAddress("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Set.of(device("Paired phone", MAC, BluetoothDevice.BOND_BONDED)));
        game = new BTtransfGame(true);

        // Set.of compares without regard to the order in which the permissions were requested.
        assertEquals(Set.of("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"),
                Set.of(shadowOf(game.runtime).getLastRequestedPermission().requestedPermissions));
        assertTrue(game.cnd(CNDBTAVAILABLE));
        assertTrue(game.cnd(CNDBTON));
        // No name was set, so the shadow adapter's default name is expected.
        assertEquals("DefaultBluetoothDeviceName", game.exp(EXPDEVICENAME).getString());
        assertEquals("00:11:22:33:44:55", game.exp(EXPDEVICEMAC).getString());
        assertEquals(1, game.exp(EXPPAIREDQTY).getInt());
        assertEquals("Paired phone", game.exp(EXPPAIREDNAME, 0).getString());
        assertEquals(MAC, game.exp(EXPPAIREDMAC, 0).getString());
    }

    @Test
    public void deniedLocationLeavesBluetoothOff()
    {
        game = new BTtransfGame(false);

        assertFalse(game.cnd(CNDBTAVAILABLE));
        // A denied request leaves the device name empty.
        assertEquals("", game.exp(EXPDEVICENAME).getString());
    }

    @Test
    public void noAdapterLeavesBluetoothUnavailableAndItsActionsHarmless()
    {
        // With no adapter, each action below must return without throwing; reaching the last
        // assertion is part of the test.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        game = new BTtransfGame(true);

        assertFalse(game.cnd(CNDBTAVAILABLE));
        game.act(ACTBTPOWER, 1);
        game.act(ACTREADPAIRED);
        game.act(ACTDISCOVERNEW);
        game.act(ACTSERVERDEVICE, MAC);
        game.act(ACTSHUTSERVICE);
        assertFalse(game.cnd(CNDBTON));
    }

    @Test
    public void powerAsksToTurnOnAndTurnsOff()
    {
        game = new BTtransfGame(true);
        // Switched off only after construction, because the game's constructor turns the adapter
        // on.
        shadowOf(adapter).setEnabled(false);

        game.act(ACTBTPOWER, 1);
        // Turning on does not switch the adapter itself: it starts the system's enable request for
        // a result, so Bluetooth on stays false until the user agrees.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(game.runtime).getNextStartedActivityForResult().intent.getAction());
        assertFalse(game.cnd(CNDBTON));

        shadowOf(adapter).setEnabled(true);
        // Turning off acts on the adapter directly, with no request.
        game.act(ACTBTPOWER, 0);
        assertFalse(adapter.isEnabled());
        assertFalse(game.cnd(CNDBTON));
    }

    @Test
    public void makeVisibleAsksForThatManySeconds()
    {
        game = new BTtransfGame(true);

        // Zero seconds starts no request.
        game.act(ACTBTVISIBLE, 0);
        assertNull(shadowOf(game.runtime).getNextStartedActivity());

        game.act(ACTBTVISIBLE, 120);
        Intent request = shadowOf(game.runtime).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
        assertEquals(120, request.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
    }

    @Test
    public void setNameRenamesTheDeviceButNotToEmpty()
    {
        game = new BTtransfGame(true);

        game.act(ACTBTSETNAME, "Game phone");
        // The empty name is ignored, so the earlier name stays.
        game.act(ACTBTSETNAME, "");

        assertEquals("Game phone", adapter.getName());
        assertEquals("Game phone", game.exp(EXPDEVICENAME).getString());
    }

    @Test
    public void readPairedListsTheBondedDevices()
    {
        game = new BTtransfGame(true);
        shadowOf(adapter).setBondedDevices(Set.of(device("Paired phone", MAC, BluetoothDevice.BOND_BONDED)));

        game.act(ACTREADPAIRED);
        game.frame();

        // Comparing whole lists also proves that creating the game fired nothing, and that the
        // paired list is reported only by the frame.
        assertEquals(List.of(CNDBTONPAIRED), game.fired);
        assertEquals(1, game.exp(EXPPAIREDQTY).getInt());
        assertEquals("Paired phone", game.exp(EXPPAIREDNAME, 0).getString());
        assertEquals(MAC, game.exp(EXPPAIREDMAC, 0).getString());
    }

    @Test
    public void discoveryListsTheUnbondedDevicesFound()
    {
        game = new BTtransfGame(true);

        game.act(ACTDISCOVERNEW);
        assertTrue(game.cnd(CNDBTDISCOVERING));
        assertTrue(adapter.isDiscovering());
        // A new discovery cancels the running one, whose finish comes late (Robolectric's cancel sends none).
        game.act(ACTDISCOVERNEW);
        // This finish belongs to the cancelled discovery; the single On discovered asserted below
        // shows it does not end the new one.
        game.runtime.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        game.frame();
        // One unbonded phone and one bonded one; only the unbonded phone is expected in the
        // discovered list.
        for (BluetoothDevice found : List.of(device("New phone", MAC, BluetoothDevice.BOND_NONE),
                device("Paired phone", "00:11:22:AA:BB:CD", BluetoothDevice.BOND_BONDED))) {
            game.runtime.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        }
        game.runtime.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        game.frame();

        assertEquals(List.of(CNDBTONDISCOVERED), game.fired);
        assertEquals(1, game.exp(EXPDISCQTY).getInt());
        assertEquals("New phone", game.exp(EXPDISCNAME, 0).getString());
        assertEquals(MAC, game.exp(EXPDISCMAC, 0).getString());
    }

    @Test
    public void unpairRemovesTheBond()
    {
        game = new BTtransfGame(true);
        BluetoothDevice paired = device("Paired phone", MAC, BluetoothDevice.BOND_BONDED);
        shadowOf(paired).setCreatedBond(true);

        game.act(ACTUNPAIRDEVICE, MAC);

        assertEquals(BluetoothDevice.BOND_NONE, paired.getBondState());
    }

    @Test
    public void setUuidMakesTheServiceListenOnThatUuidAndName()
    {
        game = new BTtransfGame(true);
        String uuid = game.exp(EXPGENUUID).getString();

        game.act(ACTBTSETUUID, uuid, "Transfer");
        game.act(ACTSTARTCONNECTION);
        // Listening starts on the service's accept thread, so until steps frames until the shadow
        // adapter has recorded the server socket.
        game.until(() -> ListeningAdapter.serverSocket != null);

        assertEquals(UUID.fromString(uuid), ListeningAdapter.uuid);
        assertEquals("Transfer", ListeningAdapter.name);
    }

    @Test
    public void anIncomingConnectionConnects()
    {
        game = new BTtransfGame(true);
        game.setUuid();
        game.act(ACTSTARTCONNECTION);
        game.until(() -> ListeningAdapter.serverSocket != null);

        // deviceConnected lets the service's pending accept return a socket from this device.
        shadowOf(ListeningAdapter.serverSocket).deviceConnected(device("Remote phone", MAC, BluetoothDevice.BOND_NONE));
        game.until(() -> game.fired.contains(CNDBTONCONNECTED));

        assertTrue(game.cnd(CNDBTCONNECTED));
        assertEquals("Remote phone", game.exp(EXPREMOTENAME).getString());
        assertEquals(MAC, game.exp(EXPREMOTEMAC).getString());
    }

    @Test
    public void connectToADeviceConnects()
    {
        game = new BTtransfGame(true);
        device("Remote phone", MAC, BluetoothDevice.BOND_BONDED);
        game.setUuid();

        game.act(ACTSERVERDEVICE, MAC);
        // Connecting is already true right after the action, before the connect thread has
        // finished.
        assertTrue(game.cnd(CNDBTCONNECTING));
        game.until(() -> game.fired.contains(CNDBTONCONNECTED));

        assertTrue(game.cnd(CNDBTCONNECTED));
        assertFalse(game.cnd(CNDBTCONNECTING));
        assertEquals("Remote phone", game.exp(EXPREMOTENAME).getString());
        assertEquals(MAC, game.exp(EXPREMOTEMAC).getString());
    }

    @Test
    public void connectWithNoServiceOrToNoAddressIsAnError()
    {
        game = new BTtransfGame(true);

        game.act(ACTBTSETUUID, game.exp(EXPGENUUID).getString(), "");
        game.act(ACTSERVERDEVICE, MAC);
        // The frame delivers the error, and fired must hold exactly that one event.
        game.frame();

        assertEquals(List.of(CNDBTONERROR), game.fired);
        assertEquals(8, game.exp(EXPERRORVALUE).getInt());
        assertEquals("Service not started", game.exp(EXPERRORSTR).getString());

        // No frame here: the expressions are checked straight after the action, so they must
        // already be set by then.
        game.act(ACTSERVERDEVICE, MAC.toLowerCase());
        assertEquals(9, game.exp(EXPERRORVALUE).getInt());
        assertEquals("Device not found", game.exp(EXPERRORSTR).getString());
    }

    @Test
    public void aFailedConnectIsAnErrorAndListensAgain() throws IOException
    {
        game = new BTtransfGame(true);
        game.setUuid();
        // The remote phone refuses: the one socket that Robolectric hands out is closed.
        adapter.getRemoteDevice(MAC).createRfcommSocketToServiceRecord(UUID.randomUUID()).close();

        // The connect thread fails on the closed socket; failed then reports code 5 and calls
        // start, which is why the test finally waits for a new server socket.
        game.act(ACTSERVERDEVICE, MAC);
        game.until(() -> game.fired.contains(CNDBTONERROR));

        assertEquals(5, game.exp(EXPERRORVALUE).getInt());
        assertEquals("Unable to connect device", game.exp(EXPERRORSTR).getString());
        assertFalse(game.cnd(CNDBTCONNECTED));
        game.until(() -> ListeningAdapter.serverSocket != null);
    }

    @Test
    public void aLostConnectionIsAnErrorAndListensAgain() throws IOException
    {
        game = new BTtransfGame(true);
        BluetoothSocket socket = game.connected("Remote phone", MAC);

        // Closing the feeder makes the service's blocking read throw, so its connected thread
        // reports the lost connection and listens again.
        shadowOf(socket).getInputStreamFeeder().close();
        game.until(() -> game.fired.contains(CNDBTONERROR));

        assertEquals(5, game.exp(EXPERRORVALUE).getInt());
        assertEquals("Device connection was lost", game.exp(EXPERRORSTR).getString());
        assertFalse(game.cnd(CNDBTCONNECTED));
        game.until(() -> ListeningAdapter.serverSocket != null);
    }

    @Test
    public void sendStringFramesItOrSaysNotConnected() throws IOException
    {
        game = new BTtransfGame(true);
        // The first send comes before any UUID is set and the second comes before any connection;
        // both must fail with code 1001.
        game.act(ACTSENDSTRING, "Hello");
        game.setUuid();
        game.act(ACTSENDSTRING, "Hello");
        // One frame delivers both queued errors.
        game.frame();
        assertEquals(List.of(CNDBTONERROR, CNDBTONERROR), game.fired);
        assertEquals(1001, game.exp(EXPERRORVALUE).getInt());
        assertEquals("Not Connected", game.exp(EXPERRORSTR).getString());

        BluetoothSocket socket = game.connected("Remote phone", MAC);
        game.act(ACTSENDSTRING, "Hello");
        // On sent string follows the string's frame being written to the socket.
        game.until(() -> game.fired.contains(CNDBTONSENTSTR));

        assertEquals("Hello", game.exp(EXPBLOCKSENT).getString());
        DataInputStream remote = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        assertArrayEquals("Hello".getBytes(), frame(remote, STRING));
    }

    @Test
    public void aStringComesIn() throws IOException
    {
        game = new BTtransfGame(true);
        BluetoothSocket socket = game.connected("Remote phone", MAC);

        frame(new DataOutputStream(shadowOf(socket).getInputStreamFeeder()), STRING, "Hi there".getBytes());
        game.until(() -> game.fired.contains(CNDBTONSTRING));

        assertEquals("Hi there", game.exp(EXPBLOCKSTR).getString());
    }

    @Test
    public void sendFileSendsItsHeaderAndBlocksWithProgress() throws IOException
    {
        game = new BTtransfGame(true);
        BluetoothSocket socket = game.connected("Remote phone", MAC);
        List<Double> progress = progressOf(CNDBTONSENDPROG);
        File file = file("photo.bin", 2500);

        // The missing file fails when it is opened in its own thread, before a header is written,
        // so the first frame the remote reads is photo.bin's header.
        game.act(ACTSENDFILE, new File(file.getParent(), "missing.bin").getPath(), 1000);
        game.act(ACTSENDFILE, file.getPath(), 1000);

        DataInputStream remote = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        assertArrayEquals(header(2500, "photo.bin"), frame(remote, FILE));
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // 2500 bytes in blocks of 1000 go out as 1000, 1000 and 500, which is 40, 80 and 100
        // percent.
        for (int size : new int[] {1000, 1000, 500}) {
            byte[] block = frame(remote, BLOCK);
            assertEquals(size, block.length);
            received.write(block);
        }
        assertArrayEquals(Files.readAllBytes(file.toPath()), received.toByteArray());
        // Reading the frames does not wait for the progress messages, so frames are stepped until
        // the file is reported sent.
        game.until(() -> game.fired.contains(CNDBTONSENTFILE));
        assertEquals(List.of(40.0, 80.0, 100.0), progress);
        // Exactly once: the missing file must not fire On sent file.
        assertEquals(1, Collections.frequency(game.fired, CNDBTONSENTFILE));
    }

    @Test
    public void aFileComesInWholeWithAStringBetweenItsBlocks() throws IOException
    {
        game = new BTtransfGame(true);
        BluetoothSocket socket = game.connected("Remote phone", MAC);
        List<Double> progress = progressOf(CNDBTONRECVPROG);
        byte[] content = Files.readAllBytes(file("photo.bin", 1600).toPath());

        DataOutputStream remote = new DataOutputStream(shadowOf(socket).getInputStreamFeeder());
        // 400 of 1600 bytes gives 25 percent; the string in between fires On string without
        // breaking the file, and the last 1200 bytes complete it at 100.
        frame(remote, FILE, header(1600, "photo.bin"));
        frame(remote, BLOCK, Arrays.copyOfRange(content, 0, 400));
        frame(remote, STRING, "between".getBytes());
        frame(remote, BLOCK, Arrays.copyOfRange(content, 400, 1600));
        game.until(() -> game.fired.contains(CNDBTONRECVFILE));

        assertEquals("between", game.exp(EXPBLOCKSTR).getString());
        assertEquals(List.of(25.0, 100.0), progress);
        File received = new File(game.exp(EXPTEMPFILE).getString());
        // The file is written to the cache directory under the name carried in its header.
        assertEquals(new File(game.runtime.getCacheDir(), "photo.bin").getAbsolutePath(), received.getPath());
        assertArrayEquals(content, Files.readAllBytes(received.toPath()));
    }

    @Test
    public void cancelStopsTheFileAndTheReceiverTimesOut() throws IOException
    {
        game = new BTtransfGame(true);
        BluetoothSocket socket = game.connected("Remote phone", MAC);
        File file = file("photo.bin", 2560);

        // 2560 bytes in blocks of 256 would be ten blocks, so fewer than ten proves that the
        // cancel stopped the sender.
        game.act(ACTSENDFILE, file.getPath(), 256);
        DataInputStream sent = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        ByteArrayOutputStream echo = new ByteArrayOutputStream();
        DataOutputStream back = new DataOutputStream(echo);
        // Each frame the remote reads is also copied into echo so it can be played back later.
        frame(back, FILE, frame(sent, FILE));
        frame(back, BLOCK, frame(sent, BLOCK));
        game.act(ACTCANCELFILE);
        int blocks = 1;
        try {
            // The remote phone reads until the pipe says that the sending thread has ended.
            while (true) {
                frame(back, BLOCK, frame(sent, BLOCK));
                blocks++;
            }
        } catch (IOException ended) {
            // The read fails once the sending thread has ended, so blocks counts what went out
            // before it stopped.
            assertTrue(blocks < 10);
        }

        // The remote phone sends back what it got: a file that never comes whole.
        List<Double> progress = progressOf(CNDBTONRECVPROG);
        // Played back at once: the header announces 2560 bytes but fewer arrive, so each block
        // re-arms the 10-second timeout.
        shadowOf(socket).getInputStreamFeeder().write(echo.toByteArray());
        int expected = blocks;
        // One receive progress per echoed block; once they have all arrived, only the timeout is
        // left pending.
        game.until(() -> progress.size() == expected);
        // The main looper's clock has not moved yet, so the timeout cannot have run.
        assertFalse(game.fired.contains(CNDBTONTIMEOUT));
        // Advancing the clock 10 seconds runs the timeout posted after the last block; it deletes
        // the partial file and reports a timeout status, and the next frame turns that into On
        // timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        game.frame();

        assertTrue(game.fired.contains(CNDBTONTIMEOUT));
        assertFalse(game.fired.contains(CNDBTONSENTFILE));
        assertFalse(game.fired.contains(CNDBTONRECVFILE));
        assertFalse(new File(game.runtime.getCacheDir(), "photo.bin").exists());
    }

    @Test
    public void closeAndShutEndTheConnection() throws IOException
    {
        game = new BTtransfGame(true);
        game.connected("Remote phone", MAC);

        game.act(ACTCLOSECONNECTION);
        // The frame delivers the state change that clears Connected.
        game.frame();
        assertFalse(game.cnd(CNDBTCONNECTED));
        assertFalse(game.cnd(CNDBTCONNECTING));

        // Shutting the service also turns the adapter off.
        game.act(ACTSHUTSERVICE);
        game.frame();
        assertFalse(game.cnd(CNDBTCONNECTED));
        assertFalse(adapter.isEnabled());
        // Closing clears the service's thread fields before their blocking calls fail, so failed
        // ignores those threads and no error fires.
        assertFalse(game.fired.contains(CNDBTONERROR));
    }

    @Test
    public void lifeCycleListensOnResumeAndDestroyStopsDiscovery() throws IOException
    {
        game = new BTtransfGame(true);
        game.setUuid();
        // Resuming the activity is what starts listening here, with no Start connection action.
        game.controller.pause().resume();
        game.until(() -> ListeningAdapter.serverSocket != null);
        BluetoothSocket socket = shadowOf(ListeningAdapter.serverSocket).deviceConnected(device("Remote phone", MAC, BluetoothDevice.BOND_NONE));
        game.until(() -> game.cnd(CNDBTCONNECTED));
        game.act(ACTDISCOVERNEW);

        // The player leaves while connected.
        game.controller.pause().stop().destroy();

        assertFalse(adapter.isDiscovering());
        // Destroying the activity leaves the one MMFBTtransfer instance with no listener.
        assertNull(MMFBTtransfer.getInstance().mListener);
        assertEquals("", game.exp(EXPDEVICENAME).getString());
        MMFBTtransfer.getInstance().destroyBTtransfer();
        // Then the remote phone leaves: the connection is lost with no object to tell.
        ListeningAdapter.serverSocket = null;
        shadowOf(socket).getInputStreamFeeder().close();
        // The lost connection still makes the service listen again, even with no object left to
        // report to.
        game.until(() -> ListeningAdapter.serverSocket != null);
        // Set to null so that end does not close a game whose activity is already destroyed.
        game = null;
    }
}
