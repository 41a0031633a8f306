package com.e1c.mobile;

import java.security.KeyStore;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * Checks a certificate chain as CryptoProvider.vc asks: 0 when every requested check passes,
 * 1 otherwise.
 */
public class CryptoTrustManager
{
static final int STATUS_OK = 0;
static final int STATUS_FAILED = 1;

//emailAddress in a subject name
static final String OID_EMAIL = "1.2.840.113549.1.9.1";

//rfc822Name in a subject alternative name
static final int SAN_RFC822 = 1;

String mEmail;

public CryptoTrustManager(String aEmail)
{
    mEmail = aEmail;
}

public int checkTrusted(X509Certificate[] aChain, boolean aTimeValidation, boolean aRevocationCheck,
        boolean aAllowTestCertificates)
{
    try
    {
        if (aTimeValidation)
        {
            for (X509Certificate aCert : aChain)
                aCert.checkValidity();
        }
        if (!aAllowTestCertificates || aRevocationCheck)
            checkPath(aChain, aTimeValidation, aRevocationCheck, aAllowTestCertificates);
        if (mEmail != null && mEmail.length() > 0 && !hasEmail(aChain[0], mEmail))
            return STATUS_FAILED;
        return STATUS_OK;
    }
    catch (Exception e)
    {
        Utils.trace("CryptoTrustManager: " + e);
    }
    return STATUS_FAILED;
}

/**
 * PKIX validation of the chain up to a root of the platform's trust store, or, for test
 * certificates, up to the chain's own self-signed top.
 */
static void checkPath(X509Certificate[] aChain, boolean aTimeValidation, boolean aRevocationCheck,
        boolean aAllowTestCertificates) throws Exception
{
    List<X509Certificate> aRoots = getPlatformRoots();
    Set<TrustAnchor> aAnchors = new HashSet<TrustAnchor>();
    List<X509Certificate> aPath = new ArrayList<X509Certificate>(Arrays.asList(aChain));
    X509Certificate aTop = aChain[aChain.length - 1];
    if (aTop.getSubjectX500Principal().equals(aTop.getIssuerX500Principal()))
    {
        // A root is the anchor of the path, not a link in it
        if (!aAllowTestCertificates && !aRoots.contains(aTop))
            throw new CertificateException("untrusted root " + aTop.getSubjectX500Principal());
        aPath.remove(aPath.size() - 1);
        aAnchors.add(new TrustAnchor(aTop, null));
    }
    else
    {
        for (X509Certificate aRoot : aRoots)
            aAnchors.add(new TrustAnchor(aRoot, null));
    }

    PKIXParameters aParams = new PKIXParameters(aAnchors);
    aParams.setRevocationEnabled(aRevocationCheck);
    if (!aTimeValidation && !aPath.isEmpty())
    {
        // Dates are not asked for: validate at a moment within every certificate's validity
        Date aDate = aPath.get(0).getNotAfter();
        for (X509Certificate aCert : aPath)
        {
            if (aCert.getNotAfter().before(aDate))
                aDate = aCert.getNotAfter();
        }
        aParams.setDate(aDate);
    }
    CertificateFactory aFactory = CertificateFactory.getInstance("X.509");
    CertPathValidator.getInstance("PKIX").validate(aFactory.generateCertPath(aPath), aParams);
}

static List<X509Certificate> getPlatformRoots() throws Exception
{
    TrustManagerFactory aFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    aFactory.init((KeyStore)null);
    List<X509Certificate> aRoots = new ArrayList<X509Certificate>();
    for (TrustManager aManager : aFactory.getTrustManagers())
    {
        if (aManager instanceof X509TrustManager)
            aRoots.addAll(Arrays.asList(((X509TrustManager)aManager).getAcceptedIssuers()));
    }
    return aRoots;
}

/**
 * The e-mail among the subject's e-mail addresses or its rfc822 alternative names
 */
static boolean hasEmail(X509Certificate aCert, String aEmail) throws Exception
{
    // Named, the attribute's value comes as text rather than as hex DER
    String aSubject = aCert.getSubjectX500Principal().getName(X500Principal.RFC2253,
        Collections.singletonMap(OID_EMAIL, "EMAILADDRESS"));
    for (String aPart : aSubject.split("[,+]"))
    {
        if (aPart.startsWith("EMAILADDRESS=") && aPart.substring(aPart.indexOf('=') + 1).equalsIgnoreCase(aEmail))
            return true;
    }
    Collection<List<?>> aNames = aCert.getSubjectAlternativeNames();
    if (aNames != null)
    {
        for (List<?> aName : aNames)
        {
            if (((Integer)aName.get(0)).intValue() == SAN_RFC822 && aEmail.equalsIgnoreCase((String)aName.get(1)))
                return true;
        }
    }
    return false;
}
}
