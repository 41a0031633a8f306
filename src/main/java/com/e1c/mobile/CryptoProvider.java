/*
 * Wraps a java.security Provider, or the platform default when none is named, to list supported
 * hash, signature and cipher algorithms and to run RSA or symmetric encryption, decryption and
 * certificate checks. create resolves the provider once; every later lookup uses m_provider when
 * it is set and the default lookups otherwise. The three algorithm lists are computed on first
 * request and cached in fields. The set methods only test membership or availability and store
 * nothing. The crypto methods catch failures, print them and return null, so callers must test the
 * result.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoProvider {
	
	Provider m_provider;
	String[] m_hashAlgs;
	String[]  m_encAlgs;
	String[]  m_signAlgs;
	
	public static CryptoProvider create(String name)
	{
		CryptoProvider ret = new CryptoProvider(); 
		// A null or empty name keeps m_provider null and so selects the default provider; an
		// unknown name makes create return null.
		if(name != null && name.length() > 0)
			if(!ret.init(name))
				ret = null; 
		return ret;
	}
	
	boolean init(String name)
	{
		m_provider = Security.getProvider(name);
		return m_provider != null;
	}
	
	boolean setHashAlgorithm(String name)
	{
		if(name == null || name.length() == 0)
			return false;
		
		boolean ret = false;
		
		// Only tests that a digest can be created: the instance is discarded and nothing is
		// stored, and an unknown name returns false.
		MessageDigest instance = null;
		try
		{	
			if(m_provider != null)
				instance = MessageDigest.getInstance(name, m_provider);
			else
				instance = MessageDigest.getInstance(name);
			
			ret = instance != null;
		}
		catch (NoSuchAlgorithmException e)
		{

		}
		
		return ret;
	}
	
	String getName()
	{
		return m_provider != null ? m_provider.getName(): "Default"; 
	}
	public String[] getHashAlgorithms()
	{
		if(m_hashAlgs == null)
		
			if(m_provider != null)
			{
				List<String> list = new ArrayList<String>();
				for (Provider.Service service : m_provider.getServices())
				{
					// The service type is matched ignoring case, but only algorithm names
					// beginning with uppercase "SHA" are kept.
					if(service.getType().compareToIgnoreCase("MessageDigest") == 0)
					{
						String algorithm = service.getAlgorithm();
						if(algorithm.startsWith("SHA"))
							list.add(algorithm);
					}
				}
					m_hashAlgs = new String[list.size()];
					list.toArray(m_hashAlgs);
			}
			else
			{
				Set<String> list = Security.getAlgorithms("MessageDigest");
				List<String> lst = new ArrayList<String>();
			
				for (String alg : list)
				{
					if(alg.startsWith("SHA"))
						lst.add(alg);
				}
				m_hashAlgs = new String[lst.size()];
				lst.toArray(m_hashAlgs);
			}
		
		return m_hashAlgs;
	}
	
	
	public String[] getSignAlgorithms()
	{
		if(m_signAlgs == null)
		{
			// The list becomes a single "RSA" entry when any signature algorithm contains WITHRSA,
			// and is empty otherwise.
			boolean hasRSA = false; 
			if(m_provider != null)
			{
				for (Provider.Service service : m_provider.getServices())
				{
					if(service.getType().compareToIgnoreCase("Signature") == 0 &&
							service.getAlgorithm().toUpperCase().contains("WITHRSA"))
					{
						hasRSA = true;
						break;
					}		
				}	
			}
			else
			{
				Set<String> list = Security.getAlgorithms("Signature");
				for (String alg : list)
				{
					if(alg.toUpperCase().contains("WITHRSA"))
					{
						hasRSA = true;
						break;
					}
				}
			}
			m_signAlgs = hasRSA ?  new String[]{"RSA"} : new String[0]; 
		}
		
		return m_signAlgs;
	}
	
	boolean setSignAlgorithm(String name)
	{
		if(name == null || name.length() == 0)
			return false;
		
		String[] list = getSignAlgorithms();
		for (String algorithm : list)
		{
			if(name.compareToIgnoreCase(algorithm) == 0)
				return true;
		}
		
		return false;
	}
	
	static boolean isValidEncryptAlgorithm(String[] algParams, String alg, String mode)
	{
		// Matches a split transformation: the name must equal alg, a mode part if present must
		// equal mode, and a padding part if present must be NoPadding. "AES/CBC/NoPadding" and a
		// bare "AES" both match AES with CBC, while "AES/CBC/PKCS5Padding" does not; all
		// comparisons ignore case.
		return  alg.compareToIgnoreCase(algParams[0]) == 0 && 
				(algParams.length == 1 || (
				mode.compareToIgnoreCase(algParams[1]) == 0 &&
				(algParams.length == 2 || "NoPadding".compareToIgnoreCase(algParams[2]) == 0)));
	}
	
	public String[] getEncryptAlgorithms()
	{
		
		if(m_encAlgs == null)
		{
			Set<String> algSet = new HashSet<String>();
			Set<String> algs;
			
			if(m_provider != null)
			{
				algs = new HashSet<String>();
				for (Provider.Service service : m_provider.getServices())
				{
					if(service.getType().compareToIgnoreCase("Cipher") == 0)
					{
						algs.add(service.getAlgorithm());
					}
				}
			}
			else
			{
				algs = Security.getAlgorithms("Cipher");
			}
			for (String src : algs)
			{
				String[] algParams = src.split("/");
				
				// Provider names are mapped to the names reported: DESEDE appears as 3DES and ARC4
				// as RC4, and one AES match adds three key sizes. The HashSet removes duplicates
				// and gives no fixed order.
				if(isValidEncryptAlgorithm(algParams, "DES", "CBC"))
					algSet.add("DES/CBC");
				
				if(isValidEncryptAlgorithm(algParams, "DES", "ECB"))
					algSet.add("DES/ECB");
				
				if(isValidEncryptAlgorithm(algParams, "DESEDE", "CBC"))
					algSet.add("3DES/CBC");
				
				if(isValidEncryptAlgorithm(algParams, "DESEDE", "ECB"))
					algSet.add("3DES/ECB");
				
				if(isValidEncryptAlgorithm(algParams, "AES", "CBC"))
				{
					algSet.add("AES128/CBC");
					algSet.add("AES192/CBC");
					algSet.add("AES256/CBC");
				} 
				
				if(isValidEncryptAlgorithm(algParams, "AES", "ECB"))
				{
					algSet.add("AES128/ECB");
					algSet.add("AES192/ECB");
					algSet.add("AES256/ECB");
				}
				
				// With an empty mode, ARC4 matches only when the transformation has no mode part
				// or an empty one.
				if(isValidEncryptAlgorithm(algParams, "ARC4", ""))
					algSet.add("RC4");
				
				if(isValidEncryptAlgorithm(algParams, "BLOWFISH", "CBC"))
					algSet.add("Blowfish/CBC");
				
				if(isValidEncryptAlgorithm(algParams, "BLOWFISH", "ECB"))
					algSet.add("Blowfish/ECB");
			}
			m_encAlgs = new String[algSet.size()];
			algSet.toArray(m_encAlgs);
		}
		
		return m_encAlgs;
	}
	
	boolean setEncryptAlgorithm(String name)
	{
		if(name == null || name.length() == 0)
			return false;
		
		String[] list = getEncryptAlgorithms();
		for (String item : list)
		{
			if(name.compareToIgnoreCase(item) == 0)
				return true;
		}
		
		return false;
	}
	
	@SuppressLint("TrulyRandom")
	public byte[] edwc(byte[] data, byte[] cert)
	{	
		byte[] result = null;
		try
		{
				// The certificate is parsed with CryptoStore.getX509Cert, and its public key picks
				// the cipher. For RSA, PKCS1 padding is tried with ECB mode first and with NONE
				// when that transformation is unavailable.
				X509Certificate x509 = CryptoStore.getX509Cert(cert, m_provider);
				PublicKey key = x509.getPublicKey();
				String keyAlg = key.getAlgorithm();
				Cipher c;
				if(keyAlg.compareToIgnoreCase("RSA") == 0)
					try
					{
						c = createCipher("RSA/ECB/PKCS1Padding");
					}
					catch (Exception e)
					{
						c = createCipher("RSA/NONE/PKCS1Padding");
					}
				else
					c = createCipher(keyAlg);

				c.init(Cipher.ENCRYPT_MODE, key);
				// Any failure in parsing, cipher creation or encryption is printed, and the method
				// returns null.
				result = c.doFinal(data);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}

	private Cipher createCipher(String transformation) throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		return m_provider != null ? Cipher.getInstance(transformation, m_provider) : Cipher.getInstance(transformation);
	}
	
	@SuppressLint("TrulyRandom")
	public byte[] ddwk(byte[] data, Object key)
	{
		byte[] result = null;

		try
		{
			PrivateKey k = (PrivateKey) key; 
			String alg = k.getAlgorithm();
			Cipher c;
			if(alg.compareToIgnoreCase("RSA") == 0)
				try
				{
					c = createCipher("RSA/ECB/PKCS1Padding");
				}
				catch (Exception e)
				{
					c = createCipher("RSA/NONE/PKCS1Padding");
				}
			else
				c = createCipher(alg);
			
			try
			{
				// On BadPaddingException the decryption is repeated without padding for RSA,
				// returning the raw decrypted block; other key types retry with the same
				// transformation.
				c.init(Cipher.DECRYPT_MODE, k);
				result = c.doFinal(data);
			}
			catch (BadPaddingException e)
			{
				if(alg.compareToIgnoreCase("RSA") == 0)
					try
					{
						c = createCipher("RSA/ECB/NoPadding");
					}
					catch (Exception e2)
					{
						c = createCipher("RSA/NONE/NoPadding"); 
					}
				else c = createCipher(alg);
				c.init(Cipher.DECRYPT_MODE, k);
				result = c.doFinal(data);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

	public byte[] ende(Object cipher, byte[] data)
	{
		byte[] result = null;

		try
		{
			// update processes only this chunk and never finishes the cipher, so bytes it buffers
			// stay inside it; a failure returns null.
			result = ((Cipher)cipher).update(data);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}
	

	public Object gci(String algorithm, byte[] key, byte[] iv, boolean encrypt, boolean noPadding)
	{
		Cipher result = null;

		try
		{
			String alg = algorithm;
			// The key spec takes only the part before the first slash, so "AES/CBC/PKCS5Padding"
			// gives an AES key.
			alg = alg.split("/")[0];
			SecretKeySpec sKey = new SecretKeySpec(key, alg);
			// noPadding forces ECB with no padding, so "AES/CBC/PKCS5Padding" becomes
			// "AES/ECB/NoPadding", and the IV is then ignored.
			if (noPadding)
				algorithm = alg + "/ECB" + "/NoPadding";
			if(m_provider != null)
				result = Cipher.getInstance(algorithm, m_provider);
			else
				result = Cipher.getInstance(algorithm);
			
			// An IV is passed only when one is given and padding is kept; any failure returns null
			// rather than a half-initialised cipher.
			if (iv != null && !noPadding)
			{
				AlgorithmParameterSpec params = new IvParameterSpec(iv);
				result.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, sKey, params);
			}
			else
			{
				result.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, sKey);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = null;
		}

		return result;
	}
	
	public int vc(byte[] certificate, 
			boolean certTimeValidation, 
			boolean revocationCheckEnabled,
			boolean allowTestCertificates,
			String email)
	{
		// Returns the trust manager's status for the single certificate; a CertificateException
		// while parsing yields STATUS_FAILED.
		int result = CryptoTrustManager.STATUS_FAILED;
		try
		{
				X509Certificate x509 = CryptoStore.getX509Cert(certificate, m_provider);
				CryptoTrustManager trustManager = new CryptoTrustManager(email);
				return trustManager.checkTrusted( new X509Certificate[] { x509 }, certTimeValidation, revocationCheckEnabled, allowTestCertificates);
		 
		}
		catch (CertificateException e)
		{
		}
		return result;

	}
}
