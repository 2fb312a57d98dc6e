// Stand-in for Google Play's licensing service (com.android.vending.licensing.ILicensingService). The service
// behind Stub.asInterface always answers NOT_LICENSED (server code 1) with no signed data, so no licence check passes.
package com.android.vending.licensing;

import android.os.IBinder;

public interface ILicensingService {
    void checkLicense(long nonce, String packageName, ILicenseResultListener listener);

    abstract class Stub implements ILicensingService {
        private static final int NOT_LICENSED = 1;

        /**
         * The binder is ignored, and the answer arrives inside checkLicense, unlike the library's
         * asynchronous service.
         */
        public static ILicensingService asInterface(IBinder binder) {
            return (nonce, packageName, listener) -> listener.verifyLicense(NOT_LICENSED, null, null);
        }
    }
}
