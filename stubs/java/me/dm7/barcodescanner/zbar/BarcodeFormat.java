// Stand-in for the ZBar barcode scanner library's BarcodeFormat: the code types a scanner may decode.
package me.dm7.barcodescanner.zbar;

public enum BarcodeFormat {
    QRCODE
}
