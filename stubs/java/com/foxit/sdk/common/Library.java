// Stand-in for the Foxit PDF SDK's com.foxit.sdk.common.Library (the SDK is not served here):
// no licence is known to it, so initialize refuses every key with the SDK's invalid-licence code.
package com.foxit.sdk.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Library {

    /** The SDK's error code for a licence it does not accept. */
    private static final int e_ErrInvalidLicense = 7;

    private static final Logger logger = LoggerFactory.getLogger(Library.class);

    public static int initialize(String sn, String key) {
        logger.warn("licence {} is not accepted", sn);
        return e_ErrInvalidLicense;
    }

    public static void release() {
        logger.debug("released");
    }
}
