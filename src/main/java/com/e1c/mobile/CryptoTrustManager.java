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
import java.util.List;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks a certificate chain as CryptoProvider.vc asks: 0 when every requested check passes,
 * 1 otherwise.
 */
public class CryptoTrustManager
{
    static final int STATUS_OK = 0;
    static final int STATUS_FAILED = 1;

    String mEmail;

    public CryptoTrustManager(String email)
    {
        mEmail = email;
    }

    public int checkTrusted(X509Certificate[] chain, boolean timeValidation, boolean revocationCheck,
            boolean allowTestCertificates)
    {
        try
        {
            if (timeValidation)
            {
                for (X509Certificate cert : chain)
                {
                    cert.checkValidity();
                }
            }
            if (!allowTestCertificates || revocationCheck)
            {
                checkPath(chain, timeValidation, revocationCheck, allowTestCertificates);
            }
            if (mEmail != null && mEmail.length() > 0 && !hasEmail(chain[0], mEmail))
            {
                return STATUS_FAILED;
            }
            return STATUS_OK;
        }
        catch (Exception e)
        {
            Utils.trace("CryptoTrustManager: " + e);
        }
        return STATUS_FAILED;
    }

    // PKIX validation of the chain up to a root of the platform's trust store (or, for test
    // certificates, up to the chain's own self-signed top)
    static void checkPath(X509Certificate[] chain, boolean timeValidation, boolean revocationCheck,
            boolean allowTestCertificates) throws Exception
    {
        List<X509Certificate> roots = getPlatformRoots();
        Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
        List<X509Certificate> path = new ArrayList<X509Certificate>(Arrays.asList(chain));
        X509Certificate top = chain[chain.length - 1];
        if (top.getSubjectX500Principal().equals(top.getIssuerX500Principal()))
        {
            // a root is the anchor of the path, not a link in it
            if (!allowTestCertificates && !roots.contains(top))
            {
                throw new CertificateException("untrusted root " + top.getSubjectX500Principal());
            }
            path.remove(path.size() - 1);
            anchors.add(new TrustAnchor(top, null));
        }
        else
        {
            for (X509Certificate root : roots)
            {
                anchors.add(new TrustAnchor(root, null));
            }
        }

        PKIXParameters params = new PKIXParameters(anchors);
        params.setRevocationEnabled(revocationCheck);
        if (!timeValidation && !path.isEmpty())
        {
            // dates are not asked for: validate at a moment the certificates were all issued for
            Date date = path.get(0).getNotAfter();
            for (X509Certificate cert : path)
            {
                if (cert.getNotAfter().before(date))
                {
                    date = cert.getNotAfter();
                }
            }
            params.setDate(date);
        }
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        CertPathValidator.getInstance("PKIX").validate(factory.generateCertPath(path), params);
    }

    static List<X509Certificate> getPlatformRoots() throws Exception
    {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore)null);
        List<X509Certificate> roots = new ArrayList<X509Certificate>();
        for (TrustManager manager : factory.getTrustManagers())
        {
            if (manager instanceof X509TrustManager)
            {
                roots.addAll(Arrays.asList(((X509TrustManager)manager).getAcceptedIssuers()));
            }
        }
        return roots;
    }

    // the e-mail among the subject's E= / EMAILADDRESS= values or its rfc822 alternative names
    static boolean hasEmail(X509Certificate cert, String email) throws Exception
    {
        for (String part : cert.getSubjectDN().getName().split("[,+]"))
        {
            int eq = part.indexOf('=');
            if (eq > 0)
            {
                String key = part.substring(0, eq).trim();
                String value = part.substring(eq + 1).trim().replace("\"", "");
                if ((key.equalsIgnoreCase("E") || key.equalsIgnoreCase("EMAILADDRESS"))
                        && value.equalsIgnoreCase(email))
                {
                    return true;
                }
            }
        }
        Collection<List<?>> names = cert.getSubjectAlternativeNames();
        if (names != null)
        {
            for (List<?> name : names)
            {
                // 1 is rfc822Name
                if (((Integer)name.get(0)).intValue() == 1 && email.equalsIgnoreCase((String)name.get(1)))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
