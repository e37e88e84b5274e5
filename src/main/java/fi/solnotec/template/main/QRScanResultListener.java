package fi.solnotec.template.main;

/**
 * Receives the result of a QR code scan started with MainActivity.startQRScanning.
 */
public interface QRScanResultListener {
    void onQRScanResult(int resultCode, String data, String extra);
}
