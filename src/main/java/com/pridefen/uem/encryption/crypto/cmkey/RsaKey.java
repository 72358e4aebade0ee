/*
 * RSA key pair built from two primes produced by native code. The seed bytes and the bit length go
 * to NativePrimesGenerator. The returned array is split in half into p and q. The modulus n = p*q
 * and the private exponent d are computed, and both keys are built through the JCA KeyFactory with
 * the fixed public exponent.
 */
package com.pridefen.uem.encryption.crypto.cmkey;

import com.pridefen.uem.encryption.log.Log;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

/**
 * Representation of RSA key Pair<br>
 * The primes are generated natively
 */
public class RsaKey {

    public static final int PUBLIC_EXPONENT = 65537;

    // public key
    private RSAPublicKey publicKey;
    // private key
    private RSAPrivateKey privateKey;
    private BigInteger modulus;

    private boolean isCancelGenerate = false;

    /**
     * generates a regular key set
     *
     * @param kb         - the key blob used as seed
     * @param KSize      - key length
     * @param pubexp     - the public exponent (not used, {@link #PUBLIC_EXPONENT} is applied)
     * @return true if key was created
     */
    boolean generateKey(byte[] kb, int KSize, int pubexp) {
        // The pubexp argument is ignored; PUBLIC_EXPONENT is always used.
        return generateRandom(kb, KSize);
    }

    private boolean generateRandom(byte[] kb, int KeySize) {
        BigInteger e = BigInteger.valueOf(PUBLIC_EXPONENT);
        // store the start time
        Long start = System.nanoTime();
        byte[] primes = new NativePrimesGenerator().generatePrimes(kb, KeySize);

        int primesSize = primes.length;
        // The first half of the array becomes p and the rest becomes q; for an odd length, q gets
        // the extra byte.
        int lastPublicIndex = primes.length / 2;

        byte[] prime1 = Arrays.copyOfRange(primes, 0, lastPublicIndex);
        byte[] prime2 = Arrays.copyOfRange(primes, lastPublicIndex, primesSize);

        // BigInteger(byte[]) reads the bytes as big-endian two's complement.
        BigInteger p = new BigInteger(prime1);
        Log.i("encryption.cr.key", "Prime 1 was generated, totalSizeOfFileOrFolder in bytes is " + p.toByteArray().length);

        BigInteger q = new BigInteger(prime2);
        Log.i("encryption.cr.key", "Prime 2 was generated, totalSizeOfFileOrFolder in bytes is " + q.toByteArray().length);
        // n = p * q
        BigInteger temp1 = p.subtract(BigInteger.ONE);
        BigInteger temp2 = q.subtract(BigInteger.ONE);

        // d is the inverse of e modulo lcm(p-1, q-1). For example, with p=61 and q=53, the lcm of
        // 60 and 52 is 780, e mod 780 is 17, and d=413, since 17*413=7021=9*780+1. modInverse
        // throws ArithmeticException if e shares a factor with the lcm.
        BigInteger d = e.modInverse(LCM(temp1, temp2));
        BigInteger n = (p.multiply(q));
        this.modulus = n;
        Long end = System.nanoTime();

        Double time = (end - start) / 1000000.0;

        Log.i("encryption.cr.key", "RsaKey big numbers generation time is" + time + " miliseconds");
        KeyFactory fact;

        // The private key is built only from n and d, without the CRT parameters. Exceptions here
        // are printed and the key fields stay null, but the method still returns true.
        try {
            fact = KeyFactory.getInstance("RSA");

            RSAPublicKeySpec pubKey = new RSAPublicKeySpec(n, e);
            this.publicKey = (RSAPublicKey) fact.generatePublic(pubKey);
            RSAPrivateKeySpec privKey = new RSAPrivateKeySpec(n, d);
            this.privateKey = (RSAPrivateKey) fact.generatePrivate(privKey);
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (InvalidKeySpecException e2) {
            e2.printStackTrace();
        }

        return true;
    }

    /**
     * Dividing by the gcd before multiplying keeps the intermediate value smaller; the division is
     * exact. For example, for 60 and 52 the gcd is 4, so the result is 15*52=780.
     */
    private BigInteger LCM(BigInteger a, BigInteger b) {
        return a.divide(a.gcd(b))
                .multiply(b);
    }


    public RSAPrivateKey getPrivKey() {
        return privateKey;
    }

    public RSAPublicKey getPubKey() {
        return publicKey;
    }


    public BigInteger getModulus() {
        return modulus;
    }

    public boolean isCancelGenerate() {
        return isCancelGenerate;
    }

    public void setCancelGenerate(boolean isCancelGenerate) {
        this.isCancelGenerate = isCancelGenerate;
    }


    /**
     * Equality and hashing depend only on the two JCA keys; the cached modulus and the cancel flag
     * are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RsaKey)) return false;

        RsaKey rsaKey = (RsaKey) o;

        if (!privateKey.equals(rsaKey.privateKey)) return false;
        return publicKey.equals(rsaKey.publicKey);
    }

    @Override
    public int hashCode() {
        int result = privateKey.hashCode();
        result = 31 * result + publicKey.hashCode();
        return result;
    }
}
