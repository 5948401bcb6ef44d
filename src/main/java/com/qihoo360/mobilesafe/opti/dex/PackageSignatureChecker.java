/*
 * Checks the host app's own signing certificates in two ways. matchesSignature asks
 * SignatureVerifier whether any certificate verifies the caller's signature bytes with
 * PUBLIC_KEY_DATA. hasKnownSignature digests each certificate with AssetCopier.digest and looks
 * the result up in SIGNATURE_HASHES. Both read certificates through getSignatures and return false
 * when none can be read.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

public class PackageSignatureChecker {
    private static final String TAG = PackageSignatureChecker.class.getSimpleName();

    // DER-encoded RSA public key used to verify signed data (placeholder)
    private static final byte[] PUBLIC_KEY_DATA = new byte[94];

    /**
     * Matched by exact, case-sensitive String.equals against AssetCopier.digest output. Any
     * difference in case or length means no match. Order does not matter, since the lookup scans
     * the whole array.
     */
    private final static String[] SIGNATURE_HASHES = new String[]{
            "dc6dbd6e49682a57a8b82889043b93a8",
            "2731710b7b726b51ab58e8ccbcfeb586",
            "fec53268a38f029357056d46098c9384",
            "bb5cf8250d16d684a7b1e28b12780636",
            "18bc90033b464504044d890919809109",
            "3bd87d5c8d98f7d711eff0d82d8fe7b9",
            "1d4dcf3a79293e05fa9744444263d048",
            "ca45263bc938da16ef1b069c95e61ba2",
            "85b6bfbb179f2467bd5e5e53577d8b15",
            "3093dc0f7ce2079d807d78a798231e9b",
            "d604b1d4b24fcc40f97d825bead8e705",
            "a256bf8b93f8d55052137b3b7001e7ab",
            "11146d3626e64dab800a6a0ae57e4ec0",
            "5b252a142a450b34bd3253acb51882bd",
            "e396b2dba110cbc9bcb95c190804ceca",
            "87294a99dcfed1f5a0fb21e14d443be8",
            "1c472e2c04b3ac7e2a48b7e79d924c9d",
            "78995802994ef9567239f94e79d0176c",
            "923bbf6266620e71e959099de1befc0e",
            "6c86f41fd184f0cd198df3668ff8abc7",
            "a53868c0119caa5fc434afd801f06995",
            "7b18d6714a3f5177d3d784ee02546a8a",
            "2bc2070781f0519a1d43fbc935cfda4e",
            "b521a4fa66ad8b8a7a0459ff7b8716a8",
            "4d655a4b2e651918b011c0c711486c6d",
            "bae31785b2b4764369b7faa7da238f6e",
            "0cd45680adbacfb415802c4bff0384a0",
            "4d22351678e7d5fb868395efe606e6b2",
            "04fbbdf5cd78b13b382b7880555a6599",
            "a647b981b8e53de61a65f273a386799a",
            "92317802cac50fb3920c5b62ec023b1d",
            "acb0c8073b42db0680c76c360648ff17",
            "3f155112d3dff0d94d0e09097388486a",
            "25f3918a5074e247af1718480b16e506",
            "68705189c8bff14c041d2a52e888256e",
            "734292fc1ff786e0d3b2131ab53aa86e",
            "478f15a3bf4225571f0ab26d29869f9f",
            "e9544ea57e82a03a97877d506c4555d0",
            "c65fd11be05ecfae0f9a56d7cd5aa647",
            "2a15e2a30875b45f7cc50226a6f7d814",
            "6a1264203eacb03710a4b6fd5a6c75e3",
            "ec19d1e0540cb962b92d566795be92b3",
            "2f509fee53dae0be87ed43b896fc188c"
    };

    /**
     * Returns false for null signature bytes, unreadable package info or an empty certificate
     * array. The first certificate that verifies returns true, so an app with several signers
     * passes if any one of them matches.
     */
    public static boolean matchesSignature(Context context, byte[] signatures) {
        if (signatures != null) {
            Signature[] packageSignatures = getSignatures(context);
            if (packageSignatures != null && packageSignatures.length > 0) {
                for (Signature packageSignature : packageSignatures) {
                    if (SignatureVerifier.verify(packageSignature.toByteArray(), PUBLIC_KEY_DATA, signatures)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true as soon as one certificate's digest is in the table. It needs no caller data,
     * unlike matchesSignature.
     */
    public static boolean hasKnownSignature(Context context) {
        Signature[] packageSignatures = getSignatures(context);
        if (packageSignatures != null && packageSignatures.length > 0) {
            for (Signature packageSignature : packageSignatures) {
                String hash = AssetCopier.digest(packageSignature.toByteArray());
                if(containsHash(hash)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks up GET_SIGNATURES info for the calling app's own package. Returns null when the
     * package name is empty, the PackageManager is null, or the lookup throws
     * NameNotFoundException, which is only printed. Both callers check for null and empty results.
     */
    private static Signature[] getSignatures(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        Signature[] packageSignatures = null;
        if (!TextUtils.isEmpty(packageName) && pm != null) {
            try {
                packageSignatures = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return packageSignatures;
    }

    /**
     * hash must be non-null, because equals is called on it. The scan stops at the first match.
     */
    private static boolean containsHash(String hash) {
        boolean containsFlag = false;
        for (String knownHash : SIGNATURE_HASHES) {
            if (hash.equals(knownHash)) {
                containsFlag = true;
                break;
            }
        }
        return containsFlag;
    }
}
