// Stand-in for the card-reader device library (its update part), written for this project; not the
// real library. The update server is simulated in memory and knows a single target version.
package com.stripe.bbpos.bbdevice.ota;

import android.content.Context;

import com.stripe.bbpos.bbdevice.BBDeviceController;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

public class BBDeviceOTAController {

    public enum OTAResult {
        DEVICE_COMM_ERROR, SERVER_COMM_ERROR, STOPPED, BATTERY_LOW_ERROR, NO_UPDATE_REQUIRED, SUCCESS,
        SETUP_ERROR, INCOMPATIBLE_FIRMWARE_HEX, INCOMPATIBLE_CONFIG_HEX, FAILED
    }

    public interface BBDeviceOTAControllerListener {
        void onReturnLocalConfigUpdateResult(OTAResult otaResult, String message);

        void onReturnLocalFirmwareUpdateResult(OTAResult otaResult, String message);

        void onReturnOTAProgress(double percentage);

        void onReturnRemoteConfigUpdateResult(OTAResult otaResult, String message);

        void onReturnRemoteFirmwareUpdateResult(OTAResult otaResult, String message);

        void onReturnRemoteKeyInjectionResult(OTAResult otaResult, String message);

        void onReturnSetTargetVersionResult(OTAResult otaResult, String message);

        void onReturnTargetVersionListResult(OTAResult otaResult, List<Hashtable<String, String>> targets, String message);

        void onReturnTargetVersionResult(OTAResult otaResult, Hashtable<String, String> target);
    }

    private static final String[] VERSION_KEYS = {
            BBDeviceController.CONFIG_VERSION, BBDeviceController.FIRMWARE_VERSION, BBDeviceController.KEY_PROFILE_NAME
    };
    private static final long STEP_PAUSE_MS = 20;

    private final BBDeviceOTAControllerListener listener;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "card-reader-ota");
        thread.setDaemon(true);
        return thread;
    });
    private final Hashtable<String, String> target = new Hashtable<>();

    private volatile String serverUrl;
    private volatile BBDeviceController controller;

    private BBDeviceOTAController(BBDeviceOTAControllerListener listener) {
        this.listener = listener;
        target.put(BBDeviceController.CONFIG_VERSION, "SZZZ_Generic_v46");
        target.put(BBDeviceController.FIRMWARE_VERSION, "1.00.03.34");
        target.put(BBDeviceController.KEY_PROFILE_NAME, "FFFF0");
    }

    public static BBDeviceOTAController getInstance(Context context, BBDeviceOTAControllerListener listener) {
        return new BBDeviceOTAController(listener);
    }

    public void setOTAServerURL(String url) {
        serverUrl = url;
    }

    public void setBBDeviceController(BBDeviceController controller) throws BBDeviceControllerNotSupportOTAException {
        this.controller = controller;
    }

    public void getTargetVersionWithData(Hashtable<String, String> data)
            throws BBDeviceControllerNotSetException, OTAServerURLNotSetException, BBDeviceNotConnectedException,
            NoInternetConnectionException {
        BBDeviceController device = connectedDevice();
        executor.execute(() -> {
            boolean upToDate = true;
            for (String key : VERSION_KEYS) {
                upToDate &= target.get(key).equals(device.getVersion(key));
            }
            if (upToDate) {
                listener.onReturnTargetVersionResult(OTAResult.NO_UPDATE_REQUIRED, new Hashtable<>());
            } else {
                listener.onReturnTargetVersionResult(OTAResult.SUCCESS, new Hashtable<>(target));
            }
        });
    }

    public void startRemoteKeyInjection(Hashtable<String, Object> data)
            throws BBDeviceControllerNotSetException, OTAServerURLNotSetException, BBDeviceNotConnectedException,
            NoInternetConnectionException {
        install(BBDeviceController.KEY_PROFILE_NAME, listener::onReturnRemoteKeyInjectionResult);
    }

    public void startRemoteConfigUpdate(Hashtable<String, Object> data)
            throws BBDeviceControllerNotSetException, OTAServerURLNotSetException, BBDeviceNotConnectedException,
            NoInternetConnectionException {
        install(BBDeviceController.CONFIG_VERSION, listener::onReturnRemoteConfigUpdateResult);
    }

    public void startRemoteFirmwareUpdate(Hashtable<String, Object> data)
            throws BBDeviceControllerNotSetException, OTAServerURLNotSetException, BBDeviceNotConnectedException,
            NoInternetConnectionException {
        install(BBDeviceController.FIRMWARE_VERSION, listener::onReturnRemoteFirmwareUpdateResult);
    }

    private BBDeviceController connectedDevice()
            throws BBDeviceControllerNotSetException, OTAServerURLNotSetException, BBDeviceNotConnectedException {
        BBDeviceController device = controller;
        if (device == null) throw new BBDeviceControllerNotSetException("No device controller set");
        if (serverUrl == null) throw new OTAServerURLNotSetException("No update server URL set");
        if (!device.isConnected()) throw new BBDeviceNotConnectedException("The device is not connected");
        return device;
    }

    private void install(String key, BiConsumer<OTAResult, String> result)
            throws BBDeviceControllerNotSetException, OTAServerURLNotSetException, BBDeviceNotConnectedException {
        BBDeviceController device = connectedDevice();
        executor.execute(() -> {
            for (int percent = 0; percent <= 100; percent += 25) {
                if (!device.isConnected()) {
                    result.accept(OTAResult.DEVICE_COMM_ERROR, "The device disconnected during the update");
                    return;
                }
                pause();
                listener.onReturnOTAProgress(percent);
            }
            device.setVersion(key, target.get(key));
            result.accept(OTAResult.SUCCESS, "");
        });
    }

    private static void pause() {
        try {
            Thread.sleep(STEP_PAUSE_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
