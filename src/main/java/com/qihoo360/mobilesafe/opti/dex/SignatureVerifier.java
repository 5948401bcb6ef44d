/*
 * Checks a SHA1withRSA signature over data against an X.509 SubjectPublicKeyInfo public key.
 */
package com.qihoo360.mobilesafe.opti.dex;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Verifies an RSA signature over data with a DER-encoded public key.
 */
public class SignatureVerifier {
    public static boolean verify(byte[] data, byte[] publicKeyDer, byte[] signature) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKeyDer));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(data);
            return verifier.verify(signature);
        } catch (Exception e) {
            // A malformed key, a missing algorithm or an unparsable signature all give false, the
            // same answer as a mismatch.
            return false;
        }
    }
}
