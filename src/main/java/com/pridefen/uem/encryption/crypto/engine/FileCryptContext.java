package com.pridefen.uem.encryption.crypto.engine;

import com.pridefen.uem.encryption.crypto.cmkey.RsaKey;
import com.pridefen.uem.encryption.crypto.metadata.CryptionMetadata;
import com.pridefen.uem.encryption.crypto.metadata.FileAce;
import com.pridefen.uem.encryption.log.Log;

import java.lang.reflect.Array;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 
 * This is context that has all resources needed for file cryption
 *
 */
public class FileCryptContext {

	private Cipher cipher;
	private int blockSize;
	private SecretKeySpec secretKey;

	/**
	 * Decrypts encrypted file encryption key
	 * 
	 * @param mobileKey - RsaKey object that contains the asymmetric key
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	private byte[] decryptFek(FileAce encryptedFek, RsaKey mobileKey) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		byte reversedFek[] = new byte[encryptedFek.getData().length];	
		// fek bytes are stored in reversed order
		for (int j = 0; j < reversedFek.length; j++)
			reversedFek[j] = encryptedFek.getData()[reversedFek.length - 1 - j];

		Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsaCipher.init(Cipher.DECRYPT_MODE, mobileKey.getPrivKey());

		byte[] decryptedFek = rsaCipher.doFinal(reversedFek);
		return decryptedFek;
	}

	/**
	 * Encrypts file encryption key(FEK)
	 */
	private boolean encryptFek(FileAce encryCryptionKey, RsaKey mobileKey, byte[] plainFEK) {
		byte keyBuf[] = new byte[encryCryptionKey.getData().length - 11];// PKCS1 padding length is 11
		//first byte contains key length, followed by fek data, the rest stays zero
		keyBuf[0] = (byte) plainFEK.length;
		System.arraycopy(plainFEK, 0, keyBuf, 1, plainFEK.length);

		try {
			Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsaCipher.init(Cipher.ENCRYPT_MODE, mobileKey.getPubKey());

			byte[] output;
			try{
				output = rsaCipher.doFinal(keyBuf);
			}
			catch (ArrayIndexOutOfBoundsException ex){
				Log.e("pridefen.encryption", "ArrayIndexOutOfBoundsException in encryptFek: "+ ex.getLocalizedMessage());
				return false;
			}

			if (output != null) {
				if (encryCryptionKey.getData().length != output.length)
					return false;

				// fek bytes are stored in reversed order
				for (int j = 0; j < output.length; j++)
					encryCryptionKey.getData()[j] = output[output.length - j - 1];

				encryCryptionKey.setKeyInstalled(true);
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Extracts key(file encription key bytes) from metadata
	 */
	private byte[] extractKey(byte[] rawData, CryptionMetadata md, RsaKey mobileKey) {

		byte fileKeyLen = rawData[0];
		if (fileKeyLen == 0 || fileKeyLen > 512 || rawData.length < (fileKeyLen + 1))
			return null;

		byte[] fileKey = new byte[fileKeyLen];
		System.arraycopy(rawData, 1, fileKey, 0, fileKey.length);

		return fileKey;
	}


	/**
	 * Acquires file encryption\decryption key and prepares secretKey.
	 * In case of encryption generates new key
	 * 
	 * @param metadata - file cryption metadata structure
	 * @param existingEncrKey - Fek from metadata(used only for decryption)
	 * @param mobileKey - asymmetric key related to mobile device
	 * @return - true in case of success
	 */
	public boolean acquire(CryptionMetadata metadata, FileAce existingEncrKey,	RsaKey mobileKey) {
		
		blockSize = metadata.getCryptionBlockSize();
		
		if (existingEncrKey.isKeyInstalled()) {// decryption
			byte [] plainFek;
			try {
				plainFek = decryptFek(existingEncrKey, mobileKey);
			} catch (InvalidKeyException e) {
				Log.e("pridefen.encryption", "NoSuchPaddingException:"+ e.getLocalizedMessage());
				return false;			
			} catch (NoSuchAlgorithmException e) {
				Log.e("pridefen.encryption", "NoSuchPaddingException:"+ e.getLocalizedMessage());
				return false;
			} catch (NoSuchPaddingException e) {
				Log.e("pridefen.encryption", "NoSuchPaddingException:"+ e.getLocalizedMessage());
				return false;
			} catch (IllegalBlockSizeException e) {
				Log.e("pridefen.encryption", "IllegalBlockSizeException:"+ e.getLocalizedMessage());
				return false;
			} catch (BadPaddingException e) {
				Log.e("pridefen.encryption", "BadPaddingException:"+ e.getLocalizedMessage());
				return false;
			}catch (RuntimeException e) {
				Log.e("pridefen.encryption", "RuntimeException:"+ e.getLocalizedMessage());
				return false;
			}catch (Exception e) {
				Log.e("pridefen.encryption", "Exception:"+ e.getLocalizedMessage());
				return false;
			}

			if (plainFek != null) {
				byte [] fileKey = extractKey(plainFek, metadata, mobileKey);				
				if (fileKey != null) {
					if (metadata.getCryptionAlgorithm() == 1)
						this.secretKey = new SecretKeySpec(fileKey, "AES");
					if (metadata.getCryptionAlgorithm() == 3)
						this.secretKey = new SecretKeySpec(fileKey, "DESede");					
					randomizeByte(fileKey);
					return true;
				}
			}
			
		} else { // encryption phase(new key generation)
			KeyGenerator keyGen = null;
			try {
				if (1 == metadata.getCryptionAlgorithm()) {
					keyGen = KeyGenerator.getInstance("AES");
					keyGen.init(256);
				} else {
					keyGen = KeyGenerator.getInstance("DESede");
					keyGen.init(168);// 24 bytes length
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			byte[] output = keyGen.generateKey().getEncoded();

			if (output != null) {
				// creates encrypted FEK
				if (!encryptFek(existingEncrKey, mobileKey, output))
					return false;

				if (metadata.getCryptionAlgorithm() == 1)
					this.secretKey = new SecretKeySpec(output, "AES");
				if (metadata.getCryptionAlgorithm() == 3)
					this.secretKey = new SecretKeySpec(output, "DESede");
				randomizeByte(output);
				
				System.gc();
				return true;
			}
		}
		return false;
	}

	/**
	 * Initiates cipher for full cryption(left part of file)
	 */
	public boolean initCipherFull(CryptionMetadata metadata, boolean encryptionMode) {
		boolean fulfilled = false;
		if (metadata.getCryptionAlgorithm() == 1) {
			try {
				byte[] iv;
				if (encryptionMode) {
					cipher = Cipher.getInstance("AES/CBC/NoPadding");
					iv = new byte[this.cipher.getBlockSize()];								
					IvParameterSpec ivParams = new IvParameterSpec(iv);
					this.cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParams);
				}				
				else {
					cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
					iv = new byte[this.cipher.getBlockSize()];
					IvParameterSpec ivParams = new IvParameterSpec(iv);
					this.cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParams);
				}
				fulfilled = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		//initiates cipher for left part of file if algorithm is "3DES"  
		if (metadata.getCryptionAlgorithm() == 3) {
			try {
				if (encryptionMode)
					this.cipher = Cipher.getInstance("DESede/CBC/NoPadding");
				else 
					this.cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");

				fulfilled = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return fulfilled;
	}


	/**
	 * Encrypts/decrypts given buffer using block(blockSize) length parameter
	 * 
	 * @param buf - buffer about to be encrypted/decrypted
	 * @param size - buffer length
	 */
	public boolean translate_realy_silently(byte[] buf, int size, boolean encryptionMode) {
		byte[] arr;
		byte[] iv = new byte[this.cipher.getBlockSize()];

		int op = Cipher.ENCRYPT_MODE;
		IvParameterSpec ivParams = new IvParameterSpec(iv); //init vector for block cipher map

		if (encryptionMode) {				
			arr = new byte[this.getCryptionBlockSize()];
			
		} else {
			op = Cipher.DECRYPT_MODE;
			arr = new byte[this.getCryptionBlockSize() + this.cipher.getBlockSize()];

		}
		int ind;
		for (ind = 0; ind < size; ind += this.getCryptionBlockSize()) {
			try {					
				this.cipher.init(op, secretKey, ivParams);
				System.arraycopy(buf, ind, arr, 0, this.getCryptionBlockSize());
				byte[] ret = this.cipher.update(arr);
				if (ret!= null)
					System.arraycopy(ret, 0, buf, ind, ret.length);									
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}					
		}
		return true;
	}

	/**
	 * Randomizes sensitive buffer
	 * @param input - buffer whos bits must be randomized
	 */
	private void randomizeByte(byte[] input){
		Random rnd = new Random();
		byte[] random=new byte[input.length];
		rnd.nextBytes(random);
		for(int i=0;i<input.length;i++)
			Array.setByte(input, i, random[i]);
	}

	public int getCryptionBlockSize() {
		return blockSize;
	}

	
	/**
	 * Releases all allocated resources. Context should not be used after this call
	 */
	public void releaseResources() {		
		this.secretKey = null;
		this.cipher = null;	
	}
}
