// Stand-in for the ZBar barcode scanner library's Result: the decoded text of one scanned code, as
// handed to ZBarScannerView.ResultHandler.handleResult.
package me.dm7.barcodescanner.zbar;

public class Result {
    private String contents;

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }
}
