/*
 * JNI bridge to a native library that returns the prime material for an RSA key from a seed.
 * RsaKey splits the returned bytes into its two primes.
 */
package com.pridefen.uem.encryption.crypto.cmkey;

/**
 * JNI wrapper class
 */
class NativePrimesGenerator {

    static {
        // The libraries load once, when the class is initialized; a missing library makes that
        // initialization fail.
        System.loadLibrary("stlport_shared");
        System.loadLibrary("cryptopp");
        System.loadLibrary("native_primes");
    }

    public NativePrimesGenerator() {
    }

    native byte[] generatePrimes(byte[] seed, int bitLenght);

}
