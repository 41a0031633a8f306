/*
 * Keeps one process-wide KeyStore, loaded lazily from a file in the data directory given by Utils,
 * and lets several CryptoStore instances share it by giving every alias the instance name, a
 * colon, then the SHA-1 thumbprint in hex. Instances import and delete certificates and PKCS#12
 * key entries, search them by thumbprint, serial number or subject, and build Signature objects
 * for signing, while the static vs checks signatures. Changes only touch the in-memory store and
 * set s_dirty; the file is written only by save. Instance methods use s_keyStore directly, so
 * create or getAppKeyStore must have loaded it first, and cleanUp must not run before them.
 */
package com.e1c.mobile;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Special wrapper for Java KeyStore.
 * 
 */
public class CryptoStore
{
	// storage file name
	static final String FILE_NAME = "crypto.store";

	// application instance of KeyStore
	static KeyStore s_keyStore = null;

	// if content of Key Store was changed
	static boolean s_dirty = false;

	// 1C specific name that prevents collision from different 1C storages
	String m_name;
	
	/**
	 * The name becomes the alias prefix, so instances with different names see separate entries in
	 * every prefix-filtered method.
	 */
	public CryptoStore(String name)
	{
		m_name = name;
	}
	
	/**
	 * Lazy method to obtain the application Key Store 
	 */
	public static KeyStore getAppKeyStore(String password)
	{
		// The password matters only while the store is still unloaded; once cached, later calls
		// ignore it. If loading throws, the error is printed, null is returned and the next call
		// tries again.
		if (s_keyStore == null)
		{
			try
			{
				String storeType = KeyStore.getDefaultType();
				KeyStore keyStore = KeyStore.getInstance(storeType);
				load(keyStore, password);
				
				// Assigned only after load succeeds, so a store that failed to load is never
				// cached.
				s_keyStore = keyStore;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return s_keyStore;
	}
	
	/**
	 * Static factory. Allows crypto store to fail itself  
	 */
	public static CryptoStore create(String name, String password)
	{
		CryptoStore store = null;
		KeyStore appStore = getAppKeyStore(password);
		// Returns null instead of an instance when the KeyStore could not be loaded.
		if (appStore != null)
		{
			store = new CryptoStore(name);
		}
		return store;
	}
	
	// helper method to free resources
	static void cleanUp()
	{
		// Pending changes are not written here and s_dirty is left unchanged, so call save first
		// if they must persist.
		s_keyStore = null;
	}
	
	// storage method to save all changes
	static void save(String password)
	{
		// Does nothing unless something changed and a store is loaded.
		if (s_dirty && s_keyStore != null)
		{
			File file = new File(Utils.getDataDirectory(), FILE_NAME);
			FileOutputStream fos = null;
			try
			{
				// An empty store removes the file rather than writing an empty one, so the next
				// load takes the missing-file branch.
				if (s_keyStore.size() <= 0)
				{
					file.delete();
				}
				else
				{
					if (!file.exists())
					{
						file.createNewFile();
					}
					// Opening the stream truncates any existing file before the whole store is
					// written.
					fos = new FileOutputStream(file);
					
					s_keyStore.store(fos, password.toCharArray());
				}
				// Cleared only once the file is written or deleted, so changes that failed to save
				// are written by the next save.
				s_dirty = false;
			}
			catch (KeyStoreException e)
			{
				// Errors are only printed; s_dirty stays true, so the caller cannot tell that the
				// save failed.
				e.printStackTrace();
			}
			catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
			}
			catch (CertificateException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (fos != null)
				{
					try
					{
						fos.close();
					}
					catch (IOException ignored) { }
				}
			}
		}
	}
	
	// storage method to load saved entries
	static void load(KeyStore keyStore, String password) throws NoSuchAlgorithmException, CertificateException, IOException
	{
		File file = new File(Utils.getDataDirectory(), FILE_NAME);
		FileInputStream fis = null;
		try
		{
			// A missing file gives an empty store; load(null, null) initialises it, which a
			// KeyStore needs before any other call.
			if (!file.exists())
			{
				keyStore.load(null, null);
				return;
			}
			fis = new FileInputStream(file);
			try {
			// A file that ends early, such as a zero-length one, also falls back to an empty
			// store; other errors, such as a wrong password, reach getAppKeyStore.
			keyStore.load(fis, password.toCharArray());
			}catch(EOFException e)
			{
				keyStore.load(null, null);
			}finally {
				if(fis != null)
					fis.close();
			}
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException ignored) { }
			}
		}
	}
	
	/**
	 * Parses a certificate from bytes with the given provider's X.509 factory, or the default
	 * factory when provider is null; bad data throws CertificateException.
	 */
	static X509Certificate getX509Cert(byte[] buffer, Provider provider) throws CertificateException
	{
		InputStream in = null;
		X509Certificate cert;
		try {
			CertificateFactory certFactory;
			if (provider != null)
			{
				certFactory = CertificateFactory.getInstance("X.509", provider);
			}
			else
			{
                certFactory = CertificateFactory.getInstance("X.509");
			}
			in = new ByteArrayInputStream(buffer);
			cert = (X509Certificate)certFactory.generateCertificate(in);
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException ignored) { }
			}
		}
		return cert;
	}
	
	// information method to convert byte[] to HEX format
	public static String hexify(byte bytes[]) {

        // Lower-case digits, so thumbprints and aliases hold lower-case hex.
        char[] hexDigits = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};

        StringBuffer buf = new StringBuffer(bytes.length * 2);

        // Masking before the shift keeps negative bytes in range: byte 0xA7 (-89) gives (0xA7 &
        // 0xf0) >> 4 = 10, 'a', and 0xA7 & 0x0f = 7, '7', so "a7". The output is twice the input
        // length, and an empty array gives "".
        for (int i = 0; i < bytes.length; ++i) {
            buf.append(hexDigits[(bytes[i] & 0xf0) >> 4]);
            buf.append(hexDigits[bytes[i] & 0x0f]);
        }
        return buf.toString();
    }	
	
	// generator of thumbprint for certificate
	public static String getThumbprint(byte[] buffer) throws NoSuchAlgorithmException
	{
		// SHA-1 over the exact bytes given yields 20 bytes, 40 hex characters, so a different
		// encoding of the same certificate gives a different thumbprint.
		MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(buffer);
        return hexify(md.digest());
	}
	
	// generates Key Store entry name based on thumbprint of certificate
	public String getAlias(byte[] buffer) throws NoSuchAlgorithmException
	{
		// For name "main" this gives "main:" followed by the 40 hex characters.
		return m_name + ":" + getThumbprint(buffer);
	}
	
	// imports raw certificate
	public boolean importCertificate(byte[] buffer) throws Exception
	{
		boolean result = true;
		try
		{
			// The alias is hashed from the buffer as passed, not from the parsed certificate, so
			// DER and PEM copies of one certificate get different aliases.
			X509Certificate cert = getX509Cert(buffer, s_keyStore.getProvider());		
			String alias = getAlias(buffer);
			
			KeyStore.Entry entry = s_keyStore.getEntry(alias, null);
			// An existing entry under this alias leaves the store unchanged and returns false.
			if (entry == null)
			{
				s_keyStore.setCertificateEntry(alias, cert);
				s_dirty = true;
			}
			else
			{
				// certificate is already imported
				result = false;
			}
		}
		catch (Exception e)
		{
			// Printed and rethrown, so parse or store errors reach the caller instead of becoming
			// false.
			e.printStackTrace();
			throw e;
		}
		return result;
	}
	
	// deletes raw certificate
	public boolean deleteCertificate(byte[] buffer) throws Exception
	{
		boolean result = true;
		try
		{
			String alias = getAlias(buffer);
			
			// Removes whatever entry holds this alias, so the buffer must match, byte for byte,
			// the bytes hashed when the entry was made.
			KeyStore.Entry entry = s_keyStore.getEntry(alias, null);
			if (entry != null)
			{
				s_keyStore.deleteEntry(alias);
				s_dirty = true;
			}
			else
			{
				// certificate wasn't imported
				result = false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		return result;
	}
	
	// specific method to obtain Key Store entry from *.p12
	KeyStore.Entry getPFXEntry(byte[] buffer, String password)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableEntryException, InvalidKeySpecException
	{
		KeyStore.Entry result = null;
		
		InputStream is = new ByteArrayInputStream(buffer);
		// The container is loaded into its own PKCS12 store, separate from the shared one; a wrong
		// password makes load throw.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(is, password.toCharArray());
		Enumeration<String> aliases = ks.aliases();
		while (aliases.hasMoreElements())
		{
			String alias = aliases.nextElement();
			// Takes the first key entry in enumeration order and skips certificate-only entries;
			// with no key entry the result stays null.
			if (ks.isKeyEntry(alias))
			{
				result = ks.getEntry(alias, null);
				break;
			}
		}	
		
		return result;
	}
	
	// imports *.p12
	public boolean importCryptoKeysContainer(byte[] buffer, String password) throws Exception
	{
		boolean result = true;
		try
		{
			KeyStore.Entry entry = getPFXEntry(buffer, password);
			
			// If the container has no key entry, entry is null and this line throws, which is
			// rethrown to the caller.
			Certificate cert = ((KeyStore.PrivateKeyEntry)entry).getCertificate();		
			// The alias comes from the certificate's DER encoding, so importing that DER
			// certificate on its own maps to the same alias and the later of the two imports
			// returns false.
			String alias = getAlias(cert.getEncoded());
			
			KeyStore.Entry existEntry = s_keyStore.getEntry(alias, null);
			if (existEntry == null)
			{
				// The entry is stored with a PasswordProtection holding a null password.
				KeyStore.PasswordProtection param = new KeyStore.PasswordProtection(null);
				s_keyStore.setEntry(alias, entry, param);
				s_dirty = true;
			}
			else
			{
				// container is already imported
				result = false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		return result;
	}
	
	// deletes *.p12
	public boolean deleteCryptoKeysContainer(byte[] buffer, String password) throws Exception
	{
		boolean result = true;
		try
		{
			// Deleting needs the container and its password again, since the alias is derived from
			// the certificate inside it.
			KeyStore.Entry entry = getPFXEntry(buffer, password);
			
			Certificate cert = ((KeyStore.PrivateKeyEntry)entry).getCertificate();		
			String alias = getAlias(cert.getEncoded());
			
			KeyStore.Entry existEntry = s_keyStore.getEntry(alias, null);
			// Only a key entry is removed; a certificate-only entry under the same alias stays and
			// false is returned.
			if (existEntry != null && s_keyStore.isKeyEntry(alias))
			{
				s_keyStore.deleteEntry(alias);
				s_dirty = true;
			}
			else
			{
				// container is already deleted
				result = false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		return result;
	}
	
	// returns all 1C specific certificates (imported or with private key)
	public byte[][] getCertificates()
	{
		byte[][] result = null;
		try
		{
			Enumeration<String> aliases = s_keyStore.aliases();
			ArrayList<byte[]> buffer = new ArrayList<byte[]>();
			while (aliases.hasMoreElements())
			{
				String alias = aliases.nextElement();
				// The colon in the prefix stops name "ab" from matching aliases of "abc".
				if (alias.startsWith(m_name + ":"))
				{
					java.security.cert.Certificate cert = s_keyStore.getCertificate(alias);
					if (cert != null)
					{
						// Each matching certificate takes two slots, so two certificates give four
						// elements: the DER at even indexes and the key marker after it.
						buffer.add(cert.getEncoded());
						// 1C specific is empty if key presents and NULL otherwise
						buffer.add(s_keyStore.isKeyEntry(alias) ? new byte[0] : null);
					}
				}
			}
			// Exceptions leave result null, which differs from the empty array returned when
			// nothing matches.
			result = new byte[buffer.size()][];
			buffer.toArray(result);
		}
		catch (KeyStoreException e)
		{
			e.printStackTrace();
		}
		catch (CertificateEncodingException e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	// returns certificate by its thumbprint
	public byte[] findByThumbprint(byte[] buffer)
	{
		byte[] result = null;
		try
		{
			// The buffer is the raw 20-byte digest; hexifying it gives the lower-case suffix the
			// alias carries. The first match wins, and null means no match.
			String thumbprint = hexify(buffer);
		
			Enumeration<String> aliases = s_keyStore.aliases();
			while (aliases.hasMoreElements())
			{
				String alias = aliases.nextElement();
				if (alias.startsWith(m_name + ":") && alias.endsWith(thumbprint))
				{
					Certificate cert = s_keyStore.getCertificate(alias);
					result = cert.getEncoded();
					break;
				}
			}		
		}
		catch (KeyStoreException e)
		{
			e.printStackTrace();
		}
		catch (CertificateEncodingException e)
		{
			e.printStackTrace();
		}
		return result;		
	}
	
	// returns all certificates by serial number
	public byte[][] findBySerialNumber(byte[] buffer, String issuer)
	{
		byte[][] result = null;
		
		// A null or empty issuer turns off the issuer check.
		boolean checkIssuer = issuer != null && issuer.length() > 0;
		try
		{
			// BigInteger reads the bytes as signed big-endian, so {0x80} is -128 and does not
			// match serial 128 unless a leading zero byte is added. An empty buffer makes
			// BigInteger throw NumberFormatException, which is not caught here.
			BigInteger serialNumber = new BigInteger(buffer);
		
			Enumeration<String> aliases = s_keyStore.aliases();
			ArrayList<byte[]> arrayList = new ArrayList<byte[]>();
			while (aliases.hasMoreElements())
			{
				String alias = aliases.nextElement();
				if (alias.startsWith(m_name + ":"))
				{
					X509Certificate cert = (X509Certificate)s_keyStore.getCertificate(alias);
					if (cert != null && cert.getSerialNumber().equals(serialNumber))
					{
						// Case-sensitive substring match on the issuer DN string.
						if (!checkIssuer || cert.getIssuerDN().getName().contains(issuer))
						{
							arrayList.add(cert.getEncoded());
						}
					}
				}
			}	
			result = new byte[arrayList.size()][];
			arrayList.toArray(result);
		}
		catch (KeyStoreException e)
		{
			e.printStackTrace();
		}
		catch (CertificateEncodingException e)
		{
			e.printStackTrace();
		}
		return result;			
	}
	
	// returns all certificates whose subject name contains the given text
	public byte[][] findBySubject(String subject)
	{
		byte[][] result = null;
		try
		{
		
			Enumeration<String> aliases = s_keyStore.aliases();
			ArrayList<byte[]> arrayList = new ArrayList<byte[]>();
			while (aliases.hasMoreElements())
			{
				String alias = aliases.nextElement();
				if (alias.startsWith(m_name + ":"))
				{
					X509Certificate cert = (X509Certificate)s_keyStore.getCertificate(alias);
					if (cert != null)
					{
						// Case-sensitive substring test: an empty subject matches every
						// certificate, and a null one throws NullPointerException, which is not
						// caught here.
						if (cert.getSubjectDN().getName().contains(subject))
						{
							arrayList.add(cert.getEncoded());
						}
					}
				}
			}	
			result = new byte[arrayList.size()][];
			arrayList.toArray(result);
		}
		catch (KeyStoreException e)
		{
			e.printStackTrace();
		}
		catch (CertificateEncodingException e)
		{
			e.printStackTrace();
		}
		return result;			
	}

	// returns Signature instance to sign raw data
	public Signature createSignatureByCertificate(byte[] certBuffer, String algorithm, CryptoProvider prov)
			throws KeyStoreException, NoSuchAlgorithmException, InvalidKeyException, UnrecoverableEntryException	{
		
		Signature result = null;
		
		PrivateKey key = null;
		
		// The certificate bytes must be those hashed at import, which for containers is the DER
		// encoding.
		String thumbprint = getThumbprint(certBuffer);
		Enumeration<String> aliases = s_keyStore.aliases();
		while (aliases.hasMoreElements())
		{
			String alias = aliases.nextElement();
			if (alias.startsWith(m_name + ":") && alias.endsWith(thumbprint))
			{
				// getKey returns null for an entry holding only a certificate, and then no
				// Signature is created.
				key = (PrivateKey)s_keyStore.getKey(alias, "".toCharArray());
				break;
			}
		}
		try {
			if (key != null)
			{
				if (prov != null && prov.m_provider != null)
				{
					result = Signature.getInstance(algorithm, prov.m_provider);
				}
				else
				{
					result = Signature.getInstance(algorithm);
				}	
		       
				// Ready for the caller's update and sign calls. An unknown algorithm is printed
				// and gives null, while initSign errors reach the caller.
				result.initSign(key);
			}
		}
		catch(NoSuchAlgorithmException e){
			e.printStackTrace();
		}
		return result;
	}
	
	// verifies signature
	public static boolean vs(String dig_alg, String enc_alg,byte[] certbuffer, byte[] hash, byte[] rawData, byte[] signature, CryptoProvider prov)
	{
		Utils.trace("CryptoStore.verifySignature( " + dig_alg + ", " + enc_alg + " )");
		try
		{
			Provider provider =  prov != null ? prov.m_provider : null;				
			
			X509Certificate x509 = getX509Cert(certbuffer, provider);
			// For example "SHA256", "WITH" and "RSA" give "SHA256WITHRSA".
			String algorithm = dig_alg + "WITH" + enc_alg;
			Signature sig;
			if (provider != null)
			{
				sig = Signature.getInstance(algorithm, provider);	
			}
			else
			{
				sig = Signature.getInstance(algorithm);
			}
			
			Utils.trace("algorithm = " + algorithm);
			sig.initVerify(x509.getPublicKey());
			
			// rawData takes precedence; hash is used only when rawData is null, and goes through
			// the same update, so the algorithm digests it as data.
			if (rawData == null)
			{
				sig.update(hash);
			}
			else
			{
				sig.update(rawData);
			}
			boolean result = sig.verify(signature);
			Utils.trace("sig.verify(signature) = " + result);
			return result;
		}
		catch (Exception e)
		{
			// Any failure, such as bad certificate bytes or an unknown algorithm, returns false,
			// just as an invalid signature does.
			e.printStackTrace();
		}
		return false;		
	}

	// returns all certificates with private keys and puts the list of corresponding aliases into aliases[0]
	public byte[][] findAllWithPrivateKey(Object[] aliases){
		byte[][] result = null;
		try {
			Enumeration<String> allAliases = s_keyStore.aliases();
			ArrayList<byte[]> arrayList = new ArrayList<byte[]>();
			ArrayList<String> aliasesList = new ArrayList<String>();
			String alias;
		
			// No name prefix is checked, so key entries from every instance name are returned.
			while(allAliases.hasMoreElements()){
				alias = allAliases.nextElement();
				if (s_keyStore.isKeyEntry(alias))
				{
					X509Certificate cert = (X509Certificate)s_keyStore.getCertificate(alias);
					arrayList.add(cert.getEncoded());
					// The lists run in parallel: certificate i belongs to alias i, which
					// getKeyByAlias reads by the same index.
					aliasesList.add(alias);
				} 
			}
			// If an exception occurs first, null is returned and aliases[0] is not set.
			result = new byte[arrayList.size()][];
			arrayList.toArray(result);
			//указатель на массив строк следует передавать по другому, пока работаем с индексом массива 
			aliases[0] = aliasesList;
		} catch (Exception e){
			e.printStackTrace();
		}			
		return result;
	}
	
	// returns private key from client side entries pointed by index
	Object getKeyByAlias(Object[] aliases, int index)
	{
		PrivateKey result = null;
		// aliases must be the array filled by findAllWithPrivateKey; an index out of range throws
		// here, outside the try.
		String alias = ((ArrayList<String>)aliases[0]).get(index);
		try
		{
			// Any failure is printed and gives null.
			result = (PrivateKey)s_keyStore.getKey(alias, "".toCharArray());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
}
