/*
 * Registers, when install() finds no provider of that name, a software JCA provider called
 * AndroidKeyStore. Its KeyStore, KeyGenerator and KeyPairGenerator services share one map from
 * alias to entry and creation date. The Android Keystore, by contrast, keeps keys in a system
 * service, often hardware-backed, that outlasts the app's process; this map lasts only as long as
 * the provider object.
 */
package stubs.keystore

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

/**
 * Stand-in (stubs/keystore): a software "AndroidKeyStore" JCA provider, the device keystore that the Robolectric host lacks.
 *
 * Robolectric has no AndroidKeyStore provider. This one offers what androidx.security.crypto 1.1.0
 * (MasterKey / MasterKeys, EncryptedSharedPreferences, EncryptedFile) and Tink 1.8.0's
 * AndroidKeystoreKmsClient / AndroidKeystoreAesGcm call:
 *  - KeyStore "AndroidKeyStore": load(null), containsAlias, getKey(alias, null), getEntry(alias, null),
 *    deleteEntry, aliases, getCertificate(Chain) — one in-memory store per provider instance (= per JVM);
 *  - KeyGenerator "AES" (and "HmacSHA256") initialised with android.security.keystore.KeyGenParameterSpec:
 *    generates the key and stores it under spec.getKeystoreAlias();
 *  - KeyPairGenerator "RSA" and "EC" with a KeyGenParameterSpec: key pair + self-signed certificate
 *    (subject / serial / validity from the spec), stored as PrivateKeyEntry.
 * Keys are plain software keys (SecretKeySpec; RSA/EC pairs from another registered provider, Conscrypt
 * under Robolectric), so Cipher.getInstance("AES/GCM/NoPadding")
 * etc. of the default providers accept them. KeyGenParameterSpec is read by reflection (no android.*
 * class is referenced), so the provider works whichever class loader loaded it: the plain JVM one
 * (e.g. from a custom test runner, before any Robolectric sandbox exists) or a sandbox's.
 * Not modelled: user authentication, purposes, key attestation, StrongBox, key import (setEntry with KeyProtection).
 */
object AndroidKeyStoreStandIn {
    const val NAME = "AndroidKeyStore"

    /** Registers the provider (lowest priority, found by name only) unless one called AndroidKeyStore exists. */
    @JvmStatic
    fun install(): Boolean {
        if (Security.getProvider(NAME) != null) return false
        Security.addProvider(StandInProvider())
        return true
    }

    class StandInProvider : Provider(NAME, "1.0", "software stand-in for the Android Keystore (tests only)") {
        /**
         * Unlike the device keystore, these entries are never written anywhere. They vanish with
         * the provider instance, so a key generated in one JVM run cannot be found in the next.
         */
        private val store = ConcurrentHashMap<String, Pair<KeyStore.Entry, Date>>()

        init {
            service("KeyStore", "AndroidKeyStore") { StoreSpi(store) }
            service("KeyGenerator", "AES") { SecretKeyGen(store, "AES", 128) }
            service("KeyGenerator", "HmacSHA256") { SecretKeyGen(store, "HmacSHA256", 256) }
            service("KeyPairGenerator", "RSA") { PairGen(store, "RSA") }
            service("KeyPairGenerator", "EC") { PairGen(store, "EC") }
        }

        private fun service(type: String, algorithm: String, factory: () -> Any) {
            putService(object : Service(this, type, algorithm, "${javaClass.name}\$$type.$algorithm", null, null) {
                override fun newInstance(constructorParameter: Any?): Any = factory()
            })
        }
    }

    private class StoreSpi(private val entries: MutableMap<String, Pair<KeyStore.Entry, Date>>) : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? = entries[alias]?.first
        override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val e = entries[alias]?.first) {
            is KeyStore.SecretKeyEntry -> e.secretKey
            is KeyStore.PrivateKeyEntry -> e.privateKey
            else -> null
        }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            (entries[alias]?.first as? KeyStore.PrivateKeyEntry)?.certificateChain
        override fun engineGetCertificate(alias: String): Certificate? = when (val e = entries[alias]?.first) {
            is KeyStore.PrivateKeyEntry -> e.certificate
            is KeyStore.TrustedCertificateEntry -> e.trustedCertificate
            else -> null
        }
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.second
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = when (key) {
                is SecretKey -> KeyStore.SecretKeyEntry(key)
                is PrivateKey -> KeyStore.PrivateKeyEntry(key, chain!!.map { it }.toTypedArray())
                else -> throw java.security.KeyStoreException("unsupported key ${key.javaClass}")
            } to Date()
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw java.security.KeyStoreException("not supported")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
            entries[alias] = KeyStore.TrustedCertificateEntry(cert) to Date()
        }
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries[alias]?.first.let { it is KeyStore.SecretKeyEntry || it is KeyStore.PrivateKeyEntry }
        override fun engineIsCertificateEntry(alias: String) = entries[alias]?.first is KeyStore.TrustedCertificateEntry
        override fun engineGetCertificateAlias(cert: Certificate): String? = entries.keys.firstOrNull { engineGetCertificate(it) == cert }
    }

    /** Reads android.security.keystore.KeyGenParameterSpec by reflection. */
    private class Spec(params: AlgorithmParameterSpec?) {
        private val p = params?.takeIf { it.javaClass.name == "android.security.keystore.KeyGenParameterSpec" }
            ?: throw InvalidAlgorithmParameterException("AndroidKeyStore needs an android.security.keystore.KeyGenParameterSpec, got $params")
        private fun get(name: String): Any? = p.javaClass.getMethod(name).invoke(p)
        val alias = get("getKeystoreAlias") as String
        val keySize = get("getKeySize") as Int
        val algorithmSpec = get("getAlgorithmParameterSpec") as AlgorithmParameterSpec?
        val subject = get("getCertificateSubject") as X500Principal? ?: X500Principal("CN=fake")
        val serial = get("getCertificateSerialNumber") as BigInteger? ?: BigInteger.ONE
        val notBefore = get("getCertificateNotBefore") as Date? ?: Date(0L)
        val notAfter = get("getCertificateNotAfter") as Date? ?: Date(2461449600000L)
    }

    private class SecretKeyGen(
        private val entries: MutableMap<String, Pair<KeyStore.Entry, Date>>,
        private val algorithm: String,
        private val defaultBits: Int,
    ) : KeyGeneratorSpi() {
        private var spec: Spec? = null
        private var random: SecureRandom = SecureRandom()
        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = Spec(params)
            if (random != null) this.random = random
        }
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialised")
            val bits = if (s.keySize > 0) s.keySize else defaultBits
            // The key is a plain SecretKeySpec, so getEncoded() returns its raw bytes. A key from
            // the Android Keystore returns null there, since its material never leaves the
            // keystore.
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), algorithm)
            entries[s.alias] = KeyStore.SecretKeyEntry(key) to Date()
            return key
        }
    }

    private class PairGen(
        private val entries: MutableMap<String, Pair<KeyStore.Entry, Date>>,
        private val algorithm: String,
    ) : KeyPairGeneratorSpi() {
        private var spec: Spec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = Spec(params) }
        override fun generateKeyPair(): KeyPair {
            val s = spec ?: throw IllegalStateException("not initialised")
            // any other provider's implementation (never this one). The first that works is taken: under
            // Robolectric, SunEC's KeyPairGenerator cannot even be constructed ("No EC parameters available
            // for key size 256 bits"); Conscrypt (which Robolectric registers first) works.
            var last: Exception? = null
            var pair: KeyPair? = null
            for (p in Security.getProviders("KeyPairGenerator.$algorithm").orEmpty().filter { it.name != NAME }) {
                try {
                    val gen = KeyPairGenerator.getInstance(algorithm, p)
                    when (algorithm) {
                        "EC" -> gen.initialize(s.algorithmSpec as? ECGenParameterSpec ?: ECGenParameterSpec(
                            when (s.keySize) { 384 -> "secp384r1"; 521 -> "secp521r1"; else -> "secp256r1" }))
                        else -> gen.initialize(if (s.keySize > 0) s.keySize else 2048)
                    }
                    pair = gen.generateKeyPair()
                    break
                } catch (e: Exception) {
                    last = e
                }
            }
            if (pair == null) throw java.security.ProviderException("no $algorithm KeyPairGenerator", last)
            val cert = selfSigned(pair, s)
            // The stored private key is likewise an ordinary software key whose encoding can be
            // read. The Android Keystore hands out only a handle to key material that it keeps to
            // itself.
            entries[s.alias] = KeyStore.PrivateKeyEntry(pair.private, arrayOf(cert)) to Date()
            return pair
        }

        /** Minimal X.509 v1 certificate (DER built by hand), signed with the new key. */
        private fun selfSigned(pair: KeyPair, s: Spec): Certificate {
            val (sigAlg, algId) = if (algorithm == "RSA")
                "SHA256withRSA" to seq(oid(1, 2, 840, 113549, 1, 1, 11), byteArrayOf(0x05, 0x00))
            else "SHA256withECDSA" to seq(oid(1, 2, 840, 10045, 4, 3, 2))
            val name = s.subject.encoded
            val tbs = seq(der(0x02, s.serial.toByteArray()), algId, name, seq(time(s.notBefore), time(s.notAfter)), name, pair.public.encoded)
            val sig = Signature.getInstance(sigAlg).run { initSign(pair.private); update(tbs); sign() }
            val cert = seq(tbs, algId, der(0x03, byteArrayOf(0) + sig))
            return CertificateFactory.getInstance("X.509").generateCertificate(cert.inputStream())
        }

        private fun der(tag: Int, content: ByteArray): ByteArray {
            val out = ByteArrayOutputStream()
            out.write(tag)
            val n = content.size
            when {
                n < 0x80 -> out.write(n)
                n < 0x100 -> { out.write(0x81); out.write(n) }
                n < 0x10000 -> { out.write(0x82); out.write(n shr 8); out.write(n and 0xff) }
                else -> { out.write(0x83); out.write(n shr 16); out.write((n shr 8) and 0xff); out.write(n and 0xff) }
            }
            out.write(content)
            return out.toByteArray()
        }
        private fun seq(vararg parts: ByteArray) = der(0x30, parts.fold(ByteArray(0)) { a, b -> a + b })
        private fun oid(vararg arcs: Long): ByteArray {
            val out = ByteArrayOutputStream()
            out.write((arcs[0] * 40 + arcs[1]).toInt())
            for (arc in arcs.drop(2)) {
                val bytes = mutableListOf<Int>()
                var v = arc
                do { bytes.add(0, (v and 0x7f).toInt()); v = v shr 7 } while (v > 0)
                bytes.forEachIndexed { i, b -> out.write(if (i < bytes.size - 1) b or 0x80 else b) }
            }
            return der(0x06, out.toByteArray())
        }
        private fun time(d: Date): ByteArray {
            val utc = d.time in -631152000000L until 2524608000000L     // 1950 .. 2049: UTCTime, else GeneralizedTime
            val f = SimpleDateFormat(if (utc) "yyMMddHHmmss'Z'" else "yyyyMMddHHmmss'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
            return der(if (utc) 0x17 else 0x18, f.format(d).toByteArray(Charsets.US_ASCII))
        }
    }
}
