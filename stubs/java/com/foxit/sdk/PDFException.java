// Stand-in for the Foxit PDF SDK's com.foxit.sdk.PDFException (the SDK is not served here):
// the checked exception of the plain PDF stand-in.
package com.foxit.sdk;

public class PDFException extends Exception {

    public PDFException(String message) {
        super(message);
    }
}
