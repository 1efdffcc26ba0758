package com.tortavia.ims.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.tortavia.ims.bean.ImageDetails;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Scales pictures and encodes them as URL-safe Base64 JPEG text for the server and for messages.
 */
public class ImageUtil {

	private static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
	}

	private static byte[] jpeg(Bitmap src, int width, int height, int quality) {
		Bitmap scaled = src;
		if (width == height) {
			float scale = Math.min((float) width / src.getWidth(), (float) height / src.getHeight());
			width = Math.max(1, Math.round(src.getWidth() * scale));
			height = Math.max(1, Math.round(src.getHeight() * scale));
		}
		if (width != src.getWidth() || height != src.getHeight()) {
			scaled = Bitmap.createScaledBitmap(src, width, height, true);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
		return out.toByteArray();
	}

	public static ImageDetails encodeImage(Context context, Bitmap src, String path, int width, int height, int quality) {
		byte[] data = jpeg(src, width, height, quality);
		ImageDetails imageDetails = new ImageDetails();
		imageDetails.setImagePath(path);
		imageDetails.setEncodingString(encode(data));
		imageDetails.setSize(data.length / 1024);
		return imageDetails;
	}

	/**
	 * The picture file as it is stored, so that the same file always gives the same text.
	 */
	public static String getEncodeImage(Bitmap src, String path) {
		File file = new File(path);
		try (FileInputStream in = new FileInputStream(file)) {
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			return encode(data);
		} catch (Exception e) {
			return encode(jpeg(src, src.getWidth(), src.getHeight(), 100));
		}
	}

	public static String getEncodedThumbnail(Context context, Bitmap src, String path, int width, int height, String fallback) {
		if (src == null) {
			return fallback;
		}
		try {
			return encode(jpeg(src, width, height, 50));
		} catch (Exception e) {
			return fallback;
		}
	}
}
