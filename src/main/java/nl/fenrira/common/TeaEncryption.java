/*
 * Encrypts and decrypts byte arrays with TEA under a key derived once in the constructor.
 * encryptData pads the input, XORs each 8-byte block with the previous cipher block and runs it
 * through encipher. decryptData runs decipher and then the XOR, and strips the padding last. The
 * key array is the only state and is never written after construction.
 */
package nl.fenrira.common;

import java.security.MessageDigest;

/**
 * TEA (Wheeler and Needham): 64-bit blocks, 128-bit key, 32 rounds. The key is the MD5 hash of
 * the key text. Blocks are chained (CBC) from a zero start value, so the same input always gives
 * the same output; the database relies on that to query with encrypted values. The input is
 * padded to whole blocks with 1-8 bytes that each hold the pad length; an empty input stays empty.
 */
public class TeaEncryption {
	private static final int DELTA = 0x9E3779B9;
	private static final int ROUNDS = 32;
	/**
	 * The four big-endian words of the 16-byte MD5 digest; encipher mixes key[0] and key[1] into
	 * v0 and key[2] and key[3] into v1.
	 */
	private final int[] key = new int[4];

	public TeaEncryption(String keyText) {
		byte[] hash;
		try {
			hash = MessageDigest.getInstance("MD5").digest(keyText.getBytes("UTF-8"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		for (int i = 0; i < 4; i++) {
			key[i] = getInt(hash, i * 4);
		}
	}

	public byte[] encryptData(byte[] data) {
		if (data == null || data.length == 0) return new byte[0];
		// pad is always 1-8. For example, 13 bytes give 13 % 8 = 5 and pad 3, so 16 bytes come
		// out; 16 bytes give pad 8, so 24 come out.
		int pad = 8 - data.length % 8;
		byte[] out = new byte[data.length + pad];
		System.arraycopy(data, 0, out, 0, data.length);
		for (int i = data.length; i < out.length; i++) {
			out[i] = (byte) pad;
		}
		int c0 = 0, c1 = 0;
		int[] v = new int[2];
		// Blocks are encrypted in place in out, and c0/c1 carry the last cipher block into the
		// next round.
		for (int pos = 0; pos < out.length; pos += 8) {
			v[0] = getInt(out, pos) ^ c0;
			v[1] = getInt(out, pos + 4) ^ c1;
			encipher(v);
			c0 = v[0];
			c1 = v[1];
			putInt(out, pos, c0);
			putInt(out, pos + 4, c1);
		}
		return out;
	}

	/**
	 * Exact inverse of encryptData. Input that is not encrypted data (not whole blocks) comes back
	 * unchanged; bad padding is left on.
	 */
	public byte[] decryptData(byte[] data) {
		if (data == null || data.length == 0) return new byte[0];
		if (data.length % 8 != 0) return data.clone();
		byte[] out = new byte[data.length];
		int c0 = 0, c1 = 0;
		int[] v = new int[2];
		for (int pos = 0; pos < data.length; pos += 8) {
			v[0] = getInt(data, pos);
			v[1] = getInt(data, pos + 4);
			decipher(v);
			putInt(out, pos, v[0] ^ c0);
			putInt(out, pos + 4, v[1] ^ c1);
			// The chain value is the cipher block, so it is read from data; out already holds
			// plaintext at this position.
			c0 = getInt(data, pos);
			c1 = getInt(data, pos + 4);
		}
		int pad = out[out.length - 1];
		if (pad < 1 || pad > 8) return out;
		for (int i = out.length - pad; i < out.length; i++) {
			if (out[i] != pad) return out;
		}
		byte[] result = new byte[out.length - pad];
		System.arraycopy(out, 0, result, 0, result.length);
		return result;
	}

	private void encipher(int[] v) {
		int v0 = v[0], v1 = v[1], sum = 0;
		for (int i = 0; i < ROUNDS; i++) {
			sum += DELTA;
			v0 += ((v1 << 4) + key[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + key[1]);
			v1 += ((v0 << 4) + key[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + key[3]);
		}
		v[0] = v0;
		v[1] = v1;
	}

	private void decipher(int[] v) {
		// DELTA * ROUNDS wraps in int arithmetic to the same value that sum reaches after 32
		// additions in encipher. Each round then undoes v1 before v0, the reverse of encipher's
		// order.
		int v0 = v[0], v1 = v[1], sum = DELTA * ROUNDS;
		for (int i = 0; i < ROUNDS; i++) {
			v1 -= ((v0 << 4) + key[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + key[3]);
			v0 -= ((v1 << 4) + key[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + key[1]);
			sum -= DELTA;
		}
		v[0] = v0;
		v[1] = v1;
	}

	private static int getInt(byte[] b, int pos) {
		// & 0xff keeps each byte unsigned, so a negative byte does not sign-extend over the higher
		// bits.
		return ((b[pos] & 0xff) << 24) | ((b[pos + 1] & 0xff) << 16) | ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
	}

	private static void putInt(byte[] b, int pos, int value) {
		b[pos] = (byte) (value >>> 24);
		b[pos + 1] = (byte) (value >>> 16);
		b[pos + 2] = (byte) (value >>> 8);
		b[pos + 3] = (byte) value;
	}
}
