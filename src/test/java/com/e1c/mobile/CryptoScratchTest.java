package com.e1c.mobile;
import org.junit.Test;
import java.security.*;
public class CryptoScratchTest extends CryptoTest
{
@Test
public void show() throws Exception
{
    java.security.cert.X509Certificate c = CryptoStore.getX509Cert(mC1, null);
    System.out.println("CLS " + c.getClass() + " DN=" + c.getSubjectDN().getName() + " | " + c.getSubjectX500Principal().getName() + " | " + c.getSubjectX500Principal().getName("RFC1779"));
    for (Provider p : Security.getProviders()) System.out.println("PROV " + p.getName());
    System.out.println("TYPE " + KeyStore.getDefaultType() + " " + KeyStore.getInstance("PKCS12").getProvider());
    long t = System.nanoTime(); Launch.start(); System.out.println("LAUNCH ms " + (System.nanoTime()-t)/1000000);
    t = System.nanoTime(); keys(); System.out.println("KEY ms " + (System.nanoTime()-t)/1000000);
    t = System.nanoTime(); CryptoTrustManager.getPlatformRoots(); System.out.println("ROOTS ms " + (System.nanoTime()-t)/1000000);
}
}
