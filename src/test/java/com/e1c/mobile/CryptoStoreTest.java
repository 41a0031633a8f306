/*
 * Exercises CryptoStore on a started App with the certificates and PKCS#12 containers that
 * CryptoTest builds before each test. Each test opens stores by name and password through
 * CryptoStore.create, then imports, deletes, looks up, signs and verifies, checking the boolean or
 * null each call returns. One test saves a store, drops it with cleanUp and reads it back; the
 * last checks that a store whose name is a prefix of another's sees none of that other's entries.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

public class CryptoStoreTest extends CryptoTest
{
@Test
public void storeIsReadBackFromItsFile() throws Exception
{
    CryptoStore aStore = CryptoStore.create("one", "pw");
    assertTrue(aStore.importCertificate(mC1));
    assertTrue(aStore.importCryptoKeysContainer(mP2, "pp"));
    // save writes crypto.store in App's files directory, and cleanUp then drops what is held in
    // memory, so the create below has to read the file back.
    CryptoStore.save("pw");
    CryptoStore.cleanUp();
    File aFile = new File(App.sActivity.getFilesDir(), "crypto.store");
    assertTrue(aFile.length() > 0);
    // A wrong password gives null, not an exception.
    assertNull(CryptoStore.create("one", "wrong"));
    aStore = CryptoStore.create("one", "pw");
    // Two entries take four slots, as lookups shows; the container's private key came back too,
    // since a Signature can still be made for mC2.
    assertEquals(4, aStore.getCertificates().length);
    assertNotNull(aStore.createSignatureByCertificate(mC2, "SHA256withRSA", null));
    assertTrue(aStore.deleteCertificate(mC1) && aStore.deleteCryptoKeysContainer(mP2, "pp"));
    CryptoStore.save("pw");
    // Saving a store with no entries left removes the file instead of writing an empty one.
    assertFalse(aFile.exists());
}

@Test
public void importAndDelete() throws Exception
{
    CryptoStore aStore = CryptoStore.create("one", "pw");
    assertTrue(aStore.importCertificate(mC1));
    // Importing or deleting the same entry a second time returns false.
    assertFalse(aStore.importCertificate(mC1));
    assertTrue(aStore.deleteCertificate(mC1));
    assertFalse(aStore.deleteCertificate(mC1));
    assertTrue(aStore.importCryptoKeysContainer(mP2, "pp"));
    assertFalse(aStore.importCryptoKeysContainer(mP2, "pp"));
    assertTrue(aStore.deleteCryptoKeysContainer(mP2, "pp"));
    assertFalse(aStore.deleteCryptoKeysContainer(mP2, "pp"));
    // the raw certificate of a container is no container
    assertTrue(aStore.importCertificate(mC2));
    assertFalse(aStore.importCryptoKeysContainer(mP2, "pp"));
    assertFalse(aStore.deleteCryptoKeysContainer(mP2, "pp"));
    assertArrayEquals(mC2, aStore.getCertificates()[0]);
    // A wrong container password throws IOException instead of returning false.
    assertThrows(IOException.class, () -> aStore.importCryptoKeysContainer(mP3, "wrong"));
}

@Test
public void lookups() throws Exception
{
    CryptoStore aOne = CryptoStore.create("one", "pw");
    aOne.importCertificate(mC1);
    aOne.importCryptoKeysContainer(mP2, "pp");
    // Store two holds mC3, so the lookups below that miss mC3 show that store one does not see it.
    CryptoStore.create("two", "pw").importCryptoKeysContainer(mP3, "pp");

    byte[][] aAll = aOne.getCertificates();
    assertEquals(4, aAll.length);
    // Entry order is not fixed, and each entry takes two slots: the certificate, then null for a
    // plain certificate or an empty array for a container; if mC1 sits at 2, its null is at 3, mC2
    // at 0 and the empty array at 1.
    int aFirst = Arrays.equals(aAll[0], mC1) ? 0 : 2;
    assertArrayEquals(mC1, aAll[aFirst]);
    assertNull(aAll[aFirst + 1]);
    assertArrayEquals(mC2, aAll[2 - aFirst]);
    assertEquals(0, aAll[3 - aFirst].length);

    MessageDigest aSha1 = MessageDigest.getInstance("SHA-1");
    assertArrayEquals(mC2, aOne.findByThumbprint(aSha1.digest(mC2)));
    assertNull(aOne.findByThumbprint(aSha1.digest(mC3)));
    byte[] aSerial = BigInteger.valueOf(7).toByteArray();
    // Every certificate has serial 7, so the serial alone finds both in store one; the name
    // narrows it to mC1, whose subject is CN=First.
    assertEquals(2, aOne.findBySerialNumber(aSerial, null).length);
    assertArrayEquals(new byte[][] {mC1}, aOne.findBySerialNumber(aSerial, "First"));
    assertArrayEquals(new byte[][] {mC2}, aOne.findBySubject("Second"));
    assertEquals(0, aOne.findBySubject("Old").length);

    Object[] aAliases = new Object[1];
    // findAllWithPrivateKey fills the one-slot aAliases array, which getKeyByAlias then reads by
    // index; each key must match its certificate's public modulus.
    byte[][] aWithKeys = aOne.findAllWithPrivateKey(aAliases);
    assertEquals(2, aWithKeys.length);
    for (int i = 0; i < aWithKeys.length; i++)
    {
        RSAPublicKey aPublic = (RSAPublicKey)CryptoStore.getX509Cert(aWithKeys[i], null).getPublicKey();
        assertEquals(aPublic.getModulus(), ((RSAPrivateKey)aOne.getKeyByAlias(aAliases, i)).getModulus());
    }
}

@Test
public void signAndVerify() throws Exception
{
    CryptoStore aStore = CryptoStore.create("one", "pw");
    aStore.importCryptoKeysContainer(mP2, "pp");
    aStore.importCertificate(mC1);
    CryptoProvider aProv = CryptoProvider.create("");
    // mC1 was imported without a key, so no Signature can be made for it.
    assertNull(aStore.createSignatureByCertificate(mC1, "SHA256withRSA", aProv));
    Signature aSigner = aStore.createSignatureByCertificate(mC2, "SHA256withRSA", aProv);
    aSigner.update(DATA);
    byte[] aSignature = aSigner.sign();
    // With a digest name, vs is given the data and a null hash; with NONE, the reverse.
    assertTrue(CryptoStore.vs("SHA256", "RSA", mC2, null, DATA, aSignature, aProv));
    // a hash is verified as it is signed: the digest in its DigestInfo, with no digest over it
    byte[] aHash = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE),
            MessageDigest.getInstance("SHA-256").digest(DATA)).getEncoded();
    assertTrue(CryptoStore.vs("NONE", "RSA", mC2, aHash, null, aSignature, aProv));
    // One changed byte of the digest, of the data, or the wrong certificate each make verification
    // fail.
    aHash[aHash.length - 1]++;
    assertFalse(CryptoStore.vs("NONE", "RSA", mC2, aHash, null, aSignature, aProv));
    byte[] aChanged = DATA.clone();
    aChanged[0]++;
    assertFalse(CryptoStore.vs("SHA256", "RSA", mC2, null, aChanged, aSignature, aProv));
    assertFalse(CryptoStore.vs("SHA256", "RSA", mC1, null, DATA, aSignature, aProv));
}

@Test
public void storeSeesOnlyItsOwnEntries() throws Exception
{
    // bar-find begins with bar, yet its container must not show in store bar.
    CryptoStore.create("bar-find", "pw").importCryptoKeysContainer(mP2, "pp");
    CryptoStore aBar = CryptoStore.create("bar", "pw");
    // Lengths cannot be negative, so a zero sum means all three lookups are empty, even
    // findBySubject with an empty name.
    assertEquals(0, aBar.getCertificates().length + aBar.findBySerialNumber(new byte[] {7}, null).length + aBar.findBySubject("").length);
    assertNull(aBar.findByThumbprint(MessageDigest.getInstance("SHA-1").digest(mC2)));
    assertNull(aBar.createSignatureByCertificate(mC2, "SHA256withRSA", null));
}
}
