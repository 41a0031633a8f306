/*
 * Base class for the crypto tests: before each test it starts App through Launch, clears
 * CryptoStore, and builds three RSA key pairs, a self-signed certificate for each, and containers
 * for the second and third, holding key and certificate under alias key with password pp.
 */
package com.e1c.mobile;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * A started App, and keys, certificates (all with serial 7) and PKCS#12 containers made at run time.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CryptoTest
{
static final long DAY = 24 * 3600 * 1000L;
/**
 * ASCII text, so exactly 32 bytes.
 */
static final byte[] DATA = "data to protect, 32 bytes long!!".getBytes();
KeyPair mKeys1, mKeys2, mKeys3;
byte[] mC1, mC2, mC3, mP2, mP3;

@Before
public void setUp() throws Exception
{
    // App is started before anything else; CryptoStore's file lives in its files directory.
    Launch.start();
    CryptoStore.cleanUp();
    long aNow = new Date().getTime();
    mKeys1 = keys();
    mKeys2 = keys();
    mKeys3 = keys();
    mC1 = cert(mKeys1, "CN=First,E=first@example.com", aNow - DAY, aNow + DAY, null);
    mC2 = cert(mKeys2, "CN=Second", aNow - DAY, aNow + DAY, "second@example.com");
    // mC3's validity ended two days ago, so it is expired; mC1 and mC2 are valid from a day before
    // to a day after now.
    mC3 = cert(mKeys3, "CN=Old", aNow - 3 * DAY, aNow - 2 * DAY, null);
    mP2 = container(mKeys2, mC2);
    mP3 = container(mKeys3, mC3);
}

static KeyPair keys() throws Exception
{
    KeyPairGenerator aGen = KeyPairGenerator.getInstance("RSA");
    aGen.initialize(1024);
    return aGen.generateKeyPair();
}

static byte[] cert(KeyPair aKeys, String aName, long aFrom, long aTo, String aAltEmail) throws Exception
{
    X500Name aX500 = new X500Name(aName);
    // Issuer and subject are the same name and the certificate is signed by its own key, so each
    // is self-signed.
    JcaX509v3CertificateBuilder aBuilder = new JcaX509v3CertificateBuilder(aX500, BigInteger.valueOf(7),
            new Date(aFrom), new Date(aTo), aX500, aKeys.getPublic());
    // Only mC2 gets a subject alternative name, an email.
    if (aAltEmail != null)
        aBuilder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.rfc822Name, aAltEmail)));
    return aBuilder.build(new JcaContentSignerBuilder("SHA256withRSA").build(aKeys.getPrivate())).getEncoded();
}

static byte[] container(KeyPair aKeys, byte[] aCert) throws Exception
{
    KeyStore aStore = KeyStore.getInstance("PKCS12");
    // Loading with a null stream makes an empty keystore, which must happen before an entry can be
    // set.
    aStore.load(null, null);
    Certificate[] aChain = {CryptoStore.getX509Cert(aCert, null)};
    aStore.setKeyEntry("key", aKeys.getPrivate(), "pp".toCharArray(), aChain);
    ByteArrayOutputStream aOut = new ByteArrayOutputStream();
    aStore.store(aOut, "pp".toCharArray());
    return aOut.toByteArray();
}
}
