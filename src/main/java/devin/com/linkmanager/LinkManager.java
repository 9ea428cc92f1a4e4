/*
 * Connects an app to one or two devices over BLE (through FastBle) or classic Bluetooth (through
 * the NeuroSky stream reader), decodes their data and passes it to Android Handlers as Message
 * codes. A singleton keeps two device slots, each tied to a handler registered with
 * setConnectiDeviceFirst or setConnectiDeviceSecond. A slot is empty (null), holds a BLE device,
 * or holds a placeholder BleDevice with no BluetoothDevice when the classic reader is its source.
 * After an init method runs, a Timer task fires every 6 seconds: it scans and connects to fill
 * empty slots, and it closes the classic reader once BLE devices fill every slot. BLE
 * notifications are rebuilt into frames and decoded, while classic values arrive already decoded
 * and go to the slot holding the placeholder; the first slot also runs a chunked firmware upgrade
 * driven by the device's replies.
 */
package devin.com.linkmanager;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.BleLog;
import com.clj.fastble.utils.HexUtil;
import com.neurosky.connection.EEGPower;
import com.neurosky.connection.TgStreamHandler;
import com.neurosky.connection.TgStreamReader;

import devin.com.linkmanager.bean.Angle;
import devin.com.linkmanager.bean.Power;
import devin.com.linkmanager.util.CRCUtil;
import devin.com.linkmanager.util.DataUtils;
import devin.com.linkmanager.util.FileUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 管理BLE蓝牙与蓝牙芯片的通信，该类是单例模式
 */
public class LinkManager {

    /**
     * Set by init, initBle and initClassic. Once it is set, later calls to any of them skip all setup.
     */
    private Context context;

    /**
     * Body of the periodic job scheduled by the init methods. Each run checks the slot count, then
     * decides whether to scan BLE and retry the classic reader, whether to drop the classic reader
     * because BLE covers every slot, and whether to send the fixed request to the first device
     * while an upgrade is pending.
     */
    private class BleTimerTask extends TimerTask {

        @Override
        public void run() {
            // The main thread may clear a slot while the task runs, so each run reads both once.
            BleDevice connectDeviceFirst = LinkManager.this.connectDeviceFirst;
            BleDevice connectDeviceSecond = LinkManager.this.connectDeviceSecond;
            // With no handler registered (count 0) the whole run does nothing, so no connection
            // starts until setConnectiDeviceFirst has been called.
            if (needConnectDevice > 0) {
                if (needConnectDevice == 1) {
                    // Empty slot: both sources are tried in the same run. The classic reader is
                    // reconnected only while its state is -1 and it exists, and it never exists
                    // after initBle alone.
                    if (connectDeviceFirst == null) {
                        needClassicBleWork = true;
                        if (isNeedBle) {
                            BleManager.getInstance().scan(bleScanCallback);
                        }
                        if (classicDeviceConnect == -1 && tgStreamReader != null) {
                            tgStreamReader.connect();
                        }
                    } else {
                        if (connectDeviceFirst.getDevice() != null) {
                            needClassicBleWork = false;
                        } else {
                            // A classic placeholder holds the slot, so any BLE links that came up
                            // are dropped and the classic reader stays the only source; the null
                            // and size checks skip the disconnect call when nothing is connected.
                            needClassicBleWork = true;
                            if (BleManager.getInstance().getAllConnectedDevice() != null && BleManager.getInstance().getAllConnectedDevice().size() != 0) {
                                BleManager.getInstance().disconnectAllDevice();
                            }
                        }
                    }
                } else if (needConnectDevice == 2) {
                    // With two handlers, scanning and classic retries go on until both slots are
                    // filled. In this branch a placeholder does not trigger the BLE disconnect
                    // done in the single-slot case.
                    if (connectDeviceFirst == null || connectDeviceSecond == null) {
                        needClassicBleWork = true;
                        if (isNeedBle) {
                            BleManager.getInstance().scan(bleScanCallback);
                        }
                        if (classicDeviceConnect == -1 && tgStreamReader != null) {
                            tgStreamReader.connect();
                        }

                    } else {
                        // Classic work stops only when both slots hold BLE devices; a placeholder
                        // in either slot keeps it true.
                        if (connectDeviceFirst.getDevice() != null && connectDeviceSecond.getDevice() != null) {
                            needClassicBleWork = false;
                        } else {
                            needClassicBleWork = true;
                        }
                    }
                }
                // The classic reader is stopped and closed only when every registered slot holds a
                // BLE device, and this repeats on every tick for as long as that holds.
                if (!needClassicBleWork) {
                    if (needConnectDevice == 1) {
                        if (connectDeviceFirst != null) {
                            if (connectDeviceFirst.getDevice() != null) {
                                if (tgStreamReader != null) {
                                    tgStreamReader.stop();
                                    tgStreamReader.close();
                                }
                            }
                        }
                    } else if (needConnectDevice == 2) {
                        if (connectDeviceFirst != null) {
                            if (connectDeviceFirst.getDevice() != null) {
                                if (connectDeviceSecond != null) {
                                    if (connectDeviceSecond.getDevice() != null) {
                                        if (tgStreamReader != null) {
                                            tgStreamReader.stop();
                                            tgStreamReader.close();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // While sendB20 is true, the fixed six bytes go to the first device on every tick,
                // that is every 6 seconds. connectDeviceFirstUpData sets the flag, and it is
                // cleared by the upgrade-start reply or by losing the first slot.
                // writeConnectDeviceFirst drops the bytes when the slot is empty or holds the
                // classic placeholder.
                if (sendB20) {
                    byte[] data = new byte[6];
                    data[0] = 0x42;
                    data[1] = 0x32;
                    data[2] = 0x30;
                    data[3] = 0x3a;
                    data[4] = 0x32;
                    data[5] = 0x3b;
                    writeConnectDeviceFirst(data);
                }
            }
        }
    }

    /**
     * Created together with the timer by whichever init method runs first.
     */
    private BleTimerTask timerTask;
    /**
     * Nothing in this class cancels the timer, so it keeps firing until the process ends, for
     * example through close.
     */
    private Timer timer;

    /**
     * 单例模式构造方法
     */
    private LinkManager() {

    }

    /**
     * 单例模式
     *
     * @return
     */
    public static LinkManager getInstance() {
        return LinkManagerHolder.linkManager;
    }

    /**
     * Holder idiom: the JVM creates the instance once, on first access to this class, with no
     * explicit locking.
     */
    private static class LinkManagerHolder {
        private static final LinkManager linkManager = new LinkManager();
    }

    /**
     * Read by the timer to decide whether to scan BLE. Each init method sets it before checking
     * context, so a later call still changes it even when the rest of that call is skipped.
     */
    private boolean isNeedBle = true;

    /**
     * @param app 要使用的app 手机的弹出或者盒子,这是为了初始化Linkmanager的环境变量，必须全局只执行一次。
     */
    public void init(Application app) {
        // Full setup: BleManager, the classic reader and the timer, which first runs after 1
        // second and then every 6 seconds. A null app or an already set context skips everything
        // after the flag.
        isNeedBle = true;
        if (context == null && app != null) {
            context = app;
            BleManager.getInstance().init(app);//初始化，必须全局只执行一次
            BleManager.getInstance().enableLog(false);//关闭日志
            initClassicBle();
            timer = new Timer("bleTimer");
            timerTask = new BleTimerTask();
            timer.schedule(timerTask, 1000, 6000);
        }
    }

    /**
     * @param app
     */
    public void initClassic(Application app) {
        // Classic only: BleManager is not initialised and the timer never scans, so only the
        // classic reader can fill slots.
        isNeedBle = false;
        if (context == null && app != null) {
            context = app;
            initClassicBle();
            timer = new Timer("bleTimer");
            timerTask = new BleTimerTask();
            timer.schedule(timerTask, 1000, 6000);
        }
    }

    /**
     * @param app
     */
    public void initBle(Application app) {
        // BLE only: tgStreamReader stays null, so the timer skips its classic connect and stop
        // steps. A later initClassic cannot add the reader, because context is already set.
        isNeedBle = true;
        if (context == null && app != null) {
            context = app;
            BleManager.getInstance().init(app);//初始化，必须全局只执行一次
            BleManager.getInstance().enableLog(false);//关闭日志
            timer = new Timer("bleTimer");
            timerTask = new BleTimerTask();
            timer.schedule(timerTask, 1000, 6000);
        }
    }


    /**
     * Shared by every timer scan. Scanning stops early at the first name containing "Link", and
     * the connection is made from onScanFinished, not from onScanning.
     */
    private BleScanCallback bleScanCallback = new BleScanCallback() {
        @Override
        public void onScanFinished(List<BleDevice> scanResultList) {
            BleLog.i("#####  onScanFinished  " + scanResultList.size());
            // Only the first result whose name contains "Link" is used, even when no slot can take
            // it, so each scan starts at most one connection. The first slot is filled before the
            // second, and the second only when two handlers are registered.
            for (BleDevice bluetoothDevice : scanResultList) {
                if (bluetoothDevice.getName() != null) {
                    if (bluetoothDevice.getName().contains("Link")) {
                        if (connectDeviceFirst == null) {
                            connectBleFirst(bluetoothDevice);
                        } else if (needConnectDevice == 2 && connectDeviceSecond == null) {
                            connectBleSecond(bluetoothDevice);
                        }
                        break;
                    }
                }
            }
        }

        @Override
        public void onScanStarted(boolean success) {
            BleLog.i("#####  onScanStarted  " + success);
        }

        @Override
        public void onScanning(BleDevice bleDevice) {
            BleLog.i("#####  onScanning  name " + bleDevice.getName() + " mac  " + bleDevice.getMac());
            if (bleDevice.getName() != null) {
                if (bleDevice.getName().contains("Link")) {
                    //找到设备，停止扫描，扫描结束后再连接
                    BleManager.getInstance().cancelScan();
                }
            }
        }

    };

    /**
     * First slot: null when empty, a BLE device, or a placeholder whose getDevice() is null when
     * the classic reader fills it. BLE callbacks and the classic callback write it, and the timer
     * thread reads it.
     */
    private BleDevice connectDeviceFirst;
    /**
     * Receives every message for the first slot. The callbacks use it without a null check;
     * connections only start after it is set, because the timer needs a count above zero.
     */
    private Handler handlerFirst;
    /**
     * Number of registered handlers, from 0 to 2. The timer, the scan callback, the upgrade entry
     * point and the classic routing all branch on it.
     */
    private int needConnectDevice = 0;

    /**
     * @param handler
     */
    public void setConnectiDeviceFirst(Handler handler) {
        // A second call is ignored, so the first handler cannot be replaced and this method never
        // raises the count past 1.
        if (handlerFirst == null) {
            handlerFirst = handler;
            needConnectDevice++;
        }
    }

    /**
     * synchronized only serialises calls into connect; the result arrives later in
     * bleGattCallbackFirst.
     */
    private synchronized void connectBleFirst(BleDevice bleDevice) {
        BleManager.getInstance().connect(bleDevice, bleGattCallbackFirst);
    }

    /**
     * Connection events for the first slot. Fail and disconnect reset the slot only when it holds
     * a BLE device, so a classic placeholder survives BLE events; neither compares the reported
     * device with the stored one.
     */
    private BleGattCallback bleGattCallbackFirst = new BleGattCallback() {
        @Override
        public void onStartConnect() {
            BleLog.i("######  onStartConnect First ");
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            // Losing the link also clears sendB20, so a pending upgrade request stops being sent,
            // and the handler gets 101.
            if (connectDeviceFirst != null) {
                if (connectDeviceFirst.getDevice() != null) {
                    connectDeviceFirst = null;
                    sendB20 = false;
                    handlerFirst.sendEmptyMessage(101);
                }
            }
            BleLog.i("######  onConnectFail First ");
        }

        @Override
        public void onConnectSuccess(final BleDevice bleDevice, BluetoothGatt gatt, int status) {
            BleLog.i("######  onConnectSuccess First ");
            // A success while the slot is occupied, for example by the classic placeholder, is not
            // stored and sets up no notification.
            if (connectDeviceFirst == null) {
                connectDeviceFirst = bleDevice;
                Message message = Message.obtain();
                message.what = 100;
                message.obj = "bleBlue";
                handlerFirst.sendMessage(message);
                // new Handler() binds to the Looper of the thread running this callback, so that
                // thread needs one. Notification is enabled 500 ms after connecting, on the same
                // fixed service that writeConnectDeviceFirst writes to.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BleManager.getInstance().notify(
                                bleDevice,
                                "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
                                "6e400003-b5a3-f393-e0a9-e50e24dcca9e",
                                bleNotifyCallbackFirst);
                    }
                }, 500);
            }
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            if (connectDeviceFirst != null) {
                if (connectDeviceFirst.getDevice() != null) {
                    connectDeviceFirst = null;
                    sendB20 = false;
                    handlerFirst.sendEmptyMessage(101);
                }
            }
            BleLog.i("######  onDisConnected First ");
        }
    };

    /**
     * Receives all first-slot data. Two exact replies, compared as lowercase hex from HexUtil,
     * drive the upgrade; everything else goes to the frame parser.
     */
    private BleNotifyCallback bleNotifyCallbackFirst = new BleNotifyCallback() {
        @Override
        public void onNotifySuccess() {
            BleLog.i("######  onNotifySuccess  First ");
        }

        @Override
        public void onNotifyFailure(BleException exception) {
            BleLog.i("######  onNotifyFailure First " + exception);
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            //处理固件升级的应答，其余数据交给deviceFirstDataDo解析
            BleLog.i("######  redBle First " + DataUtils.printHexString(data));
            // Upgrade-start reply: stop the periodic request and reset the chunk index to -1, so
            // the first acknowledgement sends chunk 0. The file is loaded from FileUtil's default
            // path only if connectDeviceFirstUpData did not load one.
            if (HexUtil.encodeHexStr(data).equals("aaaa0210437bd4")) {
                sendB20 = false;
                final byte[] cmd = new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0x02};
                byte[] content = new byte[]{(byte) 0x17, (byte) 0x02};
                isStartUp = true;
                upIndex = -1;
                if (upFileData == null) {
                    upFileData = FileUtil.File2byte(FileUtil.getUpgradeFilePath());
                }
                // With no file, isStartUp is still set, but no command is sent and no 301 goes
                // out; later acknowledgements are then ignored by the upFileData check.
                if (upFileData != null) {
                    writeConnectDeviceFirst(CRCUtil.crcData(cmd, content));
                    handlerFirst.sendEmptyMessage(301);
                }
            } else if (HexUtil.encodeHexStr(data).equals("aaaa0311005a8fec")) {
                // Each chunk acknowledgement moves the index on by one, and the index chooses
                // between sending a chunk, sending the end command or resetting. Example with a
                // 1000-byte file: 1000/128 is 7, so acks 1 to 8 send chunks 0 to 7, ack 9 sends
                // the end command and ack 10 resets.
                if (isStartUp && upFileData != null) {
                    upIndex++;
                    if (upIndex <= upFileData.length / 128) {
                        byte[] cmd = {(byte) 0xAA, (byte) 0xAA, (byte) 0x83};
                        byte[] content = FileUtil.slipUpdata(upFileData, upIndex);
                        byte[] indexBytes = CRCUtil.intToBytesBig(upIndex);
                        // Chunk frame of 131 bytes: 0x18, then the first two bytes that
                        // intToBytesBig returns for the index, then 128 bytes from slipUpdata.
                        // crcData then wraps the whole frame together with the header.
                        byte[] chunkFrame = new byte[131];
                        chunkFrame[0] = 0x18;
                        System.arraycopy(indexBytes, 0, chunkFrame, 1, 2);
                        System.arraycopy(content, 0, chunkFrame, 3, 128);
                        writeConnectDeviceFirst(CRCUtil.crcData(cmd, chunkFrame));
                        // Progress counts whole 128-byte blocks. With 7 as the divisor, index 0
                        // gives 0, index 3 gives 42 and index 7 gives 100.
                        int percent = (int) ((double) upIndex / (double) (upFileData.length / 128) * 100);
                        Message message = new Message();
                        message.what = 302;
                        message.arg1 = percent;
                        handlerFirst.sendMessage(message);
                    } else if (upIndex == upFileData.length / 128 + 1) {
                        final byte[] cmd = new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0x02};
                        byte[] content = new byte[]{(byte) 0x17, (byte) 0x03};
                        writeConnectDeviceFirst(CRCUtil.crcData(cmd, content));
                        handlerFirst.sendEmptyMessage(303);
                    } else {
                        // Any later acknowledgement ends the session: the handler gets 100 with
                        // "bleBlue" again and the upgrade state is cleared, so the next upgrade
                        // reads its file afresh.
                        Message messageReset = Message.obtain();
                        messageReset.what = 100;
                        messageReset.obj = "bleBlue";
                        handlerFirst.sendMessage(messageReset);
                        upIndex = -1;
                        isStartUp = false;
                        upFileData = null;
                    }
                }
            } else {
                deviceFirstDataDo(data);
            }
        }
    };

    /**
     * Unparsed tail carried from one first-slot notification to the next.
     */
    private String endFirstStr = "";
    /**
     * Upgrade image. It stays loaded across calls to connectDeviceFirstUpData until an upgrade
     * session resets.
     */
    private byte[] upFileData;
    /**
     * True from the start reply until the session resets; chunk acknowledgements are ignored while
     * it is false.
     */
    private boolean isStartUp = false;
    /**
     * Index of the last chunk sent, or -1 before the first.
     */
    private int upIndex = -1;
    /**
     * Makes the timer send the fixed request to the first device on every tick.
     */
    private boolean sendB20 = false;

    /**
     * @return whether the segment is a complete raw, power or angle frame, by its prefix and its
     * length as hex text
     */
    private static boolean isWholeFrame(String segment) {
        return segment.startsWith("04 80 02") && segment.length() == 17
                || segment.startsWith("20 02") && segment.length() == 137
                || segment.startsWith("07 03") && segment.length() == 29;
    }

    /**
     * Parses first-slot notifications. It turns the bytes into spaced hex text, puts the stored
     * tail in front and splits on the four-byte frame header. Each segment whose prefix and text
     * length match a raw, power or angle frame is decoded, and every other segment is skipped.
     */
    private void deviceFirstDataDo(byte[] data) {
        String hexStr = DataUtils.printHexString(data);
        hexStr = endFirstStr + " " + hexStr;
        // The delimiter is uppercase hex with single spaces, so parsing depends on printHexString
        // producing that format.
        String[] sourceStrArray = hexStr.split("23 23 AA AA");
        // The last segment is kept unless its prefix and length make it one of the three complete
        // frames. It is joined to the front of the next notification, so a frame cut across two
        // notifications is rebuilt. Lengths count hex text: six bytes as "XX" pairs with single
        // spaces give 17 characters, ten bytes give 29, and forty-six give 137.
        String lastStr = sourceStrArray[sourceStrArray.length - 1].trim();
        if (!isWholeFrame(lastStr)) {
            endFirstStr = lastStr;
        }
        for (int i = 0; i < sourceStrArray.length; i++) {
            if (sourceStrArray[i].trim().startsWith("04 80 02") && sourceStrArray[i].trim().length() == 17) {
                byte[] raws = DataUtils.hexStringToByte(sourceStrArray[i].trim());
                // Raw-frame checksum over the signed bytes 3 and 4. Example: bytes 01 02 give
                // 1+2+130=133, and ~133 & 0xff is 0x7A, so byte 5 must be 7A. Frames that fail the
                // check are dropped without a message.
                if ((raws[5] & 0xff) == (~(raws[3] + raws[4] + 130) & 0xff)) {//当数据正确时
                    int raw = ((raws[3] & 0xff) << 8) | (raws[4] & 0xff);
                    // Two's complement by hand: bytes FF 38 give 65336, and subtracting 65536
                    // gives -200.
                    if (raw >= 32768) {
                        raw = raw - 65536;
                    }
                    Message message = new Message();
                    message.what = 504;
                    message.arg1 = raw;
                    handlerFirst.sendMessage(message);
                    BleLog.i("######  raw " + sourceStrArray[i].trim());
                    BleLog.i("######  raw " + raw);
                }
            } else if (sourceStrArray[i].trim().startsWith("20 02") && sourceStrArray[i].trim().length() == 137) {
                byte[] raws = DataUtils.hexStringToByte(sourceStrArray[i].trim());
                // Power-frame layout: byte 2 is the signal, bytes 5 to 28 hold eight 24-bit
                // big-endian values, and bytes 30, 32, 35, 37 and 39 hold single values.
                int signal = raws[2] & 0xff;//即信号质量
                //八种power的值
                int delta = (raws[5] & 0xff) * 256 * 256 + (raws[6] & 0xff) * 256 + (raws[7] & 0xff);
                int theta = (raws[8] & 0xff) * 256 * 256 + (raws[9] & 0xff) * 256 + (raws[10] & 0xff);
                int lowAlpha = (raws[11] & 0xff) * 256 * 256 + (raws[12] & 0xff) * 256 + (raws[13] & 0xff);
                int highAlpha = (raws[14] & 0xff) * 256 * 256 + (raws[15] & 0xff) * 256 + (raws[16] & 0xff);
                int lowBeta = (raws[17] & 0xff) * 256 * 256 + (raws[18] & 0xff) * 256 + (raws[19] & 0xff);
                int highBeta = (raws[20] & 0xff) * 256 * 256 + (raws[21] & 0xff) * 256 + (raws[22] & 0xff);
                int lowGamma = (raws[23] & 0xff) * 256 * 256 + (raws[24] & 0xff) * 256 + (raws[25] & 0xff);
                int middleGamma = (raws[26] & 0xff) * 256 * 256 + (raws[27] & 0xff) * 256 + (raws[28] & 0xff);
                int att = raws[30] & 0xff;
                int med = raws[32] & 0xff;
                int fancyDegree = raws[35] & 0xff;
                int electric = raws[37] & 0xff;
                int version = raws[39] & 0xff;
                // The message codes 501, 502, 53 and 505 match the classic path, so a handler can
                // treat both sources alike; only this BLE path fills the last three Power fields.
                Message messageSignal = new Message();
                messageSignal.what = 501;
                messageSignal.arg1 = signal;
                handlerFirst.sendMessage(messageSignal);
                Message messageAtt = new Message();
                messageAtt.what = 502;
                messageAtt.arg1 = att;
                handlerFirst.sendMessage(messageAtt);
                Message messageMed = new Message();
                messageMed.what = 53;
                messageMed.arg1 = med;
                handlerFirst.sendMessage(messageMed);
                Power power = new Power(delta, theta, lowAlpha, highAlpha, lowBeta, highBeta, lowGamma, middleGamma, fancyDegree, electric,version);
                Message messagePower = new Message();
                messagePower.what = 505;
                messagePower.obj = power;
                handlerFirst.sendMessage(messagePower);
                BleLog.i("######  rain " + sourceStrArray[i].trim());
                BleLog.i("######  rain signal=" + signal + "   delta=" + delta + "   theta=" + theta + "   lowAlpha=" + lowAlpha + "   highAlpha=" + highAlpha + "   lowBete=" + lowBeta + "   highBete=" + highBeta + "   lowGamma=" + lowGamma + "   middleGamma=" + middleGamma + "   att=" + att + "   med=" + med+"   fancyDegree="+fancyDegree+"   electric="+electric+"   version="+version);
            } else if (sourceStrArray[i].trim().startsWith("07 03") && sourceStrArray[i].trim().length() == 29) {
                byte[] raws = DataUtils.hexStringToByte(sourceStrArray[i].trim());
                // The cast to short gives signed 16-bit values: FF 38 becomes -200.
                short yaw = (short) (((raws[2] & 0xff) << 8) | (raws[3] & 0xff));
                short bow = (short) (((raws[4] & 0xff) << 8) | (raws[5] & 0xff));
                short across = (short) (((raws[6] & 0xff) << 8) | (raws[7] & 0xff));
                Angle angle = new Angle(yaw, bow, across);
                Message messageAngle = new Message();
                messageAngle.what = 506;
                messageAngle.obj = angle;
                handlerFirst.sendMessage(messageAngle);
                BleLog.i("######  jiaodu " + sourceStrArray[i].trim());
                BleLog.i("######  jiaodu  yaw=" + yaw + "   bow=" + bow + "   across=" + across);
            }
        }
    }

    /**
     * 读取升级文件，并开始向第一个BLE设备请求固件升级
     *
     * @param filePath 升级文件路径
     * @return 1 开始升级，0 未连接，2 连接了两个设备，3 经典蓝牙设备，-1 读取文件失败
     */
    public int connectDeviceFirstUpData(String filePath) {
        // Upgrades are offered only with a single handler. The method returns 3 when the slot
        // holds the classic placeholder. If a file is already loaded, it asks again and returns 1
        // without reading filePath.
        if (needConnectDevice == 1) {
            if (connectDeviceFirst == null) {
                return 0;
            } else {
                if (connectDeviceFirst.getDevice() == null) {
                    return 3;
                }
            }
            // If File2byte throws, or returns null so that the length call throws, the catch
            // returns -1 and upFileData stays null.
            if (upFileData == null) {
                try {
                    upFileData = FileUtil.File2byte(filePath);
                    BleLog.i("######  upFile  length   " + upFileData.length);
                    // Returning 1 only arms the periodic request; the upgrade itself starts when
                    // the device answers with the start reply.
                    sendB20 = true;
                    return 1;
                } catch (Exception e) {
                    e.printStackTrace();
                    return -1;
                }
            } else {
                sendB20 = true;
                return 1;
            }
        } else if (needConnectDevice == 2) {
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * Write results are only logged, so a failed chunk write neither stops nor retries the
     * upgrade.
     */
    private BleWriteCallback connectDeviceFirstWriteCallback = new BleWriteCallback() {
        @Override
        public void onWriteSuccess(int current, int total, byte[] justWrite) {
            BleLog.i("######  writeBLe  " + HexUtil.encodeHexStr(justWrite));
        }

        @Override
        public void onWriteFailure(BleException exception) {
            BleLog.i("######  writeBLe  " + exception);
        }
    };

    /**
     * Sends to the fixed write characteristic of the first slot. The field is read once into a
     * local, so both checks and the write see the same device. Nothing is sent when the slot is
     * empty or holds the classic placeholder.
     */
    private void writeConnectDeviceFirst(byte[] data) {
        BleLog.i("######  writeBLe  ");
        BleDevice device = connectDeviceFirst;
        if (device != null) {
            if (device.getDevice() != null) {
                BleManager.getInstance().write(device,
                        "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
                        "6e400002-b5a3-f393-e0a9-e50e24dcca9e",
                        data, connectDeviceFirstWriteCallback);
            }
        }
    }

    /**
     * Second slot, with the same three states as the first; it is filled only when two handlers
     * are registered.
     */
    private BleDevice connectDeviceSecond;
    /**
     * Set once, and only after the first handler; the callbacks use it without null checks.
     */
    private Handler handlerSecond;

    /**
     * @param handler
     */
    public void setConnectiDeviceSecond(Handler handler) {
        // Ignored until a first handler exists and again after a second is set, so the count goes
        // 0, 1, 2 in that order.
        if (handlerFirst != null) {
            if (handlerSecond == null) {
                handlerSecond = handler;
                needConnectDevice++;
            }
        }
    }

    private synchronized void connectBleSecond(BleDevice bleDevice) {
        BleManager.getInstance().connect(bleDevice, bleGattCallbackSecond);
    }

    /**
     * Same rules as the first slot's callbacks, except that losing the link leaves sendB20
     * unchanged.
     */
    private BleGattCallback bleGattCallbackSecond = new BleGattCallback() {
        @Override
        public void onStartConnect() {
            BleLog.i("######  onStartConnect Second ");
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            if (connectDeviceSecond != null) {
                if (connectDeviceSecond.getDevice() != null) {
                    connectDeviceSecond = null;
                    handlerSecond.sendEmptyMessage(101);
                }
            }
            BleLog.i("######  onConnectFail Second ");
        }

        @Override
        public void onConnectSuccess(final BleDevice bleDevice, BluetoothGatt gatt, int status) {
            BleLog.i("######  onConnectSuccess Second ");
            // As with the first slot, a success into an occupied slot is not stored, and the
            // delayed notify setup needs a Looper on the calling thread.
            if (connectDeviceSecond == null) {
                connectDeviceSecond = bleDevice;
                Message message = Message.obtain();
                message.what = 100;
                message.obj = "bleBlue";
                handlerSecond.sendMessage(message);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BleManager.getInstance().notify(
                                bleDevice,
                                "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
                                "6e400003-b5a3-f393-e0a9-e50e24dcca9e",
                                bleNotifyCallbackSecond);
                    }
                }, 500);
            }
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            if (connectDeviceSecond != null) {
                if (connectDeviceSecond.getDevice() != null) {
                    connectDeviceSecond = null;
                    handlerSecond.sendEmptyMessage(101);
                }
            }
            BleLog.i("######  onDisConnected Second ");
        }
    };

    /**
     * Second-slot data carries no upgrade replies, so every notification goes straight to the
     * parser.
     */
    private BleNotifyCallback bleNotifyCallbackSecond = new BleNotifyCallback() {
        @Override
        public void onNotifySuccess() {
            BleLog.i("######  onNotifySuccess  Second ");
        }

        @Override
        public void onNotifyFailure(BleException exception) {
            BleLog.i("######  onNotifyFailure Second " + exception);
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            deviceSencondDataDo(data);
        }
    };

    // 蓝牙采集数据分包的处理
    private String endSencondStr = "";

    /**
     * Same rebuilding and decoding as deviceFirstDataDo, with its own tail and with every message
     * sent to handlerSecond.
     */
    private void deviceSencondDataDo(byte[] data) {
        String hexStr = DataUtils.printHexString(data);
        hexStr = endSencondStr + " " + hexStr;
        String[] sourceStrArray = hexStr.split("23 23 AA AA");
        // The tail is kept in endSencondStr, so the partial frames of the two devices never mix.
        String lastStr = sourceStrArray[sourceStrArray.length - 1].trim();
        if (!isWholeFrame(lastStr)) {
            endSencondStr = lastStr;
        }
        for (int i = 0; i < sourceStrArray.length; i++) {
            if (sourceStrArray[i].trim().startsWith("04 80 02") && sourceStrArray[i].trim().length() == 17) {
                byte[] raws = DataUtils.hexStringToByte(sourceStrArray[i].trim());
                if ((raws[5] & 0xff) == (~(raws[3] + raws[4] + 130) & 0xff)) {//当数据正确时
                    int raw = ((raws[3] & 0xff) << 8) | (raws[4] & 0xff);
                    if (raw >= 32768) {
                        raw = raw - 65536;
                    }
                    Message message = new Message();
                    message.what = 504;
                    message.arg1 = raw;
                    handlerSecond.sendMessage(message);
                    BleLog.i("######  raw " + sourceStrArray[i].trim());
                    BleLog.i("######  raw " + raw);
                }
            } else if (sourceStrArray[i].trim().startsWith("20 02") && sourceStrArray[i].trim().length() == 137) {
                byte[] raws = DataUtils.hexStringToByte(sourceStrArray[i].trim());
                int signal = raws[2] & 0xff;//即信号质量
                //八种power的值
                int delta = (raws[5] & 0xff) * 256 * 256 + (raws[6] & 0xff) * 256 + (raws[7] & 0xff);
                int theta = (raws[8] & 0xff) * 256 * 256 + (raws[9] & 0xff) * 256 + (raws[10] & 0xff);
                int lowAlpha = (raws[11] & 0xff) * 256 * 256 + (raws[12] & 0xff) * 256 + (raws[13] & 0xff);
                int highAlpha = (raws[14] & 0xff) * 256 * 256 + (raws[15] & 0xff) * 256 + (raws[16] & 0xff);
                int lowBeta = (raws[17] & 0xff) * 256 * 256 + (raws[18] & 0xff) * 256 + (raws[19] & 0xff);
                int highBeta = (raws[20] & 0xff) * 256 * 256 + (raws[21] & 0xff) * 256 + (raws[22] & 0xff);
                int lowGamma = (raws[23] & 0xff) * 256 * 256 + (raws[24] & 0xff) * 256 + (raws[25] & 0xff);
                int middleGamma = (raws[26] & 0xff) * 256 * 256 + (raws[27] & 0xff) * 256 + (raws[28] & 0xff);
                int att = raws[30] & 0xff;
                int med = raws[32] & 0xff;
                int fancyDegree = raws[35] & 0xff;
                int electric = raws[37] & 0xff;
                int version = raws[39] & 0xff;
                Message messageSignal = new Message();
                messageSignal.what = 501;
                messageSignal.arg1 = signal;
                handlerSecond.sendMessage(messageSignal);
                Message messageAtt = new Message();
                messageAtt.what = 502;
                messageAtt.arg1 = att;
                handlerSecond.sendMessage(messageAtt);
                Message messageMed = new Message();
                messageMed.what = 53;
                messageMed.arg1 = med;
                handlerSecond.sendMessage(messageMed);
                Power power = new Power(delta, theta, lowAlpha, highAlpha, lowBeta, highBeta, lowGamma, middleGamma, fancyDegree, electric,version);
                Message messagePower = new Message();
                messagePower.what = 505;
                messagePower.obj = power;
                handlerSecond.sendMessage(messagePower);
                BleLog.i("######  rain " + sourceStrArray[i].trim());
                BleLog.i("######  rain signal=" + signal + "   delta=" + delta + "   theta=" + theta + "   lowAlpha=" + lowAlpha + "   highAlpha=" + highAlpha + "   lowBete=" + lowBeta + "   highBete=" + highBeta + "   lowGamma=" + lowGamma + "   middleGamma=" + middleGamma + "   att=" + att + "   med=" + med+"   fancyDegree="+fancyDegree+"   electric="+electric+"   version="+version);
            } else if (sourceStrArray[i].trim().startsWith("07 03") && sourceStrArray[i].trim().length() == 29) {
                // Angle values are decoded the same way, as signed 16-bit big-endian pairs.
                byte[] raws = DataUtils.hexStringToByte(sourceStrArray[i].trim());
                short yaw = (short) (((raws[2] & 0xff) << 8) | (raws[3] & 0xff));
                short bow = (short) (((raws[4] & 0xff) << 8) | (raws[5] & 0xff));
                short across = (short) (((raws[6] & 0xff) << 8) | (raws[7] & 0xff));
                Angle angle = new Angle(yaw, bow, across);
                Message messageAngle = new Message();
                messageAngle.what = 506;
                messageAngle.obj = angle;
                handlerSecond.sendMessage(messageAngle);
                BleLog.i("######  jiaodu " + sourceStrArray[i].trim());
                BleLog.i("######  jiaodu  yaw=" + yaw + "   bow=" + bow + "   across=" + across);
            }
        }
    }

    // Classic Bluetooth部分
    private TgStreamReader tgStreamReader;
    /**
     * Classic reader state: -1 lets the timer call connect again, 0 is set after state 1, and 1
     * after states 2 and 3. Every other state listed below resets it to -1.
     */
    private int classicDeviceConnect = -1;
    /**
     * Written only by the timer. It becomes false once BLE devices fill every registered slot, and
     * that makes the timer stop and close the classic reader.
     */
    private boolean needClassicBleWork = true;

    /**
     * Creates the reader once, and only on a device with a Bluetooth adapter; otherwise
     * tgStreamReader stays null and the timer skips every classic step.
     */
    private void initClassicBle() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            if (tgStreamReader == null) {
                tgStreamReader = new TgStreamReader(bluetoothAdapter, classicCallback);
            }
        }
    }

    /**
     * Classic reader events. State changes update classicDeviceConnect and place or remove the
     * placeholder, and data values go to whichever slot holds the placeholder.
     */
    private TgStreamHandler classicCallback = new TgStreamHandler() {

        @Override
        public void onStatesChanged(int connectionStates) {
            BleLog.i("#####  onStatesChanged   " + connectionStates);
            switch (connectionStates) {
                case 1:
                    classicDeviceConnect = 0;
                    break;
                case 2:
                    // 已连接，开始读取数据
                    classicDeviceConnect = 1;
                    // Starting the read and claiming a slot happen together. The placeholder goes
                    // to the first empty slot, and only that slot's handler gets 100 with
                    // "classicBlue". With no handler registered, or with every slot full, the
                    // reader still starts but no slot is claimed.
                    tgStreamReader.start();
                    Message message = Message.obtain();
                    message.what = 100;
                    message.obj = "classicBlue";
                    if (needConnectDevice == 1) {
                        if (connectDeviceFirst == null) {
                            connectDeviceFirst = new BleDevice((BluetoothDevice) null);
                            handlerFirst.sendMessage(message);
                        }
                    } else if (needConnectDevice == 2) {
                        if (connectDeviceFirst == null) {
                            connectDeviceFirst = new BleDevice((BluetoothDevice) null);
                            handlerFirst.sendMessage(message);
                        } else {
                            if (connectDeviceSecond == null) {
                                connectDeviceSecond = new BleDevice((BluetoothDevice) null);
                                handlerSecond.sendMessage(message);
                            }
                        }
                    }
                    break;
                case 3:
                    classicDeviceConnect = 1;
                    break;
                // These states only let the timer reconnect; they leave any placeholder in its
                // slot.
                case 4:
                    classicDeviceConnect = -1;
                    break;
                case 5:
                    classicDeviceConnect = -1;
                    break;
                case 9:
                    // 连接失败，释放经典蓝牙占用的设备位置
                    classicDeviceConnect = -1;
                    // Only placeholders are removed; BLE devices in either slot stay in place, and
                    // each cleared slot's handler gets 101.
                    if (needConnectDevice == 1) {
                        if (connectDeviceFirst != null) {
                            if (connectDeviceFirst.getDevice() == null) {
                                connectDeviceFirst = null;
                                handlerFirst.sendEmptyMessage(101);
                            }
                        }
                    } else if (needConnectDevice == 2) {
                        if (connectDeviceFirst != null) {
                            if (connectDeviceFirst.getDevice() == null) {
                                connectDeviceFirst = null;
                                handlerFirst.sendEmptyMessage(101);
                            }
                        }
                        if (connectDeviceSecond != null) {
                            if (connectDeviceSecond.getDevice() == null) {
                                connectDeviceSecond = null;
                                handlerSecond.sendEmptyMessage(101);
                            }
                        }
                    }
                    break;
                case 100:
                    classicDeviceConnect = -1;
                    break;
                case 101:
                    classicDeviceConnect = -1;
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onRecordFail(int errCode) {
        }

        @Override
        public void onChecksumFail(byte[] data, int badPacketCount, int goodPacketCount) {
        }

        /**
         * @param dataType
         * @param data
         * @param obj      本次返回的数据，请关注obj实际是什么类型
         */
        @Override
        public void onDataReceived(int dataType, int data, Object obj) {
            // Every data type except 0x80, which case 128 handles, is logged.
            if (dataType != 0x80) BleLog.i("#####  onDataReceived   " + dataType);
            Message messageSignal;
            Message messageAtt;
            Message messageMed;
            Message messageRaws;
            Message messagePower;
            // Each case sends to the slot that holds the placeholder. With two handlers the first
            // slot wins, and the second gets values only when the first is empty or holds a BLE
            // device. Values that arrive while no slot holds the placeholder are dropped.
            switch (dataType) {
                case 2:
                    // 信号质量
                    if (needConnectDevice == 1) {
                        if (connectDeviceFirst != null) {
                            if (connectDeviceFirst.getDevice() == null) {
                                messageSignal = new Message();
                                messageSignal.what = 501;
                                messageSignal.arg1 = data;
                                handlerFirst.sendMessage(messageSignal);
                            }
                        }
                    } else if (needConnectDevice == 2) {
                        if (connectDeviceFirst != null && connectDeviceFirst.getDevice() == null) {
                            messageSignal = new Message();
                            messageSignal.what = 501;
                            messageSignal.arg1 = data;
                            handlerFirst.sendMessage(messageSignal);
                        } else if (connectDeviceSecond != null && connectDeviceSecond.getDevice() == null) {
                            messageSignal = new Message();
                            messageSignal.what = 501;
                            messageSignal.arg1 = data;
                            handlerSecond.sendMessage(messageSignal);
                        }
                    }
                    break;
                case 4:
                    // 专注度
                    if (needConnectDevice == 1) {
                        if (connectDeviceFirst != null) {
                            if (connectDeviceFirst.getDevice() == null) {
                                messageAtt = new Message();
                                messageAtt.what = 502;
                                messageAtt.arg1 = data;
                                handlerFirst.sendMessage(messageAtt);
                            }
                        }
                    } else if (needConnectDevice == 2) {
                        if (connectDeviceFirst != null && connectDeviceFirst.getDevice() == null) {
                            messageAtt = new Message();
                            messageAtt.what = 502;
                            messageAtt.arg1 = data;
                            handlerFirst.sendMessage(messageAtt);
                        } else if (connectDeviceSecond != null && connectDeviceSecond.getDevice() == null) {
                            messageAtt = new Message();
                            messageAtt.what = 502;
                            messageAtt.arg1 = data;
                            handlerSecond.sendMessage(messageAtt);
                        }
                    }
                    break;
                case 5:
                    // 放松度
                    if (needConnectDevice == 1) {
                        if (connectDeviceFirst != null) {
                            if (connectDeviceFirst.getDevice() == null) {
                                messageMed = new Message();
                                messageMed.what = 53;
                                messageMed.arg1 = data;
                                handlerFirst.sendMessage(messageMed);
                            }
                        }
                    } else if (needConnectDevice == 2) {
                        if (connectDeviceFirst != null && connectDeviceFirst.getDevice() == null) {
                            messageMed = new Message();
                            messageMed.what = 53;
                            messageMed.arg1 = data;
                            handlerFirst.sendMessage(messageMed);
                        } else if (connectDeviceSecond != null && connectDeviceSecond.getDevice() == null) {
                            messageMed = new Message();
                            messageMed.what = 53;
                            messageMed.arg1 = data;
                            handlerSecond.sendMessage(messageMed);
                        }
                    }
                    break;
                case 128:
                    // 原始数据
                    if (needConnectDevice == 1) {
                        if (connectDeviceFirst != null) {
                            if (connectDeviceFirst.getDevice() == null) {
                                messageRaws = new Message();
                                messageRaws.what = 504;
                                messageRaws.arg1 = data;
                                handlerFirst.sendMessage(messageRaws);
                            }
                        }
                    } else if (needConnectDevice == 2) {
                        if (connectDeviceFirst != null && connectDeviceFirst.getDevice() == null) {
                            messageRaws = new Message();
                            messageRaws.what = 504;
                            messageRaws.arg1 = data;
                            handlerFirst.sendMessage(messageRaws);
                        } else if (connectDeviceSecond != null && connectDeviceSecond.getDevice() == null) {
                            messageRaws = new Message();
                            messageRaws.what = 504;
                            messageRaws.arg1 = data;
                            handlerSecond.sendMessage(messageRaws);
                        }
                    }
                    break;
                case 131:
                    // 八种power的值
                    EEGPower eegPower = (EEGPower) obj;
                    if (needConnectDevice == 1) {
                        if (connectDeviceFirst != null) {
                            if (connectDeviceFirst.getDevice() == null) {
                                Power power = new Power(eegPower.delta, eegPower.theta, eegPower.lowAlpha,
                                        eegPower.highAlpha, eegPower.lowBeta, eegPower.highBeta, eegPower.lowGamma,
                                        eegPower.middleGamma, -1, -1, -1);
                                messagePower = new Message();
                                messagePower.what = 505;
                                messagePower.obj = power;
                                handlerFirst.sendMessage(messagePower);
                            }
                        }
                    } else if (needConnectDevice == 2) {
                        if (connectDeviceFirst != null && connectDeviceFirst.getDevice() == null) {
                            Power power = new Power(eegPower.delta, eegPower.theta, eegPower.lowAlpha,
                                    eegPower.highAlpha, eegPower.lowBeta, eegPower.highBeta, eegPower.lowGamma,
                                    eegPower.middleGamma, -1, -1, -1);
                            messagePower = new Message();
                            messagePower.what = 505;
                            messagePower.obj = power;
                            handlerFirst.sendMessage(messagePower);
                        } else if (connectDeviceSecond != null && connectDeviceSecond.getDevice() == null) {
                            Power power = new Power(eegPower.delta, eegPower.theta, eegPower.lowAlpha,
                                    eegPower.highAlpha, eegPower.lowBeta, eegPower.highBeta, eegPower.lowGamma,
                                    eegPower.middleGamma, -1, -1, -1);
                            messagePower = new Message();
                            messagePower.what = 505;
                            messagePower.obj = power;
                            handlerSecond.sendMessage(messagePower);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Ends the whole process through System.exit, not just this manager; BLE links, the reader and
     * the timer end with it, and no cleanup runs here.
     */
    public void close() {
        System.exit(0);
    }
}
