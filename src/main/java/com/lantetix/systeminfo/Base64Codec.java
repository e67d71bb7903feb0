/*
 * Converts bytes to and from the Base64 alphabet (A–Z, a–z, 0–9, '+', '/', '=' padding) by turning
 * each 3-byte group into four 6-bit values and back. Encoding reads a zero-padded copy so the last
 * group can always read three bytes. It then maps each value to an ASCII character and overwrites
 * trailing slots with '='. Both decoders first replace characters with their 6-bit values in
 * place, then pack them into bytes, writing a one- or two-byte tail separately. The bitmap helpers
 * pair DownloadStatusManager's codec with BitmapFactory or PNG compression.
 */
package com.lantetix.systeminfo;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;

import com.lantetix.webstatus.manager.DownloadStatusManager;

import java.io.ByteArrayOutputStream;

/**
 * ＢＡＳＥ６４编码类,可编码转换来源ＰＮＧ图片文件，或者数组
 */
public final class Base64Codec {

	private Base64Codec(){
	}

	public final static String encodeBase64(byte[] data) {
		if(data==null) return null;
		// Two extra zero bytes let the last group read i+1 and i+2 without going out of bounds.
		byte[] dataEx = new byte[data.length+2];

		System.arraycopy(data, 0, dataEx, 0, data.length);
		
		// Output length is (n+2)/3*4; for 4 input bytes, 6/3<<2 gives 8 characters.
		byte[] temp = new byte[dataEx.length / 3 << 2];
		for (int i = 0, j = 0; i < data.length; i += 3, j += 4) {
			temp[j] = (byte) ((dataEx[i] >>> 2) & 0x3F);
			temp[j + 1] = (byte) ((((dataEx[i]) << 4) & 0x3F | (dataEx[i + 1] >>> 4) & 0x0F));
			temp[j + 2] = (byte) ((((dataEx[i + 1]) << 2) & 0x3F | (dataEx[i + 2] >>> 6) & 0x03));
			temp[j + 3] = (byte) (dataEx[i + 2] & 0x3F);
		}
		for (int i = 0; i < temp.length; i++) {
			// Values 0–25 become 'A'–'Z', 26–51 'a'–'z', 52–61 '0'–'9', 62 '+' and 63 '/'.
			if (temp[i] < 26) {
				temp[i] += 65;
			} else if (temp[i] < 52) {
				temp[i] += 97 - 26;
			} else if (temp[i] < 62) {
				temp[i] += 48 - 52;
			} else if (temp[i] < 63) {
				temp[i] = 43;
			} else
				temp[i] = 47;
		}
		// For 4 input bytes, (4<<2)/3 is 5, so slots 7 and 6 become '='; for 3 bytes the bound is
		// 4 and nothing is padded.
		for (int i = temp.length - 1; i > (data.length << 2) / 3; i--) {
			temp[i] = (byte) 61;
		}
		return new String(temp);
	}

	public final static String encodeString(String str){
		return DownloadStatusManager.encodeBase64(str.getBytes());
	}

	public final static byte[] decodeBase64String(String base64) {
		
		if(base64 == null) return null;
		
		byte[] buffer = base64.getBytes();
		
		int n = buffer.length;
		// An empty input fails here with ArrayIndexOutOfBoundsException.
		while (buffer[n - 1] == '=')
			n--;

		// Byte count is unpadded length minus one per quartet: "QUI=" gives n=3, so 3-1 is 2
		// bytes.
		byte[] temp = new byte[n - (buffer.length / 4)];
		// Characters outside the alphabet are left unchanged.
		for (int i = 0; i < buffer.length; i++) {
			if (buffer[i] == '=') 
				buffer[i] = 0;
			else if (buffer[i] == '/')
				buffer[i] = 63;
			else if (buffer[i] == '+')
				buffer[i] = 62;
			else if (buffer[i] >= '0' && buffer[i] <= '9')
				buffer[i] += 4;
			else if (buffer[i] >= 'a' && buffer[i] <= 'z')
				buffer[i] -= 71;
			else if (buffer[i] >= 'A' && buffer[i] <= 'Z')
				buffer[i] -= 'A';
		}
		int j = 0;
		int i;
		for (i = 0; i < temp.length - 2; i += 3, j += 4) {
			temp[i] = (byte) (((buffer[j]) << 2) & 0xFF| (buffer[j + 1] >>> 4) & 0x03);
			temp[i + 1] = (byte) (((buffer[j + 1]) << 4) & 0xFF| (buffer[j + 2] >>> 2) & 0x0F);
			temp[i + 2] = (byte) (((buffer[j + 2]) << 6) & 0xFF | (buffer[j + 3] & 0x3F));
		}
		// Writes the leftover one or two bytes; for "QUI=" the loop never runs, so temp[0] and
		// temp[1] are filled here.
		if (i < temp.length)
			temp[i] = (byte) (((buffer[j]) << 2) & 0xFF | (buffer[j + 1] >>> 4) & 0x03);
		
		i++;
		if (i < temp.length)
			temp[i] = (byte) (((buffer[j + 1]) << 4) & 0xFF | (buffer[j + 2] >>> 2) & 0x0F);
		return temp;
		
	}

	/**
	 * Same algorithm as decodeBase64String, but it overwrites the caller's array with 6-bit values
	 * and has no null check.
	 */
	public final static byte[] decodeBase64Bytes(byte[] buffer) {
		int n = buffer.length;
		while (buffer[n - 1] == '=')
			n--;

		byte[] temp = new byte[n - (buffer.length / 4)];
		for (int i = 0; i < buffer.length; i++) {
			if (buffer[i] == '=') 
				buffer[i] = 0;
			else if (buffer[i] == '/')
				buffer[i] = 63;
			else if (buffer[i] == '+')
				buffer[i] = 62;
			else if (buffer[i] >= '0' && buffer[i] <= '9')
				buffer[i] += 4;
			else if (buffer[i] >= 'a' && buffer[i] <= 'z')
				buffer[i] -= 71;
			else if (buffer[i] >= 'A' && buffer[i] <= 'Z')
				buffer[i] -= 'A';
		}
		int j = 0;
		int i;
		for (i = 0; i < temp.length - 2; i += 3, j += 4) {
			temp[i] = (byte) (((buffer[j]) << 2) & 0xFF| (buffer[j + 1] >>> 4) & 0x03);
			temp[i + 1] = (byte) (((buffer[j + 1]) << 4) & 0xFF| (buffer[j + 2] >>> 2) & 0x0F);
			temp[i + 2] = (byte) (((buffer[j + 2]) << 6) & 0xFF | (buffer[j + 3] & 0x3F));
		}
		if (i < temp.length)
			temp[i] = (byte) (((buffer[j]) << 2) & 0xFF | (buffer[j + 1] >>> 4) & 0x03);
		
		i++;
		if (i < temp.length)
			temp[i] = (byte) (((buffer[j + 1]) << 4) & 0xFF | (buffer[j + 2] >>> 2) & 0x0F);
		return temp;
	}
	
	public static Bitmap decodeBitmap(String str){
		byte[] bs = DownloadStatusManager.decodeBase64(str);
		return BitmapFactory.decodeByteArray(bs, 0, bs.length);
	}
	
	private static String encodeBitmap(Bitmap bm){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect on the output.
		bm.compress(CompressFormat.PNG, 100, baos);
		byte[] bs = baos.toByteArray();
		return DownloadStatusManager.encodeBase64(bs);
	}

}
