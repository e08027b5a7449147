// Stand-in for the device's "AndroidKeyStore", which Robolectric lacks and which
// EncryptedSharedPreferences (MasterKeys, Tink) needs: the host's JCA provider of that name, holding
// the AES keys it generates in memory. The tests and the start install it; the app never does.
package llavero;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class LlaveroAndroid extends Provider {
    static final Map<String, SecretKey> llaves = new ConcurrentHashMap<>();

    public LlaveroAndroid() {
        super("AndroidKeyStore", "1.0", "host stand-in for the device keystore");
        put("KeyStore.AndroidKeyStore", Almacen.class.getName());
        put("KeyGenerator.AES", Generador.class.getName());
    }

    /** Registers the provider (again, for the classes of the current test). */
    public static void instala() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new LlaveroAndroid());
    }

    public static final class Generador extends KeyGeneratorSpi {
        private String alias; private int bits = 256; private SecureRandom azar = new SecureRandom();
        @Override protected void engineInit(SecureRandom r) { azar = r; }
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) {
            KeyGenParameterSpec k = (KeyGenParameterSpec) spec;
            alias = k.getKeystoreAlias(); if (k.getKeySize() > 0) bits = k.getKeySize();
            if (r != null) azar = r;
        }
        @Override protected void engineInit(int b, SecureRandom r) { bits = b; if (r != null) azar = r; }
        @Override protected SecretKey engineGenerateKey() {
            byte[] b = new byte[bits / 8]; azar.nextBytes(b);
            SecretKey k = new SecretKeySpec(b, "AES");
            if (alias != null) llaves.put(alias, k);
            return k;
        }
    }

    public static final class Almacen extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] clave) { return llaves.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return llaves.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { llaves.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(llaves.keySet()); }
        @Override public int engineSize() { return llaves.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return llaves.containsKey(alias); }
        @Override public void engineSetKeyEntry(String alias, Key k, char[] c, Certificate[] ch) { llaves.put(alias, (SecretKey) k); }
        @Override public void engineLoad(InputStream in, char[] clave) {}
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return llaves.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, byte[] k, Certificate[] ch) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate c) { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        @Override public void engineStore(OutputStream out, char[] clave) { throw new UnsupportedOperationException(); }
    }
}
