/*
 * Checks a license server reply's signature and fields and then dispatches it by response code,
 * or, in its other mode, refreshes the text of an existing dialog. Mode 1 acts only while
 * AlertContext.checksInProgress still holds the listener's handler; a reply for a handler no
 * longer listed is dropped. Every mode 1 path that does not throw, whether it accepts, denies or
 * reports an application error, ends in AlertContext.finishCheck for that handler.
 */
package com.belrebex.framework;

import android.text.TextUtils;

import com.belrebex.framework.fragments.DialogFactory;
import com.belrebex.framework.fragments.DialogFragmentBase;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ResponseData;
import com.google.android.vending.licensing.util.Base64;
import com.google.android.vending.licensing.util.Base64DecoderException;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.HashSet;

/**
 * Runnable with two modes chosen by constructor: a dialog text update or a license response check.
 */
public final class LicenseResponseTask implements Runnable {
    public final int mode;
    public final int responseCode;
    public final Object signature;
    public final Object responseData;
    public final Object firstParam;

    /**
     * Mode 0 constructor: responseCode serves as a dialog id, the second argument lands in
     * firstParam and is shown as the title, the third in responseData as the message, and the
     * fourth in signature as the explanation.
     */
    public LicenseResponseTask(int responseCode, String responseData, String firstParam, String signature) {
        this.mode = 0;
        this.responseCode = responseCode;
        this.firstParam = responseData;
        this.responseData = firstParam;
        this.signature = signature;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                Object obj = this.firstParam;
                Object obj2 = this.responseData;
                Object obj3 = this.signature;
                int i = this.responseCode;
                DialogFactory dialogFactory = (DialogFactory) DialogFragmentBase.getDialogByID(i);
                if (dialogFactory != null) {
                    // Each null text leaves that part of the dialog unchanged, and a missing
                    // dialog makes the task a no-op.
                    if (obj != null) {
                        dialogFactory.setTitle((String) obj);
                    }
                    if (obj2 != null) {
                        dialogFactory.setMessage((String) obj2);
                    }
                    if (obj3 != null) {
                        dialogFactory.setExplanation((String) obj3);
                    }
                    return;
                }
                return;
            case 1:
                LicenseResultListener listener = (LicenseResultListener) this.signature;
                String str3 = (String) this.firstParam;
                String str4 = (String) this.responseData;
                AlertContext alertContext = listener.alertContext;
                HashSet checksInProgress = alertContext.checksInProgress;
                LicenseResponseHandler responseHandler = listener.responseHandler;
                if (checksInProgress.contains(responseHandler)) {
                    // Removes this check's queued timeout runnable from the handler now that a
                    // reply has arrived.
                    alertContext.handler.removeCallbacks(listener.timeout);
                    PublicKey publicKey = alertContext.publicKey;
                    LicenseCheckerCallback callback = responseHandler.callback;
                    int i2 = this.responseCode;
                    // Verify the signed response before acting on the response code
                    verify:
                    {
                        ResponseData parse;
                        String str2;
                        // Only codes 0, 1 and 2 carry signed data to verify; every other code goes
                        // straight to dispatch with no parsed data and no user id.
                        if (i2 != 0 && i2 != 1 && i2 != 2) {
                            parse = null;
                            str2 = null;
                        } else {
                            try {
                                // An empty signed payload is denied before any signature work.
                                if (TextUtils.isEmpty(str3)) {
                                    responseHandler.denyAccess();
                                    break verify;
                                }
                                // Checks the base64-decoded signature in responseData against the
                                // bytes of the signed text in firstParam, using the public key
                                // held by AlertContext.
                                Signature signature = Signature.getInstance("SHA1withRSA");
                                signature.initVerify(publicKey);
                                signature.update(str3.getBytes());
                                if (!signature.verify(Base64.decode(str4))) {
                                    responseHandler.denyAccess();
                                    break verify;
                                }
                            } catch (NoSuchAlgorithmException | SignatureException e) {
                                // A missing algorithm or a signature failure propagates as an
                                // unchecked exception, so finishCheck is not reached on this path.
                                throw new RuntimeException(e);
                            } catch (InvalidKeyException unused) {
                                // A key that cannot start verification is reported as application
                                // error 5 rather than as a denial.
                                callback.applicationError(5);
                                break verify;
                            } catch (Base64DecoderException unused2) {
                                responseHandler.denyAccess();
                                break verify;
                            }
                            try {
                                parse = ResponseData.parse(str3);
                            } catch (IllegalArgumentException unused3) {
                                responseHandler.denyAccess();
                                break verify;
                            }
                            // The parsed payload must repeat the response code, nonce and package
                            // name the handler holds, its versionCode must equal the handler's
                            // deviceId, and it must carry a non-empty userId; any mismatch denies
                            // access and skips dispatch.
                            if (parse.responseCode != i2) {
                                responseHandler.denyAccess();
                                break verify;
                            }
                            if (parse.nonce != responseHandler.nonce) {
                                responseHandler.denyAccess();
                                break verify;
                            }
                            if (!parse.packageName.equals(responseHandler.packageName)) {
                                responseHandler.denyAccess();
                                break verify;
                            }
                            if (!parse.versionCode.equals(responseHandler.deviceId)) {
                                responseHandler.denyAccess();
                                break verify;
                            }
                            str2 = parse.userId;
                            if (TextUtils.isEmpty(str2)) {
                                responseHandler.denyAccess();
                                break verify;
                            }
                        }
                        // Dispatch: 0 and 2 pass the device limiter's verdict for the userId with
                        // the parsed data, 1 passes 8119 with the parsed data, 4, 5 and 257 pass
                        // 2584 with no data, 3, 258 and 259 become application errors 3, 1 and 2,
                        // and any other code is denied.
                        if (i2 != 0) {
                            if (i2 != 1) {
                                if (i2 != 2) {
                                    if (i2 != 3) {
                                        if (i2 != 4) {
                                            if (i2 != 5) {
                                                if (i2 != 257) {
                                                    if (i2 != 258) {
                                                        if (i2 != 259) {
                                                            responseHandler.denyAccess();
                                                        } else {
                                                            callback.applicationError(2);
                                                        }
                                                    } else {
                                                        callback.applicationError(1);
                                                    }
                                                } else {
                                                    responseHandler.handleResponse(2584, null);
                                                }
                                            } else {
                                                responseHandler.handleResponse(2584, null);
                                            }
                                        } else {
                                            responseHandler.handleResponse(2584, null);
                                        }
                                    } else {
                                        callback.applicationError(3);
                                    }
                                } else {
                                    responseHandler.handleResponse(responseHandler.deviceLimiter.isDeviceAllowed(str2), parse);
                                }
                            } else {
                                responseHandler.handleResponse(8119, parse);
                            }
                        } else {
                            responseHandler.handleResponse(responseHandler.deviceLimiter.isDeviceAllowed(str2), parse);
                        }
                    }
                    // Reached after dispatch and after every break out of the verify block.
                    AlertContext.finishCheck(alertContext, responseHandler);
                }
                return;
        }
    }

    /**
     * Mode 1 constructor: the listener supplies the AlertContext and response handler, i is the
     * server response code, str the signed payload and str2 its base64 signature.
     */
    public LicenseResponseTask(LicenseResultListener listener, int i, String str, String str2) {
        this.mode = 1;
        this.signature = listener;
        this.responseCode = i;
        this.firstParam = str;
        this.responseData = str2;
    }
}
