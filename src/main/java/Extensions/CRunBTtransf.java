/*
 * Connects a runtime extension object to a shared Bluetooth transfer service obtained from
 * MMFBTtransfer.getInstance(). On creation it checks location permissions when the device API is
 * above 22, and startBTObject attaches the listener and reads the default BluetoothAdapter only
 * once they are granted. The listener turns numeric status codes into boolean flags that the state
 * conditions return, and it forwards service events to the runtime as triggered conditions.
 * Actions delegate to the service, and expressions read back its device lists, last messages and
 * progress through one reused CValue. Every action's service call is skipped until the service
 * instance exists.
 */
package Extensions;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import RunLoop.CCreateObjectInfo;

import Runtime.Log;
import Runtime.MMFRuntime;

import Services.CBinaryFile;

import android.bluetooth.BluetoothAdapter;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

//----------------------------------------------------------------------------------
//
// CRUNBTTRANSF class
//
//----------------------------------------------------------------------------------


public class CRunBTtransf extends CRunExtension
{
    // Expressions
    public static final int EXPERRORVALUE = 0;
    public static final int EXPERRORSTR = 1;
    public static final int EXPPAIREDQTY = 2;
    public static final int EXPPAIREDNAME = 3;
    public static final int EXPPAIREDMAC = 4;
    public static final int EXPDISCQTY = 5;
    public static final int EXPDISCNAME = 6;
    public static final int EXPDISCMAC = 7;
    public static final int EXPBLOCKSENT = 8;
    public static final int EXPBLOCKSTR = 9;
    public static final int EXPBLOCKPROG = 10;
    public static final int EXPTEMPFILE = 11;
    public static final int EXPDEVICENAME = 12;
    public static final int EXPDEVICEMAC = 13;
    public static final int EXPREMOTENAME = 14;
    public static final int EXPREMOTEMAC = 15;
    public static final int EXPGENUUID = 16;


    // Conditions
    public static final int CNDBTAVAILABLE = 0;
    public static final int CNDBTON = 1;
    public static final int CNDBTDISCOVERING = 2;
    public static final int CNDBTONPAIRED = 3;
    public static final int CNDBTONDISCOVERED = 4;
    public static final int CNDBTONCONNECTED = 5;
    public static final int CNDBTCONNECTING = 6;
    public static final int CNDBTCONNECTED = 7;
    public static final int CNDBTONSENTSTR = 8;
    public static final int CNDBTONSENDPROG = 9;
    public static final int CNDBTONSENTFILE = 10;
    public static final int CNDBTONSTRING = 11;
    public static final int CNDBTONRECVPROG = 12;
    public static final int CNDBTONRECVFILE = 13;
    public static final int CNDBTONTIMEOUT = 14;
    public static final int CNDBTONERROR = 15;
    /**
     * Equals the number of condition indices, 0 to 15, and is what getNumberOfConditions reports.
     * A new condition needs its own index below this value, and the value must then be raised.
     */
    public static final int CND_LAST = 16;


    // Actions
    public static final int ACTBTPOWER = 0;
    public static final int ACTBTVISIBLE = 1;
    public static final int ACTBTSETUUID = 2;
    public static final int ACTBTSETNAME = 3;
    public static final int ACTREADPAIRED = 4;
    public static final int ACTDISCOVERNEW = 5;
    public static final int ACTUNPAIRDEVICE = 6;
    public static final int ACTSTARTCONNECTION = 7;
    public static final int ACTSERVERDEVICE = 8;
    public static final int ACTCLOSECONNECTION = 9;
    public static final int ACTSENDSTRING = 10;
    public static final int ACTSENDFILE = 11;
    public static final int ACTCANCELFILE = 12;
    public static final int ACTSHUTSERVICE = 13;

    /**
     * The same request code is passed to pushForPermissions and searched for in pendingRequests,
     * so the two uses must stay in step.
     */
    private static int PERMISSIONS_BTLOCATION_REQUEST = 14477889;

    /**
     * True once location permissions are granted or are not needed on the device. startBTObject
     * runs only while this is true.
     */
    private boolean enabled_perms;

    /**
     * Maps each permission name to a display label. It is built only when deviceApi is above 22,
     * so it stays null on older devices, where the permission callback is not expected.
     */
    private HashMap<String, String> permissionsApi23;


    // local vars

    private int nError;
    /**
     * Holds the last code and text delivered by onError, returned by expErrorValue and
     * expErrorStr. Until the first error they hold 0 and an empty string, and each new error
     * overwrites both.
     */
    private String szError = "";

    /**
     * Every expression method writes into and returns this single CValue, so each result is
     * overwritten by the next expression call.
     */
    public CValue expRet = new CValue(0);

    /**
     * Null on a device with no Bluetooth adapter. In that case isBTavailable stays false, and the
     * refreshes in the actions compute isBTenabled as false.
     */
    private BluetoothAdapter mBA;

    /**
     * These flags are reset in startBTObject, updated by onStatus and some actions, and returned
     * directly by the state conditions.
     */
    private boolean isBTavailable;
    private boolean isBTdiscovering;
    private boolean isBTconnecting;
    private boolean isBTconnected;
    private boolean isBTenabled;

    private String lastStatus;

    /**
     * Null until permissions allow startBTObject to run, and null again after onDestroy. Every
     * action and expression checks it before use.
     */
    private MMFBTtransfer mmfBTtransfer;



    //--------------------------------------------
    // INTERFACE
    // to the service - get all the possible values
    // ...errors, values, status messages, requests
    //--------------------------------------------
    private MMFBTtransfer.OnBTtransferListener onBTtransferListener = new MMFBTtransfer.OnBTtransferListener() {
        @Override
        public void onStatus(String status, int nStatus) {

            // check the relevant status info
            lastStatus = status;
            // Each status code changes only the flags it names. For example, 4 clears discovering
            // and sets connecting but leaves isBTconnected as it was, and 7 clears all three
            // activity flags. Unlisted codes change no flag but still update lastStatus and are
            // logged.
            switch (nStatus) {
                case 1:
                    isBTdiscovering = true;
                    break;

                case 2:
                    isBTconnecting = true;
                    isBTconnected = false;
                    break;

                case 3:
                    isBTconnecting = false;
                    isBTconnected = true;
                    break;

                case 4:
                    isBTdiscovering = false;
                    isBTconnecting = true;
                    break;

                case 5:
                    isBTdiscovering = false;
                    isBTconnected = false;
                    break;

                case 6:
                    isBTenabled = true;
                    break;

                case 7:
                    isBTconnecting = false;
                    isBTdiscovering = false;
                    isBTconnected = false;
                    break;

                // Status 13 is the only status that raises a condition, and it does so through the
                // event queue.
                case 13:
                    ho.pushEvent(CNDBTONTIMEOUT, 0);
                    break;

                default:
                    break;
            }

            // Every status, including unlisted codes, reaches the log.
            Log.Log(lastStatus);
        }

        @Override
        public void onEvent(int nEvent) {
            // The two progress events go through generateEvent, while every other event number
            // goes through pushEvent. The number is used unchanged as the condition index, so the
            // service must send values that match the CND constants.
            switch (nEvent) {
                case CNDBTONSENDPROG:
                    ho.generateEvent(CNDBTONSENDPROG, 0);
                    break;

                case CNDBTONRECVPROG:
                    ho.generateEvent(CNDBTONRECVPROG, 0);
                    break;

                default:
                    ho.pushEvent(nEvent, 0);
                    break;
            }
        }

        @Override
        public void onError(String error, int nError) {
            // The field is qualified because the parameter nError shadows it inside this anonymous
            // class.
            CRunBTtransf.this.nError = nError;
            CRunBTtransf.this.szError = error;
            ho.pushEvent(CNDBTONERROR, 0);
        }
    };


    @Override
    public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version)
    {
        enabled_perms = false;

        // On API levels above 22, missing permissions trigger a request and creation finishes
        // without starting the service. In that case startBTObject runs later, from
        // onRequestPermissionsResult, if the user grants them.
        if (MMFRuntime.deviceApi > 22) {
            permissionsApi23 = new HashMap<>();
            permissionsApi23.put("android.permission.ACCESS_COARSE_LOCATION", "Coarse Location");
            permissionsApi23.put("android.permission.ACCESS_FINE_LOCATION", "Fine location");

            if (!MMFRuntime.inst.verifyOkPermissionsApi23(permissionsApi23)) {
                MMFRuntime.inst.pushForPermissions(permissionsApi23, PERMISSIONS_BTLOCATION_REQUEST);
            } else {
                enabled_perms = true;
            }
        } else {
            enabled_perms = true;
        }

        if (enabled_perms){
            startBTObject();
        }

        // Returns false whether or not the service was started.
        return false;
    }

    private void startBTObject() {
        // get the shared object for the service
        if (mmfBTtransfer == null) {
            mmfBTtransfer = MMFBTtransfer.getInstance();
        }

        // We are to enable the view of the state.. no matter we are using the service,
        if (mmfBTtransfer != null) {
            // Initialization and listener registration repeat on every startBTObject call, so the
            // service always reports to this object's listener.
            mmfBTtransfer.initBTtransfer(MMFRuntime.inst);
            mmfBTtransfer.setOnBTtransferListener(onBTtransferListener);
        }

        // Initialize the BluetoothAdapter - this is just to check if we are ok
        mBA = BluetoothAdapter.getDefaultAdapter();
        // If no adapter exists, all flags keep their default false values.
        if (mBA != null) {
            isBTavailable = true;
            isBTdiscovering = false;
            isBTenabled = mBA.isEnabled();
            isBTconnected = false;
            isBTconnecting = false;
        }
    }

    @Override
    public void destroyRunObject(boolean bFast) {
        // Only the listener is detached here, so service callbacks stop reaching this object. The
        // service itself is shut down in onDestroy.
        if (mmfBTtransfer != null) {
            // clear the listener on the service class
            mmfBTtransfer.setOnBTtransferListener(null);
        }
    }

    @Override
    public void continueRunObject() {
        // Resuming the runtime is forwarded so the service can continue its work.
        if (mmfBTtransfer != null) {
            mmfBTtransfer.resume();
        }
    }

    @Override
    public int handleRunObject() {
        // Returns the constant 2 every frame and does no polling of its own. All state changes
        // arrive through the listener.
        return 2;
    }

    @Override
    public void pauseRunObject()  {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, List<Integer>
            pendingRequests) {

        // Acts only when this object's request code is pending. The grant result decides whether
        // the service starts. Any other permission result clears enabled_perms, although an
        // already started service is left running.
        if (pendingRequests.contains(PERMISSIONS_BTLOCATION_REQUEST)) {
            enabled_perms = verifyResponseApi23(permissions, permissionsApi23);
            if (enabled_perms) {
                startBTObject();
            }
        }
        else {
            enabled_perms = false;
        }
    }


    @Override
    public void onDestroy()   {
        if (mmfBTtransfer != null) {
            mmfBTtransfer.onDestroy();
        }
        mmfBTtransfer = null;
    }


    // ============================================================================
    //
    // CONDITIONS
    //
    // ============================================================================
    @Override
    public int getNumberOfConditions()
    {
        return CND_LAST;
    }

    @Override
    public boolean condition(int num, CCndExtension cnd)
    {
        // State conditions return the current flags. Event conditions simply return true, because
        // they are evaluated only when the listener raises them.
        switch(num)
        {
            case CNDBTAVAILABLE:
                return cndBTAvailable(cnd);

            case CNDBTON:
                return cndBTOn(cnd);

            case CNDBTDISCOVERING:
                return cndBTDiscovering(cnd);

            case CNDBTCONNECTING:
                return cndBTIsConnecting(cnd);

            case CNDBTCONNECTED:
                return cndBTIsConnected(cnd);

            case CNDBTONPAIRED:
                return cndBTOnPaired(cnd);

            case CNDBTONDISCOVERED:
                return cndBTOnDiscovered(cnd);

            case CNDBTONCONNECTED:
                return cndBTOnConnected(cnd);

            case CNDBTONSENDPROG:
                return cndBTOnSendProg(cnd);

            case CNDBTONRECVPROG:
                return cndBTOnRecvProg(cnd);

            case CNDBTONSENTFILE:
                return cndBTOnSentFile(cnd);

            case CNDBTONRECVFILE:
                return cndBTOnRecvFile(cnd);

            case CNDBTONSTRING:
                return cndBTOnString(cnd);

            case CNDBTONSENTSTR:
                return cndBTOnSentString(cnd);

            case CNDBTONTIMEOUT:
                return cndBTOnTimeout(cnd);

            case CNDBTONERROR:
                return cndBTOnError(cnd);

            default:
                return false;
        }
    }

    private boolean cndBTAvailable(CCndExtension cnd)
    {
        return isBTavailable;
    }

    private boolean cndBTOn(CCndExtension cnd)
    {
        return isBTenabled;
    }

    private boolean cndBTDiscovering(CCndExtension cnd)
    {
        return isBTdiscovering;
    }

    private boolean cndBTIsConnecting(CCndExtension cnd)
    {
        return isBTconnecting;
    }

    private boolean cndBTIsConnected(CCndExtension cnd)
    {
        return isBTconnected;
    }

    /**
     * This and the following event conditions always succeed once the service has triggered them.
     */
    private boolean cndBTOnPaired(CCndExtension cnd)
    {
        return true;
    }

    private boolean cndBTOnDiscovered(CCndExtension cnd)
    {
        return true;
    }

    private boolean cndBTOnConnected(CCndExtension cnd)
    {
        return true;
    }

    private boolean cndBTOnSendProg(CCndExtension cnd)
    {
        return true;
    }

    private boolean cndBTOnRecvProg(CCndExtension cnd)
    {
        return true;
    }

    private boolean cndBTOnSentFile(CCndExtension cnd)
    {
        return true;
    }

    private boolean cndBTOnRecvFile(CCndExtension cnd)
    {
        return true;
    }

    private boolean cndBTOnString(CCndExtension cnd)
    {
        return true;
    }

    private boolean cndBTOnSentString(CCndExtension cnd)
    {
        return true;
    }

    private boolean cndBTOnTimeout(CCndExtension cnd)
    {
        return true;
    }

    private boolean cndBTOnError(CCndExtension cnd)
    {
        return true;
    }


    // ============================================================================
    //
    // ACTIONS
    //
    // ============================================================================
    @Override
    public void action(int num, CActExtension act)
    {
        // Unknown action numbers fall through the switch and do nothing.
        switch(num)
        {
            case ACTBTPOWER:
                actBTPower(act);
                break;

            case ACTBTVISIBLE:
                actBTVisible(act);
                break;

            case ACTBTSETUUID:
                actBTSetUUID(act);
                break;

            case ACTBTSETNAME:
                actBTSetName(act);
                break;

            case ACTREADPAIRED:
                actReadPaired(act);
                break;

            case ACTDISCOVERNEW:
                actDiscoverNew(act);
                break;

            case ACTUNPAIRDEVICE:
                actUnPairDevice(act);
                break;

            case ACTSTARTCONNECTION:
                actStartConnection(act);
                break;

            case ACTSERVERDEVICE:
                actServerDevice(act);
                break;

            case ACTCLOSECONNECTION:
                actCloseConnection(act);
                break;

            case ACTSENDSTRING:
                actSendString(act);
                break;

            case ACTSENDFILE:
                actSendFile(act);
                break;

            case ACTCANCELFILE:
                actCancelFile(act);
                break;

            case ACTSHUTSERVICE:
                actBTShutService(act);
                break;
        }
    }

    private void actBTPower(CActExtension act)
    {
        // Any nonzero parameter requests enabling and zero requests disabling.
        int bBTPower = act.getParamExpression(rh,0);
        if (mmfBTtransfer != null) {
            if (bBTPower != 0) {
                mmfBTtransfer.Btenable();
                }
            else {
                mmfBTtransfer.Btdisable();
                }
            }
        // The enabled flag is re-read from the adapter instead of being taken from the parameter,
        // and it is false when there is no adapter.
        isBTenabled = mBA != null && mBA.isEnabled();
    }

    private void actBTVisible(CActExtension act)
    {
        int nVisibility = act.getParamExpression(rh,0);
        if (mmfBTtransfer != null) {
            // Only positive values are forwarded, for example 120 is passed unchanged. Zero or
            // negative values make no request but still refresh the enabled flag.
            if (nVisibility > 0) {
                mmfBTtransfer.BTmakevisible(nVisibility);
                }
            }
        isBTenabled = mBA != null && mBA.isEnabled();
    }

    private void actBTSetUUID(CActExtension act)
    {
        // The UUID is the first parameter and the name the second, yet BTsetUUID takes the name
        // first. Only the name is checked, so an empty name skips the call and an empty UUID does
        // not.
        String newUUID = act.getParamExpString(rh,0);
        String newName = act.getParamExpString(rh,1);

        if (mmfBTtransfer != null) {
            if (newName.length() > 0) {
                mmfBTtransfer.BTsetUUID(newName, newUUID);
                }
            }
    }

    private void actBTSetName(CActExtension act)
    {
        String name = act.getParamExpString(rh,0);

        if (mmfBTtransfer != null) {
            // An empty name is ignored with no error event.
            if (name.length() > 0) {
                mmfBTtransfer.BTsetName(name);
                }
            }
    }

    private void actReadPaired(CActExtension act)
    {
        if (mmfBTtransfer !=null) {
            mmfBTtransfer.BTreadpaired();
        }
    }

    private void actDiscoverNew(CActExtension act)
    {
        if (mmfBTtransfer !=null) {
            mmfBTtransfer.doDiscovery();
        }
    }

    private void actUnPairDevice(CActExtension act)
    {
        String address = act.getParamExpString(rh,0);

        if (mmfBTtransfer != null) {
            // An empty address is ignored with no error event.
            if (address.length() > 0) {
                mmfBTtransfer.BTUnpairdevice(address);
            }
        }
    }

    private void actStartConnection(CActExtension act)
    {
        if (mmfBTtransfer != null) {
            mmfBTtransfer.StartConnection();
        }
    }

    private void actServerDevice(CActExtension act)
    {
        // The enabled flag is refreshed from the adapter before the connection attempt, even when
        // the target string is empty.
        isBTenabled = mBA != null && mBA.isEnabled();
        String toServer = act.getParamExpString(rh, 0);

        if (mmfBTtransfer != null) {
            if (toServer.length() > 0) {
                mmfBTtransfer.ConnectTo(toServer);
                }
            }
    }

    private void actCloseConnection(CActExtension act)
    {
        if (mmfBTtransfer != null) {
            mmfBTtransfer.CloseConnection();
        }
    }

    private void actSendString(CActExtension act)
    {
        String toSend = act.getParamExpString(rh,0);

        if (mmfBTtransfer != null) {
            // Empty strings are never sent.
            if (toSend.length() > 0) {
                mmfBTtransfer.sendMessage(toSend);
                }
            }
    }

    private void actSendFile(CActExtension act)
    {
        String fileName = act.getParamExpString(rh,0);
        int size = act.getParamExpression(rh,1);

        // Existence is checked locally. A missing file is silently skipped with no error event,
        // and the size parameter is passed on unchecked.
        File f = new File(fileName);

        if (mmfBTtransfer != null) {
            if (f.exists()) {
                mmfBTtransfer.sendFile(fileName, size);
                }
            }
    }

    private void actCancelFile(CActExtension act)
    {
        if (mmfBTtransfer != null) {
            mmfBTtransfer.stopFile();
        }
    }

    private void actBTShutService(CActExtension act)
    {
        // The connection is closed before Bluetooth is disabled, so the transfer is stopped while
        // the adapter is still on.
        if (mmfBTtransfer != null) {
            // stop the connecting state..
            mmfBTtransfer.CloseConnection();
            // ok - disable BT
            mmfBTtransfer.Btdisable();
        }
    }

    // ============================================================================
    //
    // EXPRESSIONS
    //
    // ============================================================================
    @Override
    public CValue expression(int num)
    {
        // An unknown expression number returns null instead of expRet.
        switch(num)
        {
            case EXPERRORVALUE:
                return expErrorValue();

            case EXPERRORSTR:
                return expErrorStr();

            case EXPPAIREDQTY:
                return expPairedQty();

            case EXPPAIREDNAME:
                return expPairedName();

            case EXPPAIREDMAC:
                return expPairedMAC();

            case EXPDISCQTY:
                return expDiscQty();

            case EXPDISCNAME:
                return expDiscName();

            case EXPDISCMAC:
                return expDiscMAC();

            case EXPBLOCKSENT:
                return expBlockSent();

            case EXPBLOCKSTR:
                return expBlockStr();

            case EXPBLOCKPROG:
                return expBlockProg();

            case EXPTEMPFILE:
                return expTempFile();

            case EXPDEVICENAME:
                return expDeviceName();

            case EXPDEVICEMAC:
                return expDeviceMAC();

            case EXPREMOTENAME:
                return expRemoteName();

            case EXPREMOTEMAC:
                return expRemoteMAC();

            case EXPGENUUID:
                return expGenUUID();
        }

        return null;
    }

    private CValue expErrorValue()
    {
        // Returns the code from the most recent onError, or 0 if none has occurred.
        expRet.forceInt(nError);
        return expRet;
    }

    private CValue expErrorStr()
    {
        expRet.forceString(szError);
        return expRet;
    }

    private CValue expPairedQty()
    {
        int nPaired = 0;

        if (mmfBTtransfer != null) {
            // Reports 0 while the service is absent. Otherwise the count is whatever the service
            // currently holds.
            nPaired = mmfBTtransfer.getAmountPaired();
        }

        expRet.forceInt(nPaired);
        return expRet;
    }

    private CValue expPairedName()
    {
        // The index comes from the expression's parameter and is passed to the service without a
        // range check here.
        int nId = ho.getExpParam().getInt();

        String sResult = "";

        if (mmfBTtransfer != null) {
            sResult = mmfBTtransfer.getPairedName(nId);
        }

        expRet.forceString(sResult);
        return expRet;
    }

    private CValue expPairedMAC()
    {
        int nId = ho.getExpParam().getInt();

        String sResult = "";

        if (mmfBTtransfer != null) {
            sResult = mmfBTtransfer.getPairedMAC(nId);
        }

        expRet.forceString(sResult);
        return expRet;
    }

    private CValue expDiscQty()
    {
        int nDiscovered = 0;

        if (mmfBTtransfer != null) {
            nDiscovered = mmfBTtransfer.getAmountNew();
        }

        expRet.forceInt(nDiscovered);
        return expRet;
    }

    private CValue expDiscName()
    {
        // Indexes the discovered-device list in the same way as the paired lookups above, with no
        // local range check.
        int nId = ho.getExpParam().getInt();

        String sResult = "";

        if (mmfBTtransfer != null) {
            sResult = mmfBTtransfer.getNewName(nId);
        }

        expRet.forceString(sResult);
        return expRet;
    }

    private CValue expDiscMAC()
    {
        int nId = ho.getExpParam().getInt();

        String sResult = "";

        if (mmfBTtransfer != null) {
            sResult = mmfBTtransfer.getNewMAC(nId);
        }

        expRet.forceString(sResult);
        return expRet;
    }

    private CValue expBlockSent()
    {
        String sResult = "";

        if (mmfBTtransfer != null) {
            // Reads the service's public field directly, so the value reflects whatever was sent
            // most recently at the time of the call.
            sResult = mmfBTtransfer.lastSentMsg;
        }

        expRet.forceString(sResult);
        return expRet;
    }

    private CValue expBlockStr()
    {
        String sResult = "";

        if (mmfBTtransfer != null) {
            sResult = mmfBTtransfer.lastRecvMsg;
        }

        expRet.forceString(sResult);
        return expRet;
    }

    private CValue expBlockProg()
    {
        // Progress is returned as a double and defaults to 0 when the service is absent.
        double nLastOperProg = 0;

        if (mmfBTtransfer != null) {
            nLastOperProg = mmfBTtransfer.lastOperProg;
        }

        expRet.forceDouble(nLastOperProg);
        return expRet;
    }

    private CValue expTempFile()
    {
        String sLastFile = "";

        if (mmfBTtransfer != null) {
            // Returns the service's last operation file path, or an empty string before the
            // service exists.
            sLastFile = mmfBTtransfer.lastOperFile;
        }

        expRet.forceString(sLastFile);
        return expRet;
    }

    private CValue expDeviceName()
    {
        String sDeviceName = "";

        if (mmfBTtransfer != null) {
            // validString turns a null field into an empty string, so the expression never returns
            // null text.
            sDeviceName = validString(mmfBTtransfer.deviceName);
        }

        expRet.forceString(sDeviceName);
        return expRet;
    }

    private CValue expDeviceMAC()
    {
        String sDeviceMAC = "";

        if (mmfBTtransfer != null) {
            sDeviceMAC = validString(mmfBTtransfer.deviceMAC);
        }

        expRet.forceString(sDeviceMAC);
        return expRet;
    }

    private CValue expRemoteName()
    {
        String sDeviceName = "";

        if (mmfBTtransfer != null) {
            sDeviceName = validString(mmfBTtransfer.remoteName);
        }

        expRet.forceString(sDeviceName);
        return expRet;
    }

    private CValue expRemoteMAC()
    {
        String sDeviceMAC = "";

        if (mmfBTtransfer != null) {
            sDeviceMAC = validString(mmfBTtransfer.remoteMAC);
        }

        expRet.forceString(sDeviceMAC);
        return expRet;
    }

    private CValue expGenUUID() {
        // Each call produces a fresh random UUID, so two calls in the same frame give different
        // strings.
        expRet.forceString(UUID.randomUUID().toString());
        return expRet;
    }

    /**
     * Maps null to an empty string and returns any other string unchanged.
     */
    private String validString (String sStr) {
        if (sStr == null) {
            sStr = "";
            }
        return sStr;
        }

}
