package de.symetix.mappecc.crypt;

import net.iharder.Base64;
import de.symetix.mappecc.util.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES3 en/decryption utility methods.
 *
 */
public class CryptUtils {
	/** 
	 * the cipher for encoding 
	 * e.g. DES3
	 */
	private static final String CIPHER_ALGORITHM = "DESede/ECB/PKCS5Padding";
	/**
	 * cipher algorithm/mode for encoding 
	 * e.g. DESede
	 */
	private static final String CIPHER_KEY_ALGORITHM = "DESede"; 

	/** "utf-8" */
	private static final String STRING_ENCODING = "utf-8";
	/** name of the hash algorithm for computing password hashs */
	private static final String HASH_ALGORITHM = "SHA-1";

	/**
	 * Private constructor to avoid instantiation.
	 */
	private CryptUtils() {
	}

// -------------------------------------------------------------------------
// Hex encoding
// -------------------------------------------------------------------------

	/**
	 * Convert the given bytes into an string in hex encoding.
	 * 
	 * @param encrypted
	 *            the bytes to be converted into an string in hex encoding.
	 * @return the converted String.
	 */
	public static String toHexString(byte[] encrypted) {
		String res;

		if (encrypted == null) {
			res = null;
		}
		else {
			// Encrypted is transformed into string here
			StringBuilder wrk = new StringBuilder(encrypted.length * 2);
			for (byte b : encrypted) {
				appendHexStr(wrk, b);
			}

			res = wrk.toString();
		}

		return res;
	}

	/**
	 * Append the given byte as string to the given builder.
	 * <br/>Helper method for {@link #toHexString(byte[])}
	 * 
	 * @param wrk
	 *            the String builder to append to.
	 * @param b
	 *            the byte to be appended to wrk.
	 */
	private static void appendHexStr(StringBuilder wrk, byte b) {
		String temp = Integer.toHexString(b & 0xff);
		if (temp.length() < 2) {
			wrk.append("0");
		}
		wrk.append(temp);
	}

	/**
	 * Convert the given String containing a hex bytes into an byte[].
	 * 
	 * @param str
	 *            the string to be converted into a byte array
	 * @return the bytes stored in the given hex String.
	 * @throws CryptoException on errors
	 */
	public static byte[] fromHexString(String str) throws CryptoException {
		byte[] res;

		if (str == null) {
			res = null;
		}
		else if (str.length() % 2 != 0) {
			throw new CryptoException("Illegal encrypted string length.");
		}
		else {
			res = new byte[str.length() / 2];
	
			for (int i = 0; i < res.length; i++) {
			    try {
			    	res[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
				}
			    catch (NumberFormatException err) {
			    	
			    	throw new CryptoException(err);
				} 
			    
			}
		}

		return res;
	}

// -------------------------------------------------------------------------
// Encoder/decoder retrieval
// -------------------------------------------------------------------------

	/**
	 * Create a Cipher for the given key and encoding or decoding.
	 * 
	 * @param keyHexStr
	 *            the encryption key, hex encoded.
	 * @param cipherMode
	 *            the operation mode to be used. 
	 * @return the Cipher. Maybe null.
	 * @throws NoSuchAlgorithmException
	 *             if the algorithm is not found
	 * @throws NoSuchPaddingException if the padding scheme is not found
	 * @throws InvalidKeyException
	 *             if the passphrase is not valid
	 * @throws CryptoException on errors
	 */
	private static Cipher getCipher(String keyHexStr, int cipherMode) throws NoSuchAlgorithmException, NoSuchPaddingException,
	        InvalidKeyException, CryptoException {
		Cipher cipher = null;

		if (!StringUtils.isNullOrEmpty(CIPHER_ALGORITHM)) {
			// Create the cipher
	        cipher = Cipher.getInstance(CIPHER_ALGORITHM);

	        // Assign the key to the cipher
	        cipher.init(cipherMode, getCryptoKey(keyHexStr));
		}
		
		return cipher;
	}

	/**
	 * Create a Key object for the given key string.
	 * 
	 * @param keyHexStr
	 *            the key as hex encoded string
	 * @return the according Key object.
	 * @throws CryptoException on errors
	 */
	private static Key getCryptoKey(String keyHexStr) throws CryptoException {
		byte[] raw = fromHexString(keyHexStr);
        Key skeyspec = new SecretKeySpec(raw, CIPHER_KEY_ALGORITHM);
        
		return skeyspec;
	}

// -------------------------------------------------------------------------
// Encryption
// -------------------------------------------------------------------------
	
	/**
	 * Encrypt the given String with the given key.
	 * 
	 * @param keyHexStr
	 *            the key encrypting the given text. hex encoded
	 * @param text
	 *            the text to be encrypted.
	 * @param encoding
	 *            the encoding used for encoding the encrypted data
	 * @return the encrypted text
	 * @throws CryptoException on errors
	 */
	public static String encrypt(String keyHexStr, String text, ByteEncoding encoding) throws CryptoException {
		String res;

		if (text == null) {
			res = null;
		}
		else {
			res = text;

			try {
				Cipher cipher = getCipher(keyHexStr, Cipher.ENCRYPT_MODE);

				if (cipher != null) {
					byte[] bytes;
					try {
						bytes = text.getBytes(STRING_ENCODING);
					}
					catch (UnsupportedEncodingException err) {
						throw new RuntimeException(err);
					}
					
			        // Encrypt the cleartext
					byte[] encrypt = cipher.doFinal(bytes);
					
					res = encode(encrypt, encoding);
				}
			}
			catch ( InvalidKeyException err) {
				throw new CryptoException(err);
			}
			catch ( NoSuchAlgorithmException err) {
				throw new CryptoException(err);
			}
			catch (NoSuchPaddingException err) {
				throw new CryptoException(err);
			}

			catch (IllegalBlockSizeException err) {
				throw new CryptoException(err);
			}
			catch (BadPaddingException err) {
				throw new CryptoException(err);
			}
		}
		
		return res;
	}

	/**
	 * encode the given data.
	 * 
	 * @param bytes
	 *            the bytes to be encoded
	 * @param encoding
	 *            to be used encoding algorithm
	 * @return the encoded bytes
	 */
	private static String encode(byte[] bytes, ByteEncoding encoding) {
		String res;

		if (bytes == null) {
			res = null;
		}
		else {
			switch (encoding) {
				case Base64:
					res = Base64.encodeBytes(bytes);
				break;

				case Hex:
					res = toHexString(bytes);
				break;

				default:
					throw new UnsupportedOperationException();
			}
		}
		
		return res;
	}

// -------------------------------------------------------------------------
// Key creation from password
// -------------------------------------------------------------------------

	/**
	 * Create an encryption key for the given password.
	 * 
	 * @param password
	 *            the password to be used for key creation
	 * @return a key for encryption. hex encoded
	 * @deprecated use {@link #createKey(String)} instead
	 */
	@Deprecated
	public static String createKeyDeprecated(String password) {
	
		if (password == null) {
            throw new IllegalArgumentException();
        }
		else {

		String res;
		
		byte[] bits = password.getBytes();

		// Seed the random generator with the password. A DESede key needs 24 bytes.
		SecureRandom sr = new SecureRandom(bits);
		res = generateSecureKey(sr);
		
		return res;
		}
	} // createKeyDeprecated

	/**
	 * Create an encryption key for the given password.
	 * 
	 * @param password
	 *            the password to be used for key creation
	 * @return a key for encryption. hex encoded
	 */
	public static String createKey(String password) {
		if (password == null) {
            throw new IllegalArgumentException();
        }
		else {
	        byte[] keyBaseAsByte1 = buildHashBytes(password);
	        byte[] keyBaseAsByte2 = copyOfArray(keyBaseAsByte1, 24);
	        String res = toHexString(keyBaseAsByte2); 
	
			return res;
		}
	}
	
	/**
	 * Create a new array of the desired length.
	 * The given input array is inserted into the new array.
	 * In case the new array is too small the given array is truncated.
	 * In case the new array is oversized it is filled with zeros.
	 * 
	 * @param src the values to be inserted into the resulting array.
	 * @param size the size of the resulting array.
	 * @return the new array
	 */
	private static byte[] copyOfArray(final byte[] src, int size) {
		
		byte res[] = new byte[size];

		// copy all bytes of input, but the a maximum of size
		int min = Math.min(size, src.length); 
		for (int i = 0; i < min; i++ ) {
			res[i] = src[i] ;
		}
		
		return res;
	}
	
// -------------------------------------------------------------------------
// Decryption
// -------------------------------------------------------------------------

	/**
	 * Decrypt the given String with the given key.
	 * 
	 * @param keyHexStr
	 *            the key decrypting the given text. hex encoded.
	 * @param text
	 *            the text to be decrypted
	 * @param encoding
	 *            the encoding used for the data
	 * @return the decrypted text
	 * @throws CryptoException on errors
	 */
	public static String decrypt(String keyHexStr, String text, ByteEncoding encoding) throws CryptoException {
		String res;

		if (text == null) {
			res = null;
		}
		else {
			res = text;

			try {
				// Initialize the same cipher for decryption
				Cipher cipher = getCipher(keyHexStr, Cipher.DECRYPT_MODE);
				
				if (cipher != null) {
					// Decrypt the ciphertext
					byte[] encrypted = decode(text, encoding); 
			        byte[] decrypted = cipher.doFinal(encrypted);
			        try {
						res = new String(decrypted, STRING_ENCODING);
					}
			        catch (UnsupportedEncodingException err) {
						throw new RuntimeException(err);
					}
				}
	       	}	
			catch (IllegalBlockSizeException err) {
				throw new CryptoException(err);
			}
			catch (BadPaddingException err) {
				throw new CryptoException(err);
			}
			catch (InvalidKeyException err) {
				throw new CryptoException(err);
			}

			catch (NoSuchAlgorithmException err) {
				throw new CryptoException(err);
			}
			catch (NoSuchPaddingException err) {
				throw new CryptoException(err);
			}
		}
		
		return res;
	}

	/**
	 * Decode the given data
	 * 
	 * @param text
	 *            the text to be decoded
	 * @param encoding
	 *            the used encoding algorithm
	 * @return the decoded bytes
	 * @throws CryptoException on errors
	 */
	private static byte[] decode(String text, ByteEncoding encoding) throws CryptoException {
		byte[] res;

		if (text == null) {
			res = null;
		}
		else {
			switch (encoding) {
				case Base64:
					try {
						res = Base64.decode(text);
					}
					catch (IOException | IllegalArgumentException err) {
						throw new CryptoException(err);
					}
		        break;

				case Hex:
					res = fromHexString(text);
		        break;

				default:
					throw new UnsupportedOperationException();
			}
	    }
	   
		return res;
	} 
	
// -------------------------------------------------------------------------
// Secure Key Generation
// -------------------------------------------------------------------------

	/**
	 * Generate a secure key encrypting the outcoming hashes.
	 * Caution: this will not create the same key on each call.
	 * 
	 * @return the key as hex encoded string
	 */
	public static String generateSecureKey() {
		
		SecureRandom sr = new SecureRandom();
		
		return generateSecureKey(sr);
	}

	/**
	 * Generate a secure key encrypting the outcoming hashes.
	 * Caution: the given SecureRandom instance has to provide
	 * an common and predictable behaviour on each call.
	 * 
	 * @param sr the Instance produceing the key.
	 * @return the key as hex encoded string
	 */
	private static String generateSecureKey(SecureRandom sr) {
		byte[] cryptKey = new byte[24];
		sr.nextBytes(cryptKey);
		String res = toHexString(cryptKey);
		
		return res;
	}

	
// -------------------------------------------------------------------------
// Hash value computation for password hashes
// -------------------------------------------------------------------------

	/**
	 * Build a (hex encoded) Hash of the given String.
	 * 
	 * @param text
	 *            the text for which the hash value has to be created.
	 * @return the Hash as hex encoded string.
	 */
	public static String buildHash(String text) {
		byte[] encrypted = buildHashBytes(text);
		String res = toHexString(encrypted);

		return res;
	}
	
	/**
	 * Build a Hash of the given String.
	 * 
	 * @param text
	 *            the text for which the hash value has to be created.
	 * @return the Hash as byte array.
	 */
	private static byte[] buildHashBytes(String text) {
		byte[] res;

		if (text == null) {
			res = null;
		}
		else  if (HASH_ALGORITHM == null) {
			try {
				res = ("-plain-" + text).getBytes(STRING_ENCODING);
			}
			catch (UnsupportedEncodingException err) {
				throw new RuntimeException();
			}
	    }
		else {
			MessageDigest digester;
			try {
				digester = MessageDigest.getInstance(HASH_ALGORITHM);
			}
			catch (NoSuchAlgorithmException err) {
				throw new RuntimeException(err);
			}

			digester.update(text.getBytes());
			res = digester.digest();
		}

		return res;
	}
	
// ----------
// Exceptions
// -------------------------------------------------------------------------

	/**
	 * Exceptions thrown by the Crypt Utils.
	 *
	 */
	public static class CryptoException extends Exception {

	    private static final long serialVersionUID = 1L;
	
	    /**
	     * Default constructor.
	     */
	    public CryptoException() {
	        super();
	    }
	
	   /**
	    * Constructor which considers a message and a cause.
	    * 
	    * @param message
	    *          the error message.
	    * @param throwable
	    *          an optional cause.
	    */
	    public CryptoException(final String message, final Throwable throwable) {
	        super(message, throwable);
	    }
	    
	   /**
	    * Constructor which considers a message but no cause.
	    * 
	    * @param message
	    *          the error message.
	    */
	    public CryptoException(final String message) {
	        super(message);
	    }
	    
	   /**
	    * Constructor which considers a cause but defaults the message.
	    * 
	    * @param throwable
	    *          the underlying exception.
	    */
	    public CryptoException(final Throwable throwable) {
	        super(throwable);
	    }
	}
}
