/*
 * Drives one short session with the Bluetooth transfer extension under Robolectric. It sets up a
 * shadow adapter with one bonded phone, starts a game, lists paired devices, runs a discovery fed
 * by broadcasts, and connects to the friend's phone, whose socket an echo thread answers. It then
 * sends a string and a file and closes. Every condition the extension fires goes through fired,
 * which records the code in game.fired for until to wait on and prints it with the expressions
 * read at that moment. Because the remote side only echoes, each frame sent comes back as an
 * incoming string or file.
 */
import static org.robolectric.Shadows.shadowOf;

import Extensions.BTtransfGame;
import Extensions.CRunBTtransf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;

/**
 * A short game that plays the engine's runtime around CRunBTtransf, under Robolectric: Android's
 * shadows play the radio, the devices around and a remote phone that sends back all that it gets.
 * Run it with: mvn -B test -Dtest=BTtransfExample
 */
@RunWith(RobolectricTestRunner.class)
public class BTtransfExample
{
    /**
     * fired looks a name up by the condition's code, so this order must follow those codes; a code
     * of 16 or more would throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] CONDITIONS = {"Bluetooth available", "Bluetooth on", "Discovering",
        "On paired", "On discovered", "On connected", "Connecting", "Connected", "On sent string",
        "On send progress", "On sent file", "On string", "On receive progress", "On received file",
        "On timeout", "On error"};

    /**
     * Set in play before the event sheet points here, since fired reads expressions through it.
     */
    private BTtransfGame game;

    /** The event sheet: prints each condition that fires with the expressions that go with it. */
    private void fired(int condition)
    {
        // Recording first keeps game.fired complete, because this event sheet replaces the game's
        // own fired::add and until waits on that list.
        game.fired.add(condition);
        String line = "fired: " + CONDITIONS[condition];
        switch (condition) {
            case CRunBTtransf.CNDBTONPAIRED:
                line += " " + list(CRunBTtransf.EXPPAIREDQTY, CRunBTtransf.EXPPAIREDNAME, CRunBTtransf.EXPPAIREDMAC);
                break;
            case CRunBTtransf.CNDBTONDISCOVERED:
                line += " " + list(CRunBTtransf.EXPDISCQTY, CRunBTtransf.EXPDISCNAME, CRunBTtransf.EXPDISCMAC);
                break;
            case CRunBTtransf.CNDBTONCONNECTED:
                line += " to " + text(CRunBTtransf.EXPREMOTENAME) + " " + text(CRunBTtransf.EXPREMOTEMAC);
                break;
            case CRunBTtransf.CNDBTONSENTSTR:
                line += " \"" + text(CRunBTtransf.EXPBLOCKSENT) + "\"";
                break;
            case CRunBTtransf.CNDBTONSTRING:
                line += " \"" + text(CRunBTtransf.EXPBLOCKSTR) + "\"";
                break;
            case CRunBTtransf.CNDBTONSENDPROG:
            case CRunBTtransf.CNDBTONRECVPROG:
                // Both progress conditions read the same expression; the file below gives
                // 1024*100.0/3000 = 34.133…%, then 68.266…%, then 100.0%.
                line += " " + game.exp(CRunBTtransf.EXPBLOCKPROG).getDouble() + "%";
                break;
            case CRunBTtransf.CNDBTONRECVFILE:
                line += " " + text(CRunBTtransf.EXPTEMPFILE);
                break;
            case CRunBTtransf.CNDBTONERROR:
                line += " " + game.exp(CRunBTtransf.EXPERRORVALUE).getInt() + " " + text(CRunBTtransf.EXPERRORSTR);
                break;
        }
        System.out.println(line);
    }

    private String text(int expression)
    {
        return game.exp(expression).getString();
    }

    private String list(int count, int name, int mac)
    {
        StringBuilder devices = new StringBuilder();
        // The count is re-read on each pass, and each name and MAC is taken at position i of the
        // list.
        for (int i = 0; i < game.exp(count).getInt(); i++) {
            devices.append(game.exp(name, i).getString()).append(" ").append(game.exp(mac, i).getString()).append("; ");
        }
        return devices.toString();
    }

    /** The remote phone sends back all that it gets on the socket. */
    private static void echo(BluetoothSocket socket)
    {
        // The sink holds what the extension writes and the feeder is what it reads, so copying one
        // into the other plays a phone that answers with its own input.
        InputStream in = shadowOf(socket).getOutputStreamSink();
        OutputStream out = shadowOf(socket).getInputStreamFeeder();
        Thread remote = new Thread(() -> {
            byte[] buffer = new byte[1024];
            while (true) {
                try {
                    // read blocks until bytes arrive; -1 means the sink was closed and ends the
                    // thread.
                    int count = in.read(buffer);
                    if (count < 0) return;
                    out.write(buffer, 0, count);
                    out.flush();
                } catch (IOException e) {
                    // The pipe says so when the thread that wrote last has ended: wait for the next one.
                    LockSupport.parkNanos(10000000);
                }
            }
        });
        // The loop never ends by itself, so a daemon thread keeps it from holding the JVM open
        // after the test.
        remote.setDaemon(true);
        remote.start();
    }

    @Test
    public void play() throws IOException
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setAddress("00:11:22:33:44:55");
        BluetoothDevice friend = BTtransfGame.device("Friend's phone", "00:11:22:AA:BB:01", BluetoothDevice.BOND_BONDED);
        // The bonded set is what Read paired reports as the friend's phone.
        shadowOf(adapter).setBondedDevices(Set.of(friend));

        game = new BTtransfGame(true);
        // Replaced after construction, so nothing fired while the game was being built is printed.
        game.bt.ho.eventSheet = this::fired;
        System.out.println("Bluetooth available: " + game.cnd(CRunBTtransf.CNDBTAVAILABLE)
                + ", on: " + game.cnd(CRunBTtransf.CNDBTON)
                + ", this device: " + text(CRunBTtransf.EXPDEVICENAME) + " " + text(CRunBTtransf.EXPDEVICEMAC));

        game.act(CRunBTtransf.ACTREADPAIRED);
        // The paired list is reported to the event sheet only when a frame runs.
        game.frame();

        game.act(CRunBTtransf.ACTDISCOVERNEW);
        System.out.println("Discovering: " + game.cnd(CRunBTtransf.CNDBTDISCOVERING));
        BluetoothDevice stranger = BTtransfGame.device("Stranger's phone", "00:11:22:AA:BB:02", BluetoothDevice.BOND_NONE);
        // The stranger is unbonded, so the discovery lists it; the finish broadcast ends the
        // discovery, and the frame then fires On discovered.
        game.runtime.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, stranger));
        game.runtime.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        game.frame();

        // connected waits until the extension reports Connected and returns the socket whose pipes
        // are the remote phone's.
        echo(game.connected("Friend's phone", friend.getAddress()));

        game.act(CRunBTtransf.ACTSENDSTRING, "Hello");
        game.until(() -> game.fired.contains(CRunBTtransf.CNDBTONSTRING));

        File picture = new File(game.runtime.getFilesDir(), "picture.bin");
        // 3000 zero bytes in blocks of 1024 go out as three blocks of 1024, 1024 and 952.
        Files.write(picture.toPath(), new byte[3000]);
        game.act(CRunBTtransf.ACTSENDFILE, picture.getPath(), 1024);
        game.until(() -> game.fired.contains(CRunBTtransf.CNDBTONRECVFILE));

        game.end();
        System.out.println("Connected after closing: " + game.cnd(CRunBTtransf.CNDBTCONNECTED));
    }
}
