// Stand-in for the card-reader device library, written for this project; not the real library.
// It plays one reader device in memory (no radio, no network) and answers on its own thread.
package com.stripe.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BBDeviceController {

    public enum AccountSelectionResult { SUCCESS }

    public enum AudioAutoConfigError { FAILED }

    public enum BatteryStatus { LOW }

    public enum CheckCardMode {
        SWIPE_OR_INSERT, SWIPE, INSERT, TAP, SWIPE_OR_TAP, SWIPE_OR_INSERT_OR_TAP, INSERT_OR_TAP,
        MANUAL_PAN_ENTRY, QR_CODE
    }

    public enum CheckCardResult { MSR, NOT_ICC, BAD_SWIPE, MAG_HEAD_FAIL }

    public enum ContactlessStatus { IDLE }

    public enum ContactlessStatusTone { SUCCESS }

    public enum DisplayPromptResult { SUCCESS }

    public enum DisplayText {
        APPLICATION_EXPIRED, NOT_ACCEPTED, INSERT_CARD, INSERT_OR_SWIPE_CARD, USE_MAG_STRIPE,
        PRESENT_CARD_AGAIN, REMOVE_CARD, NO_EMV_APPS, CTL_NO_EMV_APPS, CTL_APP_NOT_SUPPORTED,
        NOT_ICC_CARD, MULTIPLE_CARDS_DETECTED, CARD_INSERTED, CARD_REMOVED, TRY_AGAIN,
        CTL_TRANSACTION_LIMIT_EXCEEDED, PRESENT_CARD, APPROVED, APPROVED_PLEASE_SIGN, CALL_YOUR_BANK,
        DECLINED, REFER_TO_YOUR_PAYMENT_DEVICE, TIMEOUT, TRANSACTION_TERMINATED, AUTHORISING,
        ENTER_AMOUNT, FINAL_CONFIRM, INSERT_SWIPE_OR_TRY_ANOTHER_CARD, PLEASE_WAIT, PROCESSING,
        SELECT_ACCOUNT, SHOW_THANK_YOU, ENTER_PIN, INCORRECT_PIN, LAST_PIN_TRY, PIN_OK,
        PIN_TRY_LIMIT_EXCEEDED
    }

    public enum EmvOption { START }

    public enum Error {
        BLUETOOTH_PERMISSION_DENIED, BLUETOOTH_LOCATION_PERMISSION_DENIED, COMM_LINK_UNINITIALIZED,
        DEVICE_BUSY, COMM_ERROR, CRC_ERROR, TIMEOUT, FAIL_TO_START_BT, BTV4_NOT_SUPPORTED,
        AUDIO_PERMISSION_DENIED, FAIL_TO_START_AUDIO, VOLUME_WARNING_NOT_ACCEPTED, USB_DEVICE_NOT_FOUND,
        USB_DEVICE_PERMISSION_DENIED, USB_NOT_SUPPORTED, FAIL_TO_START_SERIAL, SERIAL_PERMISSION_DENIED
    }

    public enum FunctionKey { CANCEL }

    public enum NfcDetectCardResult { DETECTED }

    public enum PhoneEntryResult { SUCCESS }

    public enum PinEntryResult { ENTERED }

    public enum PinEntrySource { KEYPAD }

    public enum PrintResult { SUCCESS }

    public enum SessionError { FAILED }

    public enum TerminalSettingStatus { SUCCESS }

    public enum TransactionResult {
        APPROVED, DECLINED, ICC_CARD_REMOVED, TERMINATED, TIMEOUT, CANCELED_OR_TIMEOUT, CANCELED, NOT_ICC,
        NO_EMV_APPS, CARD_BLOCKED, CARD_SCHEME_NOT_MATCHED, SELECT_APP_FAIL, CAPK_FAIL, DEVICE_ERROR,
        CARD_NOT_SUPPORTED, MISSING_MANDATORY_DATA, CONDITION_NOT_SATISFIED, INVALID_ICC_DATA,
        APPLICATION_BLOCKED
    }

    public enum TransactionType { GOODS }

    public enum VASResult { SUCCESS }

    public interface BBDeviceControllerListener {
        void onAudioAutoConfigCompleted(boolean success, String message);

        void onAudioAutoConfigError(AudioAutoConfigError audioAutoConfigError);

        void onAudioAutoConfigProgressUpdate(double percentage);

        void onAudioDevicePlugged();

        void onAudioDeviceUnplugged();

        void onBTConnected(BluetoothDevice bluetoothDevice);

        void onBTDisconnected();

        void onBTRequestPairing();

        void onBTReturnScanResults(List<BluetoothDevice> devices);

        void onBTScanStopped();

        void onBTScanTimeout();

        void onBarcodeReaderConnected();

        void onBarcodeReaderDisconnected();

        void onBatteryLow(BatteryStatus batteryStatus);

        void onDeviceDisplayingPrompt();

        void onDeviceHere(boolean isHere);

        void onDeviceReset();

        void onEnterStandbyMode();

        void onError(Error error, String message);

        void onNoAudioDeviceDetected();

        void onPowerButtonPressed();

        void onPowerDown();

        void onPrintDataCancelled();

        void onPrintDataEnd();

        void onRequestClearDisplay();

        void onRequestDisplayAsterisk(int count);

        void onRequestDisplayLEDIndicator(ContactlessStatus contactlessStatus);

        void onRequestDisplayText(DisplayText displayText);

        void onRequestFinalConfirm();

        void onRequestKeypadResponse();

        void onRequestOnlineProcess(String emvData);

        void onRequestPinEntry(PinEntrySource pinEntrySource);

        void onRequestPrintData(int index, boolean isReprint);

        void onRequestProduceAudioTone(ContactlessStatusTone contactlessStatusTone);

        void onRequestSelectApplication(ArrayList<String> applications);

        void onRequestSetAmount();

        void onRequestStartEmv();

        void onRequestTerminalTime();

        void onReturnAccountSelectionResult(AccountSelectionResult accountSelectionResult, int index);

        void onReturnAmount(Hashtable<String, String> data);

        void onReturnAmountConfirmResult(boolean isSuccess);

        void onReturnApduResult(boolean success, Hashtable<String, Object> data);

        void onReturnBarcode(String barcode);

        void onReturnBatchData(String tlv);

        void onReturnCAPKDetail(CAPK capk);

        void onReturnCAPKList(List<CAPK> capks);

        void onReturnCAPKLocation(String location);

        void onReturnCancelCheckCardResult(boolean isSuccess);

        void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> data);

        void onReturnControlLEDResult(boolean success, String result);

        void onReturnDeviceInfo(Hashtable<String, String> deviceInfo);

        void onReturnDisableAccountSelectionResult(boolean success);

        void onReturnDisableInputAmountResult(boolean success);

        void onReturnDisplayPromptResult(DisplayPromptResult displayPromptResult);

        void onReturnEmvCardDataResult(boolean success, String result);

        void onReturnEmvCardNumber(boolean success, String result);

        void onReturnEmvReport(String result);

        void onReturnEmvReportList(Hashtable<String, String> data);

        void onReturnEnableAccountSelectionResult(boolean success);

        void onReturnEnableInputAmountResult(boolean success);

        void onReturnEncryptDataResult(boolean success, Hashtable<String, String> data);

        void onReturnEncryptPinResult(boolean success, Hashtable<String, String> data);

        void onReturnFunctionKey(FunctionKey functionKey);

        void onReturnInjectSessionKeyResult(boolean success, Hashtable<String, String> data);

        void onReturnNfcDataExchangeResult(boolean success, Hashtable<String, String> data);

        void onReturnNfcDetectCardResult(NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> data);

        void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult, String phoneNumber);

        void onReturnPinEntryResult(PinEntryResult pinEntryResult, Hashtable<String, String> data);

        void onReturnPowerOffIccResult(boolean success);

        void onReturnPowerOnIccResult(boolean success, String ksn, String atr, int atrLength);

        void onReturnPrintResult(PrintResult printResult);

        void onReturnReadAIDResult(Hashtable<String, Object> data);

        void onReturnReadGprsSettingsResult(boolean success, Hashtable<String, Object> data);

        void onReturnReadTerminalSettingResult(Hashtable<String, Object> data);

        void onReturnReadWiFiSettingsResult(boolean success, Hashtable<String, Object> data);

        void onReturnRemoveCAPKResult(boolean success);

        void onReturnReversalData(String tlv);

        void onReturnSetPinPadButtonsResult(boolean success);

        void onReturnTransactionResult(TransactionResult transactionResult);

        void onReturnUpdateAIDResult(Hashtable<String, TerminalSettingStatus> data);

        void onReturnUpdateCAPKResult(boolean success);

        void onReturnUpdateGprsSettingsResult(boolean success, Hashtable<String, TerminalSettingStatus> data);

        void onReturnUpdateTerminalSettingResult(TerminalSettingStatus terminalSettingStatus);

        void onReturnUpdateWiFiSettingsResult(boolean success, Hashtable<String, TerminalSettingStatus> data);

        void onReturnVasResult(VASResult vasResult, Hashtable<String, Object> data);

        void onSerialConnected();

        void onSerialDisconnected();

        void onSessionError(SessionError sessionError, String message);

        void onSessionInitialized();

        void onUsbConnected();

        void onUsbDisconnected();

        void onWaitingForCard(CheckCardMode checkCardMode);

        void onWaitingReprintOrPrintNext();
    }

    public static final String FIRMWARE_VERSION = "firmwareVersion";
    public static final String CONFIG_VERSION = "terminalSettingVersion";
    public static final String KEY_PROFILE_NAME = "keyProfileName";

    private static final long CARD_READ_DELAY_MS = 300;

    private enum TransactionState { IDLE, WAITING_FOR_CARD, ONLINE_PROCESSING }

    private final BBDeviceControllerListener listener;
    private final ScheduledExecutorService executor;

    private final Map<String, String> versions = new ConcurrentHashMap<>();
    private final String emvKsn = "FFFF0000000000200001";
    private final String hardwareVersion = "2.0";
    private final int batteryPercentage = 100;

    // Touched only on the executor thread, except `connected`, which the OTA controller reads.
    private volatile boolean connected;
    private BluetoothDevice device;
    private TransactionState transaction = TransactionState.IDLE;
    private ScheduledFuture<?> pendingCardRead;
    private ScheduledFuture<?> pendingScanTimeout;

    private BBDeviceController(BBDeviceControllerListener listener) {
        this.listener = listener;
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, "card-reader-device");
            thread.setDaemon(true);
            return thread;
        });
        executor.setRemoveOnCancelPolicy(true);
        this.executor = executor;
        versions.put(FIRMWARE_VERSION, "1.00.03.34");
        versions.put(CONFIG_VERSION, "SZZZ_Generic_v45");
        versions.put(KEY_PROFILE_NAME, "FFFF0");
    }

    public static BBDeviceController getInstance(Context context, BBDeviceControllerListener listener) {
        return new BBDeviceController(listener);
    }

    public boolean isConnected() {
        return connected;
    }

    /** Reads one of the installed versions: FIRMWARE_VERSION, CONFIG_VERSION or KEY_PROFILE_NAME. */
    public String getVersion(String key) {
        return versions.get(key);
    }

    /** Installs a version on the device; used by the OTA controller. */
    public void setVersion(String key, String value) {
        versions.put(key, value);
    }

    /**
     * The given device is taken as connected at once, and onBTConnected always follows; there is
     * no pairing or failure path here, unlike a real Bluetooth connection, which can fail and
     * report onError instead.
     */
    public void connectBT(BluetoothDevice bluetoothDevice) {
        post(0, () -> {
            device = bluetoothDevice;
            connected = true;
            listener.onBTConnected(bluetoothDevice);
        });
    }

    public void disconnectBT() {
        post(0, () -> {
            if (!requireConnection("disconnectBT")) return;
            endTransaction();
            connected = false;
            device = null;
            listener.onBTDisconnected();
        });
    }

    public void getDeviceInfo() {
        post(0, () -> {
            if (!requireConnection("getDeviceInfo")) return;
            listener.onReturnDeviceInfo(deviceInfo());
        });
    }

    /**
     * The deviceNames argument is ignored and no device is ever reported: this stub never calls
     * onBTReturnScanResults and only arms onBTScanTimeout when scanTimeoutSeconds is above zero. A
     * real scan reports the readers it finds through onBTReturnScanResults.
     */
    public void startBTScan(String[] deviceNames, int scanTimeoutSeconds) {
        post(0, () -> {
            cancel(pendingScanTimeout);
            pendingScanTimeout = null;
            if (scanTimeoutSeconds > 0) {
                pendingScanTimeout = post(scanTimeoutSeconds * 1000L, () -> {
                    pendingScanTimeout = null;
                    listener.onBTScanTimeout();
                });
            }
        });
    }

    public void stopBTScan() {
        post(0, () -> {
            cancel(pendingScanTimeout);
            pendingScanTimeout = null;
            listener.onBTScanStopped();
        });
    }

    public void startEmv(Hashtable<String, Object> data) {
        CheckCardMode checkCardMode = (CheckCardMode) data.get("checkCardMode");
        String tlv = buildEmvData(Long.parseLong(String.valueOf(data.get("amount"))),
                String.valueOf(data.get("currencyCode")), String.valueOf(data.get("terminalTime")));

        post(0, () -> {
            if (!requireConnection("startEmv")) return;
            if (transaction != TransactionState.IDLE) {
                listener.onError(Error.DEVICE_BUSY, "A transaction is already in progress");
                return;
            }
            transaction = TransactionState.WAITING_FOR_CARD;
            listener.onWaitingForCard(checkCardMode);
            // No card is really awaited: CARD_READ_DELAY_MS after onWaitingForCard the stub always
            // reports an inserted card and requests online processing with EMV data built from the
            // amount, currency and terminal time. A real reader waits for the cardholder and can
            // time out.
            pendingCardRead = post(CARD_READ_DELAY_MS, () -> {
                pendingCardRead = null;
                transaction = TransactionState.ONLINE_PROCESSING;
                listener.onRequestDisplayText(DisplayText.CARD_INSERTED);
                listener.onRequestOnlineProcess(tlv);
            });
        });
    }

    /**
     * The tlv argument is ignored and the result is always APPROVED, so even a decline response
     * from the caller approves here. A real reader decides the outcome from the authorisation data
     * it is handed. A call made outside online processing is dropped without any callback.
     */
    public void sendOnlineProcessResult(String tlv) {
        post(0, () -> {
            if (!requireConnection("sendOnlineProcessResult")) return;
            if (transaction != TransactionState.ONLINE_PROCESSING) return;
            transaction = TransactionState.IDLE;
            listener.onReturnTransactionResult(TransactionResult.APPROVED);
            listener.onRequestDisplayText(DisplayText.CARD_REMOVED);
        });
    }

    /**
     * The index is ignored: no application is chosen and the transaction state does not change.
     * The only possible callback is the connection error from requireConnection.
     */
    public void selectApplication(int index) {
        post(0, () -> requireConnection("selectApplication"));
    }

    public void cancelCheckCard() {
        post(0, () -> {
            if (!requireConnection("cancelCheckCard")) return;
            boolean canceled = transaction == TransactionState.WAITING_FOR_CARD;
            if (canceled) endTransaction();
            listener.onReturnCancelCheckCardResult(canceled);
        });
    }

    private boolean requireConnection(String call) {
        if (!connected) {
            listener.onError(Error.COMM_LINK_UNINITIALIZED, call + ": no device connected");
        }
        return connected;
    }

    private void endTransaction() {
        cancel(pendingCardRead);
        pendingCardRead = null;
        transaction = TransactionState.IDLE;
    }

    private Hashtable<String, String> deviceInfo() {
        Hashtable<String, String> info = new Hashtable<>();
        info.put("batteryPercentage", String.valueOf(batteryPercentage));
        info.put(FIRMWARE_VERSION, versions.get(FIRMWARE_VERSION));
        info.put(CONFIG_VERSION, versions.get(CONFIG_VERSION));
        info.put("emvKsn", emvKsn);
        info.put("hardwareVersion", hardwareVersion);
        String name = deviceName();
        if (name != null) info.put("serialNumber", name);
        return info;
    }

    private String deviceName() {
        if (device == null) return null;
        try {
            return device.getName();
        } catch (SecurityException e) {
            return null;
        }
    }

    private ScheduledFuture<?> post(long delayMs, Runnable task) {
        return executor.schedule(() -> {
            try {
                task.run();
            } catch (RuntimeException | java.lang.Error e) {
                Thread thread = Thread.currentThread();
                thread.getUncaughtExceptionHandler().uncaughtException(thread, e);
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    private static void cancel(ScheduledFuture<?> future) {
        if (future != null) future.cancel(false);
    }

    static String buildEmvData(long amount, String currencyCode, String terminalTime) {
        return tlv("9F02", String.format(Locale.US, "%012d", amount))
                + tlv("5F2A", leftPad(currencyCode, 4))
                + tlv("9A", terminalTime.substring(0, 6))
                + tlv("9F21", terminalTime.substring(6, 12))
                + tlv("4F", "A0000000031010")
                + tlv("5F24", "301231")
                + tlv("5F20", hex("TEST/CARDHOLDER"));
    }

    static String tlv(String tag, String valueHex) {
        int length = valueHex.length() / 2;
        String lengthHex;
        if (length < 0x80) {
            lengthHex = String.format("%02X", length);
        } else if (length <= 0xFF) {
            lengthHex = String.format("81%02X", length);
        } else {
            lengthHex = String.format("82%04X", length);
        }
        return tag + lengthHex + valueHex;
    }

    private static String leftPad(String digits, int width) {
        StringBuilder padded = new StringBuilder(digits);
        while (padded.length() < width) padded.insert(0, '0');
        return padded.toString();
    }

    private static String hex(String text) {
        StringBuilder out = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.US_ASCII)) out.append(String.format("%02X", b));
        return out.toString();
    }
}
