/*
 * CryptoProvider is exercised with the fixtures of CryptoTest: DATA, certificates mC1 to mC3 and
 * key pair mKeys1. The tests check provider lookup by name, the algorithm lists and setters, and
 * round trips through edwc and ddwk and through gci with ende. They also check the 0 or 1 results
 * of vc for several certificates, flags and e-mail names, including a platform root.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

public class CryptoProviderTest extends CryptoTest
{
@Test
public void providersAndAlgorithms()
{
    // An empty name gives the Default provider; an unknown name gives null.
    assertEquals("Default", CryptoProvider.create("").getName());
    assertNull(CryptoProvider.create("NoSuchProvider"));
    CryptoProvider aBc = CryptoProvider.create("BC");
    assertEquals("BC", aBc.getName());
    String[] aHashes = aBc.getHashAlgorithms();
    assertTrue(Arrays.asList(aHashes).contains("SHA-256"));
    // Every hash BC lists must start with SHA.
    for (String aHash : aHashes)
        assertTrue(aHash, aHash.startsWith("SHA"));
    assertArrayEquals(new String[] {"RSA"}, aBc.getSignAlgorithms());
    assertTrue(Arrays.asList(aBc.getEncryptAlgorithms()).containsAll(Arrays.asList("DES/CBC", "DES/ECB",
            "3DES/CBC", "3DES/ECB", "AES128/CBC", "AES256/ECB", "RC4", "Blowfish/CBC", "Blowfish/ECB")));
    // The setters accept lower-case names, such as rsa and aes192/cbc, though the lists are in
    // upper case.
    assertTrue(aBc.setHashAlgorithm("SHA-512") && aBc.setSignAlgorithm("rsa") && aBc.setEncryptAlgorithm("aes192/cbc"));
    // With || any setter returning true fails the test, so all three must reject these names.
    assertFalse(aBc.setHashAlgorithm("MD0") || aBc.setSignAlgorithm("DSA") || aBc.setEncryptAlgorithm("ROT13"));
}

@Test
public void ciphers()
{
    CryptoProvider aProv = CryptoProvider.create(null);
    byte[] aSecret = aProv.edwc(DATA, mC1);
    assertFalse(Arrays.equals(DATA, aSecret));
    // edwc with mC1 changes DATA, and ddwk with the matching private key restores it.
    assertArrayEquals(DATA, aProv.ddwk(aSecret, mKeys1.getPrivate()));

    // Key from bytes 0..15 and IV from 16..31, so DATA needs at least 32 bytes; with NoPadding,
    // DATA's length must also be a multiple of 16 for the round trip.
    byte[] aKey = Arrays.copyOf(DATA, 16);
    byte[] aIv = Arrays.copyOfRange(DATA, 16, 32);
    byte[] aCbc = aProv.ende(aProv.gci("AES/CBC/NoPadding", aKey, aIv, true, false), DATA);
    assertArrayEquals(DATA, aProv.ende(aProv.gci("AES/CBC/NoPadding", aKey, aIv, false, false), aCbc));
    // without padding the cipher is ECB and takes no IV: a block encrypts alone
    byte[] aEcb = aProv.ende(aProv.gci("AES/CBC/PKCS5Padding", aKey, aIv, true, true), DATA);
    // The first block of the padded result equals plain AES of DATA's first 16 bytes with no IV.
    assertArrayEquals(Arrays.copyOf(aEcb, 16), aProv.ende(aProv.gci("AES", aKey, null, true, true), Arrays.copyOf(DATA, 16)));
    assertArrayEquals(DATA, aProv.ende(aProv.gci("AES/CBC/PKCS5Padding", aKey, aIv, false, true), aEcb));
}

@Test
public void verifyCertificate() throws Exception
{
    CryptoProvider aProv = CryptoProvider.create("");
    // mC1 gives 0 with the fourth argument true and 1 with it false, other arguments unchanged.
    assertEquals(0, aProv.vc(mC1, true, false, true, ""));
    assertEquals(1, aProv.vc(mC1, true, false, false, ""));
    // For mC3 the first flag decides: true gives 1, false gives 0.
    assertEquals(1, aProv.vc(mC3, true, false, true, null));
    assertEquals(0, aProv.vc(mC3, false, false, true, null));
    assertEquals(0, aProv.vc(mC1, false, false, true, "First@example.com"));
    assertEquals(1, aProv.vc(mC1, false, false, true, "second@example.com"));
    assertEquals(0, aProv.vc(mC2, false, false, true, "second@example.com"));
    // A short byte array gives 1.
    assertEquals(1, aProv.vc(new byte[] {48, 3, 2, 1, 7}, false, false, true, ""));
    // a root of the platform's trust store needs no test certificates
    for (X509Certificate aRoot : CryptoTrustManager.getPlatformRoots())
    {
        // The first unexpired self-signed platform root is checked, and the test ends there.
        if (aRoot.getNotAfter().after(new Date()) && aRoot.getIssuerX500Principal().equals(aRoot.getSubjectX500Principal()))
        {
            assertEquals(0, aProv.vc(aRoot.getEncoded(), true, false, false, ""));
            return;
        }
    }
    // Fails when the platform store has no such root.
    throw new AssertionError("no platform root");
}

@Test
public void cipherThatCannotBeSetUpIsNull()
{
    // A 5-byte key gives no cipher, so gci returns null.
    assertNull(CryptoProvider.create(null).gci("AES", new byte[5], null, true, true));
}
}
