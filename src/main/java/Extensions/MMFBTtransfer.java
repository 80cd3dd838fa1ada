/*
 * Wraps the Android Bluetooth adapter and a BTtransferService behind one shared instance, and
 * turns the service's handler messages into callbacks on a single OnBTtransferListener.
 * initBTtransfer must run first because it stores the activity and adapter that most other calls
 * use. The listener must be set before any method that reports through it. BTsetUUID creates the
 * service, which ConnectTo, sendMessage and sendFile then drive. The service reports back through
 * mHandler, which copies results into the public last* and remote* fields before firing an onEvent
 * code the listener answers by reading them. Paired and discovered devices are kept as
 * "name|address" strings that the index getters split.
 */
package Extensions;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.StringTokenizer;

public class MMFBTtransfer {
	
	/**
	 * Tag used only by the Log.e call in BTUnpairdevice.
	 */
	private static final String TAG = "MMFBTtransfer";
    private static final boolean D = false;
	
	private BluetoothAdapter mBA;
	
	/**
	 * Values of msg.what sent by BTtransferService and dispatched in mHandler; MESSAGE_WRITE and
	 * MESSAGE_READ carry raw bytes in msg.obj, the others mostly carry a Bundle.
	 */
	public final static int MESSAGE_STATE_CHANGE = 1;
    public final static int MESSAGE_READ = 2;
    public final static int MESSAGE_WRITE = 3;
    public final static int MESSAGE_WRITEFILENAME = 4;
    public final static int MESSAGE_READFILENAME = 5;
    public final static int MESSAGE_DEVICE_NAME = 6;
    public final static int MESSAGE_STATUS = 7;
    public static final int MESSAGE_ERROR = 8;
    public static final int MESSAGE_WRITEPROGRESS = 9;
    public static final int MESSAGE_READPROGRESS = 10;

    // Key names received from the BTtransferService Handler
    public static final String DEVICE_NAME = "device_name";
    /**
     * Keys into the Bundle that mHandler reads from MESSAGE_DEVICE_NAME, MESSAGE_STATUS, progress
     * and MESSAGE_ERROR messages.
     */
    public static final String DEVICE_MAC = "device_address";
    public static final String STATUS = "status";
    public static final String NSTATUS = "status_value";
    public static final String PROGRESS = "progress";  
    public static final String ERROR = "error";  
    public static final String NERROR = "error_value"; 
    
    /**
     * Request code passed with ACTION_REQUEST_ENABLE in Btenable.
     */
    private static final int REQUEST_ENABLE_BT = 2;
    private Activity activity;
    private BTtransferService mTransferService = null;

    private String name;
    private String uuid; 
    /**
     * Keys run 0..n-1 with no gaps, because every insert uses the current size as its key; for
     * example, with two devices stored, the next one goes under key 2.
     */
    private SparseArray<String> mPairedDevicesArray;
    private SparseArray<String> mNewDevicesArray;

    private String szError;
	private int nError;  
    public String remoteName;
	public String remoteMAC;
	public String deviceName;
	public String deviceMAC;
	
	/**
	 * Fraction or percentage as sent by the service under PROGRESS; sendFile resets it to 0 and
	 * both progress messages overwrite it.
	 */
	public double lastOperProg;	  
	public String lastWriteFile;
	public String lastOperFile;
	/**
	 * Set by sendMessage and compared in MESSAGE_WRITE, so the sent event fires only for the text
	 * this class last queued.
	 */
	public String lastSentMsg = "";
	public String lastRecvMsg = "";
	private boolean receiverRegistered;
	/**
	 * True while a cancelled scan's late ACTION_DISCOVERY_FINISHED is still due; the receiver
	 * swallows that one broadcast and clears the flag.
	 */
	private boolean skipFinished;


	/**
	 * Condition codes passed to onEvent; the listener tells them apart by number, so changing a
	 * value changes what callers see.
	 */
	private static final int CNDBTONPAIRED = 3;
	private static final int CNDBTONDISCOVERED = 4;
	private static final int CNDBTONCONNECTED = 5;
	private static final int CNDBTONSENTSTR = 8;
	private static final int CNDBTONSENDPROG = 9;
	private static final int CNDBTONSENTFILE = 10;
	private static final int CNDBTONSTRING = 11;
	private static final int CNDBTONRECVPROG = 12;
	private static final int CNDBTONRECVFILE = 13;
	private static final int CNDBTONTIMEOUT = 14;
	private static final int CNDBTONERROR = 15;
	
	/**
	 * Created eagerly and the constructor is private, so every caller shares this one object and
	 * its device lists.
	 */
	private static MMFBTtransfer instance = new MMFBTtransfer();
	
	// Interface
	public OnBTtransferListener mListener;
	public interface OnBTtransferListener {
		public void onStatus(String status, int knowntype);   
		public void onEvent(int condition);
		public void onError(String error, int codeerror);  
	}
	
	// END Interface
	
	private MMFBTtransfer() {
		mPairedDevicesArray = new SparseArray<String>();
		mNewDevicesArray = new SparseArray<String>();
		lastSentMsg = "";
		lastRecvMsg = "";
	}
	
	public static MMFBTtransfer getInstance() {
		return instance;
	}

	public void setOnBTtransferListener(OnBTtransferListener listener) {
		mListener = listener;
	}
	
	/**
	 * If the device has no Bluetooth adapter, mBA stays null, both lists stay empty, and later
	 * calls that check mBA do nothing.
	 */
	public void initBTtransfer(Activity activity) {
		this.activity = activity;
		
		mBA = BluetoothAdapter.getDefaultAdapter();
        if (mBA != null) {
            deviceName = mBA.getName();
            deviceMAC = mBA.getAddress();
        }
        if (mBA == null) return;
        
		Set<BluetoothDevice> pairedDevices = mBA.getBondedDevices();
		int cnt=0;

		if(pairedDevices.size() > 0){
			for(BluetoothDevice device : pairedDevices){
				// Using the current size as the key keeps the keys consecutive even when a null
				// device is skipped, so the index getters can count from 0.
				cnt = mPairedDevicesArray.size();
				if (device != null) {
					mPairedDevicesArray.put(cnt, 
							device.getName()+"|"+
							device.getAddress());
				}
			}
		}
	}

	/**
	 * Restarts the service only from STATE_NONE; a connected or listening service is left alone.
	 */
	public void resume() {
		if (mTransferService != null && mTransferService.getState() == BTtransferService.STATE_NONE) 
          mTransferService.start();
	}

	public void destroyBTtransfer() {
		if(mBA != null) mBA.cancelDiscovery();
		unRegisterBroadcasts();
	}
	
	/**
	 * The enable request is a system dialog that returns asynchronously, so "Enabled" (status 6)
	 * is reported only when the adapter was already on at the time of the call.
	 */
	public void Btenable() {
		if(mBA != null && !mBA.isEnabled()) {
			Intent bluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			activity.startActivityForResult(bluetooth,REQUEST_ENABLE_BT);	
		}
		if (mBA != null && mBA.isEnabled()) mListener.onStatus("Enabled",6);
	}

	public void Btdisable() {
		if(mBA != null && mBA.isEnabled()) {
			// disable() returns before the radio is off; the 500 ms sleep blocks the calling
			// thread to give the state time to change before isEnabled is checked below.
			mBA.disable();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
		if (mBA != null && mBA.isEnabled()) mListener.onStatus("Enabled",6);
	}

	/**
	 * Asks the user only when the adapter is not already connectable and discoverable; seconds
	 * becomes EXTRA_DISCOVERABLE_DURATION.
	 */
	public void BTmakevisible(int seconds) {
		if(mBA != null &&
				mBA.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, seconds);
			activity.startActivity(discoverableIntent);
		}
	}

	/**
	 * Every failure is caught and only logged: an invalid address, a null mBA, or a missing or
	 * failing removeBond. The caller gets no callback either way.
	 */
	public void BTUnpairdevice(String szbtAddr) {
		try {
			BluetoothDevice device = mBA.getRemoteDevice(szbtAddr);
			// removeBond is hidden from the public API, so it is called by reflection
			Method m = device.getClass().getMethod("removeBond", (Class[]) null); 
			m.invoke(device, (Object[]) null);
		} catch (Exception e) {
			Log.e(TAG, "Unpair failed", e);
		}
	}
	
	/**
	 * Unlike initBTtransfer, this clears the list first, so it reflects only the current bonds;
	 * CNDBTONPAIRED fires only when at least one device is bonded.
	 */
	public void BTreadpaired(){
		if (mBA == null) return;
		Set<BluetoothDevice> pairedDevices = mBA.getBondedDevices();
		int cnt=0;
		mPairedDevicesArray.clear();
		if(pairedDevices.size() > 0){
			for(BluetoothDevice device : pairedDevices){
				cnt = mPairedDevicesArray.size();
				if (device != null) {
					mPairedDevicesArray.put(cnt, 
							device.getName()+"|"+
							device.getAddress());
				}
			}
			mListener.onEvent(CNDBTONPAIRED);    		   
		}
	}
	
	/**
	 * Stores the name and uuid that StartConnection reuses, and replaces any running service with
	 * a new one built from them, so a changed uuid takes effect at once.
	 */
	public void BTsetUUID(String name, String uuid) {
		this.name = name;
		this.uuid = uuid;
		mListener.onStatus("Closed",7);
		
		if (mTransferService != null) {
			mTransferService.stop();
			mTransferService = null;
		}
		if (mTransferService == null) {
			mTransferService = new BTtransferService(activity, mHandler, uuid, name);
		}
	}

	public void BTsetName(String newname) {
		if(mBA != null && mBA.setName(newname)) deviceName = newname;
	}
	
	// Methods
	public void onDestroy(){
		if (mBA != null) mBA.cancelDiscovery();    
		unRegisterBroadcasts();
	}

	public void doDiscovery() {
		if (mBA == null) return;
		// A running scan is cancelled so the cleared list below matches the fresh scan. Its finished
		// broadcast comes late and is skipped, and the receiver is registered anew, not twice.
		if (mBA.isDiscovering())
			skipFinished = mBA.cancelDiscovery();
		unRegisterBroadcasts();
		
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// The same receiver is registered under two filters; one unregisterReceiver call in
		// unRegisterBroadcasts removes both.
		activity.registerReceiver(mReceiver, filter);
	
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		activity.registerReceiver(mReceiver, filter);
		receiverRegistered = true;

		mNewDevicesArray.clear();
		mBA.startDiscovery();
		mListener.onStatus("Discovering",1);
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Read on every broadcast, so each found device is appended under the next free key.
			int cnt = mNewDevicesArray.size();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices are left out here because they already appear in the paired list.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					mNewDevicesArray.append(cnt,  
							device.getName()+"|"+
							device.getAddress());
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) && skipFinished) {
				skipFinished = false;
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// CNDBTONDISCOVERED fires only if the scan found at least one unbonded device; the
				// receiver is removed either way.
				if (mNewDevicesArray.size() > 0){
					mListener.onEvent(CNDBTONDISCOVERED);    		   		
				}
				unRegisterBroadcasts();
			}
		}
	};

	// The receiver is registered only while a discovery runs; unregistering it otherwise throws.
	private void unRegisterBroadcasts(){
		if (activity != null && receiverRegistered) activity.unregisterReceiver(mReceiver);
		receiverRegistered = false;
	}

	/**
	 * checkBluetoothAddress accepts only the form "00:11:22:AA:BB:CC" with uppercase hex, so
	 * lowercase input ends in "Device not found" (code 9); a missing service gives code 8.
	 */
	public void ConnectTo(String MACaddress) {
		BluetoothDevice device = mBA != null && BluetoothAdapter.checkBluetoothAddress(MACaddress)
				? mBA.getRemoteDevice(MACaddress) : null;
		if (device != null) {
			if (mTransferService != null) {
				mListener.onStatus("ConnectTo",4);
				mTransferService.connect(device);
			} 
			else{
				mListener.onError("Service not started",8);   
			}
		} 
		else mListener.onError("Device not found",9);   
	}

	/**
	 * Needs the uuid and name set by BTsetUUID; an existing service is stopped and started again
	 * rather than rebuilt.
	 */
	public void StartConnection() {
		mListener.onStatus("Closed",7);
		if (mTransferService != null) mTransferService.stop();
		if (mTransferService == null) {
			mTransferService = new BTtransferService(activity, mHandler, uuid, name);
		}
		else mTransferService.start();
	}
	
	public void CloseConnection() {
		if (mTransferService != null) mTransferService.stop();
		mListener.onStatus("Closed",7);
	}
	
	/**
	 * An empty message passes the connection check but is neither sent nor reported; the bytes use
	 * the platform default charset.
	 */
	public void sendMessage(String message) {
		if (mTransferService == null || mTransferService.getState() != BTtransferService.STATE_CONNECTED) {
			mListener.onError("Not Connected",BTtransferService.ERROR_NOT_CONNECTED);
			return;
		}
		if (message.length() > 0) {
			byte[] send = message.getBytes();
			lastSentMsg = message;
			mTransferService.write(send);
		}
	}

	public void stopFile() {
		if (mTransferService != null) mTransferService.stopFile();
	}

	/**
	 * Does nothing without a service; progress and completion arrive later as
	 * MESSAGE_WRITEPROGRESS and MESSAGE_WRITEFILENAME.
	 */
	public void sendFile(String filename, int size){ 
		lastOperProg = 0;            				
		if (mTransferService != null) mTransferService.writeFile(filename,size);
	}
	
	public int getAmountPaired() {return mPairedDevicesArray.size(); }
	
	/**
	 * An index at or past the size returns "". A device stored with a null name holds the text
	 * "null", for example "null|00:11:22:AA:BB:CC", so that case also returns "".
	 */
	public String getPairedName(int index){
		String szt = "";
		if (mPairedDevicesArray.size() > index) {
			String device = mPairedDevicesArray.get(index);
			StringTokenizer st = new StringTokenizer(device, "|");
			szt = st.nextToken();
			if (szt == null || szt.contentEquals("null"))  szt = ""; 
		}
		return szt;
	}
	
	/**
	 * The second token is the address; an index out of range returns "".
	 */
	public String getPairedMAC(int index){
		String szt = "";
		if (mPairedDevicesArray.size() > index) {
			String device = mPairedDevicesArray.get(index);
			StringTokenizer st = new StringTokenizer(device, "|");
			st.nextToken();  //Nom
		    szt = st.nextToken();
		    
		} 
		return szt;
	}
	
	public int getAmountNew() {return mNewDevicesArray.size(); }
	
	public String getNewName(int index){
		String szt = "";
		if (mNewDevicesArray.size() > index) {
			String device = mNewDevicesArray.get(index);
			StringTokenizer st = new StringTokenizer(device, "|");
			szt = st.nextToken();
			if (szt == null || szt.contentEquals("null"))  szt = ""; 
		}
		return szt;
	}
	
	public String getNewMAC(int index){
		String szt = "";
		if (mNewDevicesArray.size() > index) {
			String device = mNewDevicesArray.get(index);
			StringTokenizer st = new StringTokenizer(device, "|");
			st.nextToken();  //Nom
		    szt = st.nextToken();
		    
		} 
		return szt;
	}
	
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Once the object is destroyed no listener is left; what the service still reports is dropped.
			if (mListener == null) return;
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				// Listening is reported with code 4, the same code ConnectTo uses.
				switch (msg.arg1) {
				case BTtransferService.STATE_CONNECTED:
					mListener.onStatus("Connected",3);
					mListener.onEvent(CNDBTONCONNECTED);
					break;
				case BTtransferService.STATE_CONNECTING:   
					mListener.onStatus("Connecting",2);
					break;
				case BTtransferService.STATE_LISTEN:
					mListener.onStatus("Listening",4);
					break;
				case BTtransferService.STATE_NONE:
					mListener.onStatus("No Connecting",0);
				}
				break;
			case MESSAGE_WRITE:
				byte[] writeBuf = (byte[]) msg.obj;
				String writeMessage = new String(writeBuf);
				// A write of "hi" after sendMessage("hi") fires CNDBTONSENTSTR; any other written
				// bytes only replace lastSentMsg without an event.
				if (lastSentMsg.contentEquals(writeMessage)) {  //Confirm 
					mListener.onEvent(CNDBTONSENTSTR);				
				}
				
				lastSentMsg = writeMessage;
				
				break;
			case MESSAGE_READ:
				byte[] readBuf = (byte[]) msg.obj;
				// arg1 is the number of bytes read, so only that prefix of the buffer is decoded.
				String readMessage = new String(readBuf, 0, msg.arg1);
				lastRecvMsg = readMessage;
				mListener.onEvent(CNDBTONSTRING);
				break;
			case MESSAGE_WRITEPROGRESS:
				lastOperProg  = msg.getData().getDouble(PROGRESS);
				mListener.onEvent(CNDBTONSENDPROG);			
				break;
			case MESSAGE_READPROGRESS:
				lastOperProg  = msg.getData().getDouble(PROGRESS);
				mListener.onEvent(CNDBTONRECVPROG);			
				break;    				
			case MESSAGE_WRITEFILENAME:				
				byte[] writeBuf2 = (byte[]) msg.obj;
				lastWriteFile = new String(writeBuf2);
				mListener.onEvent(CNDBTONSENTFILE);							
				break;
			case MESSAGE_READFILENAME:
				byte[] readBuf2 = (byte[]) msg.obj;
				lastOperFile = new String(readBuf2);
				mListener.onEvent(CNDBTONRECVFILE);			
				break;
			case MESSAGE_DEVICE_NAME:
				// save the connected device's name
				remoteName = msg.getData().getString(DEVICE_NAME);
				remoteMAC = msg.getData().getString(DEVICE_MAC);
				// The listener may get "Connected" and CNDBTONCONNECTED twice, once here and once
				// from the STATE_CONNECTED change.
				mListener.onStatus("Connected",3);
				mListener.onEvent(CNDBTONCONNECTED);
				break;
			case MESSAGE_STATUS:
				String status = msg.getData().getString(STATUS);
				int nstatus = msg.getData().getInt(NSTATUS);
				mListener.onStatus(status,nstatus);
				break;
			case MESSAGE_ERROR:
				szError = msg.getData().getString(ERROR);				
				nError = msg.getData().getInt(NERROR);
				// Each service error is passed on both as a status and as an error with the same
				// text and code.
				mListener.onStatus(szError,nError);   
				mListener.onError(szError,nError);   				
				break;
			}
		}
	};
	// END Methods
	
}
