package fi.solnotec.licensing;

import android.util.Base64;

import fi.solnotec.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * General utility functions for cryptographic operations.
 */
public final class CryptUtils
{
	private static List<File> mIntermediateFiles = new LinkedList<File>();

	public static List<File> getIntermediateFiles()
	{
		return mIntermediateFiles;
	}


	public static final void generateDigest(String algorithm, byte[] salt, File infile, File outfile) throws IOException, FileNotFoundException, NoSuchAlgorithmException
	{
		byte[] inbytes = FileUtils.loadFile(infile);

		byte[] outbytes = generateDigest(algorithm, salt, inbytes);

		FileUtils.saveFile(outfile, outbytes, true);
		mIntermediateFiles.add(outfile);
	}

	public static final byte[] generateDigest(String algorithm, byte[] salt, byte[] inbytes) throws NoSuchAlgorithmException
	{
		MessageDigest md = MessageDigest.getInstance(algorithm);

		if (salt != null)
		{
			md.update(salt);
		}

		md.update(inbytes);

		if (salt != null)
		{
			// Rotate salt
			md.update(salt, 5, salt.length - 5);
			md.update(salt, 0, 5);
		}

		return md.digest();
	}

	public static final byte[] generateDigest(String algorithm, byte[] salt, byte[] inbytes, int offset, int length) throws NoSuchAlgorithmException
	{
		MessageDigest md = MessageDigest.getInstance(algorithm);

		if (salt != null)
		{
			md.update(salt);
		}

		md.update(inbytes, offset, length);

		if (salt != null)
		{
			// Rotate salt
			md.update(salt, 5, salt.length - 5);
			md.update(salt, 0, 5);
		}

		return md.digest();
	}

	public static final void encodeBase64(File infile, File outfile) throws Exception
	{
		mIntermediateFiles.clear();

		// Encode message
		byte[] outbytes = Base64.encode(FileUtils.loadFile(infile), Base64.DEFAULT);
		FileUtils.saveFile(outfile, outbytes, true);
		mIntermediateFiles.add(outfile);

	}

	public static final void decodeBase64(File infile, File outfile) throws Exception
	{
		mIntermediateFiles.clear();

		// Decode message
		byte[] outbytes = Base64.decode(FileUtils.loadFile(infile), Base64.DEFAULT);
		FileUtils.saveFile(outfile, outbytes, true);
		mIntermediateFiles.add(outfile);
	}


	public static Key decodeKey(String keyAlgorithm, File keyfile, int[] keyBitLength) throws FileNotFoundException, IOException, NoSuchAlgorithmException, InvalidKeySpecException
	{
		return decodeKey(keyAlgorithm, FileUtils.loadFile(keyfile), keyBitLength);
	}

	/**
	 * Tries both public and private key.
	 *
	 * @param keyAlgorithm  Algorithm name for key
	 * @param keybytes      Encoded key contents
	 * @param keyBitLength  Returned key length in bits, e.g. 2048 or 4096
	 *
	 * @return RSAPublicKey or RSAPrivateKey whichever fits the bytes
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 */
	public static Key decodeKey(String keyAlgorithm, byte[] keybytes, int[] keyBitLength) throws NoSuchAlgorithmException, InvalidKeySpecException
	{
		Key key;
		try
		{
			RSAPublicKey pubkey = decodePublicKey(keyAlgorithm, keybytes);
			if (keyBitLength != null)
			{
				keyBitLength[0] = pubkey.getModulus().bitLength();
			}
			key = pubkey;
		}
		catch (InvalidKeySpecException e)
		{
			RSAPrivateKey privkey = decodePrivateKey(keyAlgorithm, keybytes);
			if (keyBitLength != null)
			{
				keyBitLength[0] = privkey.getModulus().bitLength();
			}
			key = privkey;
		}

		return key;
	}

	public static final RSAPublicKey decodePublicKey(String keyAlgorithm, byte[] bytes) throws InvalidKeySpecException, NoSuchAlgorithmException
	{
		KeyFactory kf = KeyFactory.getInstance(keyAlgorithm);
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(bytes);
		RSAPublicKey pubkey = (RSAPublicKey)kf.generatePublic(keySpec);

		return pubkey;
	}

	public static final RSAPrivateKey decodePrivateKey(String keyAlgorithm, byte[] bytes) throws InvalidKeySpecException, NoSuchAlgorithmException
	{
		KeyFactory kf = KeyFactory.getInstance(keyAlgorithm);
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(bytes);
		RSAPrivateKey privkey = (RSAPrivateKey)kf.generatePrivate(keySpec);

		return privkey;
	}

	/**
	 * Runs encryption or decryption on the input file given the specified key.
	 * The algorithm parameter is like "RSA/ECB/PKCS1Padding", where RSA is the key algorithm, ECB is the mode and PKCS#1 padding is used.
	 *
	 * @param encrypt          True to encrypt, false to decrypt
	 * @param keyAlgorithm     Algorithm name for key, e.g. "RSA"
	 * @param cipherAlgorithm  Algorithm name for cipher, e.g. "RSA/ECB/PKCS1Padding"
	 * @param keyfile Key file
	 * @param infile Input file
	 * @param outfile Output file
	 *
	 * @throws InvalidKeySpecException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws BadPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static final void runCipher(boolean encrypt, String keyAlgorithm, String cipherAlgorithm, File keyfile, File infile, File outfile) throws InvalidKeySpecException, NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException, InvalidKeyException, IllegalBlockSizeException, FileNotFoundException, IOException
	{
		mIntermediateFiles.clear();

		int[] keyBitLength = new int[1];
		Key key = decodeKey(keyAlgorithm, keyfile, keyBitLength);

		byte[] inbytes = FileUtils.loadFile(infile);
		byte[] outbytes = runCipher(encrypt, key, keyBitLength[0], cipherAlgorithm, inbytes);

		FileUtils.saveFile(outfile, outbytes, true);
		mIntermediateFiles.add(outfile);
	}

	public static final byte[] runCipher(boolean encrypt, Key key, int keyBitLength, String cipherAlgorithm, byte[] inbytes) throws NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException, InvalidKeyException, IllegalBlockSizeException
	{
		Cipher cipher = Cipher.getInstance(cipherAlgorithm);

		int maxBlockSize = keyBitLength / 8; // Block size in bytes equals the key modulus size
		if (encrypt)
		{
			cipher.init(Cipher.ENCRYPT_MODE, key);
			maxBlockSize -= 11; // PKCS#1 padding takes 11 bytes of each block
		}
		else
		{
			cipher.init(Cipher.DECRYPT_MODE, key);
            // No extra space needed
		}

		return runCipher(cipher, inbytes, maxBlockSize);
	}

	/**
	 * Runs the cipher block by block, since RSA processes at most one block per call.
	 *
	 * @param cipher       Cipher
	 * @param bytes        Input bytes
	 * @param blockbytes   Block size
	 * @return             Ciphered output bytes
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	protected static final byte[] runCipher(Cipher cipher, byte[] bytes, int blockbytes) throws IllegalBlockSizeException, BadPaddingException
	{
		ByteArrayOutputStream results = new ByteArrayOutputStream();

		int inputindex = 0;
		while (inputindex < bytes.length)
		{
			if ((bytes.length - inputindex) < blockbytes)
			{
				blockbytes = bytes.length - inputindex;
			}

			byte[] resultbytes = cipher.doFinal(bytes, inputindex, blockbytes);
			inputindex += blockbytes;

			results.write(resultbytes, 0, resultbytes.length);
		}

		return results.toByteArray();
	}
}
