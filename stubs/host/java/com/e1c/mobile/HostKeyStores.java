// Stand-in for the Android host's keystores: BKS as the default type and Android's KeyStoreSpi getEntry/setEntry (no password for a key entry), over BouncyCastle's BKS and PKCS12.
package com.e1c.mobile;

import org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi;
import org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableEntryException;

public class HostKeyStores extends Provider
{
static final String NAME = "HostKeyStores";

public HostKeyStores()
{
    super(NAME, "1.0", "BKS and PKCS12 with Android's getEntry and setEntry, X.509");
    put("KeyStore.BKS", Bks.class.getName());
    put("KeyStore.PKCS12", Pkcs12.class.getName());
    // Android's BKS comes from BouncyCastle, which also reads the certificates stored in it
    put("CertificateFactory.X.509", org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory.class.getName());
}

/**
 * Sets the host up before every test and run, as an Android process starts with these keystores.
 * Named in src/test/resources/META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
 */
public static class Setup implements TestEnvironmentLifecyclePlugin
{
    @Override
    public void onSetupApplicationState()
    {
        if (Security.getProvider(NAME) == null)
            Security.insertProviderAt(new HostKeyStores(), 1);
        // The platform's trust store (the JDK's cacerts here) keeps its own type
        if (System.getProperty("javax.net.ssl.trustStoreType") == null)
            System.setProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
        Security.setProperty("keystore.type", "BKS");
    }
}

/**
 * Android's KeyStoreSpi.engineGetEntry: a key entry is read with the given password, none when
 * there is no protection parameter.
 */
static KeyStore.Entry getEntry(KeyStoreSpi aSpi, String aAlias, KeyStore.ProtectionParameter aParam)
        throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException
{
    if (!aSpi.engineContainsAlias(aAlias))
        return null;
    if (aSpi.engineIsCertificateEntry(aAlias))
        return new KeyStore.TrustedCertificateEntry(aSpi.engineGetCertificate(aAlias));
    if (aParam != null && !(aParam instanceof KeyStore.PasswordProtection))
        throw new UnrecoverableEntryException("not a PasswordProtection: " + aParam);
    char[] aPassword = aParam == null ? null : ((KeyStore.PasswordProtection)aParam).getPassword();
    Key aKey = aSpi.engineGetKey(aAlias, aPassword);
    if (!(aKey instanceof PrivateKey))
        throw new NoSuchAlgorithmException("unknown KeyStore.Entry for " + aAlias);
    return new KeyStore.PrivateKeyEntry((PrivateKey)aKey, aSpi.engineGetCertificateChain(aAlias));
}

/**
 * Android's KeyStoreSpi.engineSetEntry for a private key: a null password is handed on.
 */
static void setEntry(KeyStoreSpi aSpi, String aAlias, KeyStore.Entry aEntry, KeyStore.ProtectionParameter aParam)
        throws KeyStoreException
{
    if (!(aEntry instanceof KeyStore.PrivateKeyEntry) || (aParam != null && !(aParam instanceof KeyStore.PasswordProtection)))
        throw new KeyStoreException("unsupported entry " + aEntry + " / " + aParam);
    char[] aPassword = aParam == null ? null : ((KeyStore.PasswordProtection)aParam).getPassword();
    KeyStore.PrivateKeyEntry aKeyEntry = (KeyStore.PrivateKeyEntry)aEntry;
    aSpi.engineSetKeyEntry(aAlias, aKeyEntry.getPrivateKey(), aPassword, aKeyEntry.getCertificateChain());
}

public static class Bks extends BcKeyStoreSpi.Std
{
    @Override
    public KeyStore.Entry engineGetEntry(String aAlias, KeyStore.ProtectionParameter aParam)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException
    {
        return getEntry(this, aAlias, aParam);
    }

    @Override
    public void engineSetEntry(String aAlias, KeyStore.Entry aEntry, KeyStore.ProtectionParameter aParam)
            throws KeyStoreException
    {
        setEntry(this, aAlias, aEntry, aParam);
    }
}

public static class Pkcs12 extends PKCS12KeyStoreSpi.BCPKCS12KeyStore
{
    @Override
    public KeyStore.Entry engineGetEntry(String aAlias, KeyStore.ProtectionParameter aParam)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException
    {
        return getEntry(this, aAlias, aParam);
    }

    @Override
    public void engineSetEntry(String aAlias, KeyStore.Entry aEntry, KeyStore.ProtectionParameter aParam)
            throws KeyStoreException
    {
        setEntry(this, aAlias, aEntry, aParam);
    }
}
}
