// Replacement for the app's native library libnative_primes.so, written for this project.
// The original library is not in the source tree; this one is built from what its Java caller
// (crypto/cmkey/NativePrimesGenerator, used by RsaKey) expects, on Crypto++.
//
// generatePrimes(seed, bits) returns two primes p and q back to back. Each prime has bits/2 bits
// and lies in the range Crypto++ uses for RSA, so that p*q has exactly `bits` bits. Each half is
// bits/16 + 1 bytes, big-endian with a leading zero byte, so that new BigInteger(half) reads it as
// a positive number. p-1 and q-1 are coprime to the public exponent 65537 that RsaKey applies.
// The primes depend only on the seed and the bit length: both are hashed with SHA-256 into an
// AES-256 key whose CTR keystream drives the prime search, so the same password gives the same key
// every time, and each key size gets its own keystream.

#include <jni.h>

#include <cryptopp/aes.h>
#include <cryptopp/algparam.h>
#include <cryptopp/argnames.h>
#include <cryptopp/integer.h>
#include <cryptopp/modes.h>
#include <cryptopp/nbtheory.h>
#include <cryptopp/secblock.h>
#include <cryptopp/sha.h>

#include <vector>

namespace {

const long PUBLIC_EXPONENT = 65537;

// accepts a candidate prime only if candidate-1 is coprime to the public exponent
class ExponentPrimeSelector : public CryptoPP::PrimeSelector {
public:
    explicit ExponentPrimeSelector(const CryptoPP::Integer &e) : m_e(e) {}

    bool IsAcceptable(const CryptoPP::Integer &candidate) const {
        return CryptoPP::RelativelyPrime(m_e, candidate - CryptoPP::Integer::One());
    }

private:
    CryptoPP::Integer m_e;
};

}

extern "C" JNIEXPORT jbyteArray JNICALL
Java_com_pridefen_uem_encryption_crypto_cmkey_NativePrimesGenerator_generatePrimes(
        JNIEnv *env, jobject, jbyteArray seed, jint bitLength) {
    try {
        jsize seedLength = env->GetArrayLength(seed);
        std::vector<CryptoPP::byte> seedBytes(seedLength);
        if (seedLength > 0) {
            env->GetByteArrayRegion(seed, 0, seedLength, reinterpret_cast<jbyte *>(&seedBytes[0]));
        }

        // deterministic generator: AES-256-CTR keyed with SHA-256(seed || bitLength), zero counter
        CryptoPP::byte lengthBytes[4] = {
                CryptoPP::byte(bitLength >> 24), CryptoPP::byte(bitLength >> 16),
                CryptoPP::byte(bitLength >> 8), CryptoPP::byte(bitLength)};
        CryptoPP::SHA256 hash;
        if (!seedBytes.empty()) {
            hash.Update(&seedBytes[0], seedBytes.size());
        }
        hash.Update(lengthBytes, sizeof(lengthBytes));
        CryptoPP::SecByteBlock key(CryptoPP::SHA256::DIGESTSIZE);
        hash.Final(key);
        CryptoPP::byte iv[CryptoPP::AES::BLOCKSIZE] = {0};
        CryptoPP::CTR_Mode<CryptoPP::AES>::Encryption rng(key, key.size(), iv);

        const CryptoPP::Integer e(PUBLIC_EXPONENT);
        ExponentPrimeSelector selector(e);
        CryptoPP::AlgorithmParameters params =
                CryptoPP::MakeParametersForTwoPrimesOfEqualSize(bitLength)
                        (CryptoPP::Name::PointerToPrimeSelector(), selector.GetSelectorPointer());

        CryptoPP::Integer p, q;
        p.GenerateRandom(rng, params);
        q.GenerateRandom(rng, params);

        // one leading zero byte keeps each half positive for new BigInteger(byte[])
        size_t halfLength = bitLength / 16 + 1;
        std::vector<CryptoPP::byte> out(2 * halfLength);
        p.Encode(&out[0], halfLength);
        q.Encode(&out[halfLength], halfLength);

        jbyteArray result = env->NewByteArray(static_cast<jsize>(out.size()));
        if (result != NULL) {
            env->SetByteArrayRegion(result, 0, static_cast<jsize>(out.size()),
                                    reinterpret_cast<const jbyte *>(&out[0]));
        }
        return result;
    } catch (const CryptoPP::Exception &e) {
        // C++ exceptions must not cross the JNI boundary
        jclass exceptionClass = env->FindClass("java/lang/RuntimeException");
        if (exceptionClass != NULL) {
            env->ThrowNew(exceptionClass, e.what());
        }
        return NULL;
    }
}
