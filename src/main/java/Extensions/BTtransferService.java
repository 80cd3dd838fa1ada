package Extensions;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/**
 * Listens for or makes one RFCOMM connection on a UUID, then sends and receives strings and files
 * over it. Everything is reported to the handler with MMFBTtransfer's MESSAGE_ codes.
 *
 * Each write is a frame: a type byte, a length and that many bytes, so that strings, a file's header
 * and its blocks come apart on the receiving side whatever is interleaved.
 */
public class BTtransferService {

    private static final String TAG = "BTtransferService";

    private static final byte FRAME_STRING = 1;
    // A file's header: its length (8 bytes), then its name.
    private static final byte FRAME_FILE = 2;
    private static final byte FRAME_BLOCK = 3;

    static final int STATE_NONE = 0;
    static final int STATE_LISTEN = 1;
    static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;

    // The codes for which CRunBTtransf marks the connection gone and fires On timeout.
    private static final int ERROR_CONNECTION = 5;
    private static final int STATUS_TIMEOUT = 13;
    // MMFBTtransfer's code for a transfer with no connection, and the next one for a file that can't be read.
    static final int ERROR_NOT_CONNECTED = 1001;
    private static final int ERROR_FILE = 1002;
    private static final int TIMEOUT_MS = 10000;
    private static final int DEFAULT_BLOCK = 1024;

    private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    private final Context mContext;
    private final Handler mHandler;
    private final String mUuid;
    private final String mName;

    private int mState = STATE_NONE;
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private volatile boolean mStopFile;

    // The file coming in, while it is not whole.
    private File mInFile;
    private OutputStream mInStream;
    private long mInSize;
    private long mInDone;

    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            synchronized (BTtransferService.this) {
                if (mInStream == null) return;
                dropIncoming();
            }
            Bundle bundle = new Bundle();
            bundle.putString(MMFBTtransfer.STATUS, "Timeout");
            bundle.putInt(MMFBTtransfer.NSTATUS, STATUS_TIMEOUT);
            report(MMFBTtransfer.MESSAGE_STATUS, bundle);
        }
    };

    public BTtransferService(Context context, Handler handler, String uuid, String name) {
        mContext = context;
        mHandler = handler;
        mUuid = uuid;
        mName = name;
    }

    public synchronized int getState() {
        return mState;
    }

    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(MMFBTtransfer.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /** Drops any attempt or connection under way and listens for an incoming connection. */
    public synchronized void start() {
        cancelAll();
        setState(STATE_LISTEN);
        mAcceptThread = new AcceptThread();
        mAcceptThread.start();
    }

    /** Drops any attempt or connection under way and connects to the device. */
    public synchronized void connect(BluetoothDevice device) {
        cancelAll();
        setState(STATE_CONNECTING);
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
    }

    public synchronized void stop() {
        cancelAll();
        setState(STATE_NONE);
    }

    private synchronized void cancelAll() {
        if (mAcceptThread != null) mAcceptThread.cancel();
        if (mConnectThread != null) mConnectThread.cancel();
        if (mConnectedThread != null) mConnectedThread.cancel();
        mAcceptThread = null;
        mConnectThread = null;
        mConnectedThread = null;
        dropIncoming();
    }

    /** A connection made by the thread that listens or connects, unless it was dropped on purpose. */
    private synchronized void connected(Thread thread, BluetoothSocket socket, BluetoothDevice device) {
        if (thread != mAcceptThread && thread != mConnectThread) {
            close(socket);
            return;
        }
        // The connecting thread's socket is now the connection: cancelAll must not close it.
        mConnectThread = null;
        cancelAll();
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        Bundle bundle = new Bundle();
        bundle.putString(MMFBTtransfer.DEVICE_NAME, device.getName());
        bundle.putString(MMFBTtransfer.DEVICE_MAC, device.getAddress());
        report(MMFBTtransfer.MESSAGE_DEVICE_NAME, bundle);
        setState(STATE_CONNECTED);
    }

    /** An attempt that failed or a connection that broke, unless it was dropped on purpose. */
    private synchronized void failed(Thread thread, String text) {
        if (thread != mConnectThread && thread != mConnectedThread) return;
        error(text, ERROR_CONNECTION);
        start();
    }

    private void report(int what, Bundle data) {
        Message msg = mHandler.obtainMessage(what);
        msg.setData(data);
        msg.sendToTarget();
    }

    private void error(String text, int code) {
        Bundle bundle = new Bundle();
        bundle.putString(MMFBTtransfer.ERROR, text);
        bundle.putInt(MMFBTtransfer.NERROR, code);
        report(MMFBTtransfer.MESSAGE_ERROR, bundle);
    }

    private void progress(int what, long done, long size) {
        Bundle bundle = new Bundle();
        bundle.putDouble(MMFBTtransfer.PROGRESS, done * 100.0 / size);
        report(what, bundle);
    }

    private synchronized ConnectedThread connection() {
        if (mState == STATE_CONNECTED) return mConnectedThread;
        error("Not Connected", ERROR_NOT_CONNECTED);
        return null;
    }

    /** Sends a string. */
    public void write(byte[] out) {
        ConnectedThread connection = connection();
        if (connection == null) return;
        try {
            connection.send(FRAME_STRING, out);
            mHandler.obtainMessage(MMFBTtransfer.MESSAGE_WRITE, out.length, -1, out).sendToTarget();
        } catch (IOException e) {
            Log.e(TAG, "write failed", e);
        }
    }

    /** Sends the file at path in blocks of size bytes, from a thread of its own. */
    public void writeFile(final String path, int size) {
        final ConnectedThread connection = connection();
        if (connection == null) return;
        final int block = size > 0 ? size : DEFAULT_BLOCK;
        mStopFile = false;
        new Thread() {
            @Override
            public void run() {
                File file = new File(path);
                try (InputStream in = new FileInputStream(file)) {
                    long total = file.length();
                    byte[] name = file.getName().getBytes();
                    connection.send(FRAME_FILE, ByteBuffer.allocate(8 + name.length).putLong(total).put(name).array());
                    byte[] buffer = new byte[block];
                    long sent = 0;
                    int count;
                    while (!mStopFile && (count = in.read(buffer)) > 0) {
                        connection.send(FRAME_BLOCK, Arrays.copyOf(buffer, count));
                        sent += count;
                        progress(MMFBTtransfer.MESSAGE_WRITEPROGRESS, sent, total);
                    }
                    if (!mStopFile) {
                        mHandler.obtainMessage(MMFBTtransfer.MESSAGE_WRITEFILENAME, path.getBytes()).sendToTarget();
                    }
                } catch (IOException e) {
                    error(e.getMessage(), ERROR_FILE);
                }
            }
        }.start();
    }

    /** The file being sent stops after the block in hand. */
    public void stopFile() {
        mStopFile = true;
    }

    private synchronized void received(byte type, byte[] data) throws IOException {
        if (type == FRAME_STRING) {
            mHandler.obtainMessage(MMFBTtransfer.MESSAGE_READ, data.length, -1, data).sendToTarget();
        } else if (type == FRAME_FILE) {
            dropIncoming();
            mInSize = ByteBuffer.wrap(data).getLong();
            mInDone = 0;
            mInFile = new File(mContext.getCacheDir(), new String(data, 8, data.length - 8));
            mInStream = new FileOutputStream(mInFile);
            fileReceived();
        } else if (type == FRAME_BLOCK && mInStream != null) {
            mInStream.write(data);
            mInDone += data.length;
            progress(MMFBTtransfer.MESSAGE_READPROGRESS, mInDone, mInSize);
            fileReceived();
        }
    }

    /** Reports the incoming file once it is whole; until then it must not stay silent too long. */
    private void fileReceived() throws IOException {
        mHandler.removeCallbacks(mTimeout);
        if (mInDone < mInSize) {
            mHandler.postDelayed(mTimeout, TIMEOUT_MS);
            return;
        }
        mInStream.close();
        mInStream = null;
        mHandler.obtainMessage(MMFBTtransfer.MESSAGE_READFILENAME,
                mInFile.getAbsolutePath().getBytes()).sendToTarget();
    }

    private synchronized void dropIncoming() {
        mHandler.removeCallbacks(mTimeout);
        if (mInStream == null) return;
        close(mInStream);
        mInStream = null;
        mInFile.delete();
    }

    private static void close(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException e) {
            Log.e(TAG, "close failed", e);
        }
    }

    private class AcceptThread extends Thread {
        private BluetoothServerSocket mServerSocket;

        @Override
        public void run() {
            try {
                mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(mName, UUID.fromString(mUuid));
                BluetoothSocket socket = mServerSocket.accept();
                connected(this, socket, socket.getRemoteDevice());
            } catch (IOException | RuntimeException e) {
                Log.d(TAG, "not listening: " + e);
            }
        }

        // Closing the server socket may not wake accept(), so the thread is interrupted too.
        void cancel() {
            interrupt();
            close(mServerSocket);
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mDevice;
        private BluetoothSocket mSocket;

        ConnectThread(BluetoothDevice device) {
            mDevice = device;
        }

        @Override
        public void run() {
            try {
                mSocket = mDevice.createRfcommSocketToServiceRecord(UUID.fromString(mUuid));
                mSocket.connect();
            } catch (IOException | RuntimeException e) {
                close(mSocket);
                failed(this, "Unable to connect device");
                return;
            }
            connected(this, mSocket, mDevice);
        }

        void cancel() {
            close(mSocket);
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mSocket;
        private DataOutputStream mOut;

        ConnectedThread(BluetoothSocket socket) {
            mSocket = socket;
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(mSocket.getInputStream());
                while (true) {
                    byte type = in.readByte();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    received(type, data);
                }
            } catch (IOException e) {
                failed(this, "Device connection was lost");
            }
        }

        /** Writes one frame whole, so that frames from several threads never mix. */
        synchronized void send(byte type, byte[] data) throws IOException {
            if (mOut == null) {
                mOut = new DataOutputStream(new BufferedOutputStream(mSocket.getOutputStream()));
            }
            mOut.writeByte(type);
            mOut.writeInt(data.length);
            mOut.write(data);
            mOut.flush();
        }

        // Closing the socket may not wake a blocked read, so the thread is interrupted too.
        void cancel() {
            interrupt();
            close(mSocket);
        }
    }
}
