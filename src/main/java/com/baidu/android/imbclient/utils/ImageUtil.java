/*
 * Turns an image file into a small thumbnail, either as a Bitmap or as JPEG bytes.
 * getBitmapThumbnail first reads only the image size and derives a scale that fits the longer side
 * into 150 pixels. It then decodes a subsampled bitmap and passes it to compressImage, which may
 * resize it and re-encodes it as JPEG until it fits about 80 KB or the quality steps run out.
 * getByteThumbnailFromFile encodes that result once more at full quality.
 */
package com.baidu.android.imbclient.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class ImageUtil {
	
	private static final String TAG = "ImageUtil";
	
	public static final String IMAGE_UNSPECIFIED = "image/*";
	// 无
	public static final int NONE = 0;
	// 压缩图片
	public static final int PHOTOZOOM = 3;
	// 选择图片
	public static final int PHOTORESOULT = PHOTOZOOM + 1;
	private static float targetSize = 150;
	
	public static final int QUALITY_MIDDLE = 70;
	public static final int QUALITY_HIGH = 80;
	public static final int QUALITY_LOW = 60;

	/**
	 * 获得指定文件指定目标高度和宽度的图片
	 * 
	 * @param context
	 *            上下文
	 * @param picPath
	 *            文件路径
	 * @return Bitmap 图片
	 */
	public static Bitmap getBitmapThumbnail(Context context, String picPath) {
		Bitmap photoRSCObj = null;
		File file = new File(picPath);
		if (file.exists()) {
			try {
				BitmapFactory.Options bfoOption = new BitmapFactory.Options();
				bfoOption.inJustDecodeBounds = true;
				// 设置为ture只获取图片大小
				BitmapFactory.decodeFile(picPath, bfoOption);
				// Example: a 600x400 image gives 150/600 = 0.25. Images already within 150 pixels
				// get a scale of 1, so they are never enlarged.
				float scale = targetSize
						/ Math.max(bfoOption.outWidth, bfoOption.outHeight);
				if (scale > 1.0f) {
					scale = 1.0f;
				}

				bfoOption.inSampleSize = CompressPic.computeSampleSizeLarger(scale);

				// 返回缩小后的图片
				bfoOption.inJustDecodeBounds = false;

				bfoOption.inPreferredConfig = Bitmap.Config.ALPHA_8;
				photoRSCObj = compressImage(
						BitmapFactory.decodeFile(picPath, bfoOption), scale);
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "getBitmapThumbnail OutOfMemoryError", e);
				photoRSCObj = null;
			}

		} else
			Log.d(TAG, "The file does not exist!");

		return photoRSCObj;
	}

	private static Bitmap compressImage(Bitmap image, Float scale) {
		// A file that is not a decodable image gives no bitmap, and then no thumbnail.
		if (image == null) {
			return null;
		}
		// Resizing happens only when both sides of the decoded, possibly subsampled, bitmap exceed
		// 150.
		if(image.getWidth() > targetSize && image.getHeight() > targetSize) {
			image = CompressPic.resizeBitmapByScale(image, scale, true);
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		int options = 100;
		// The loop uses qualities 100, 40, 10, 5 and 1. The first pass repeats quality 100 because
		// the size test runs before it. After the fifth pass options reaches 0 and the loop stops,
		// so decs is never read past its end.
		int[] decs = { 60, 30, 5, 4, 1 };
		int i = 0;
		// 压缩到80KB以内
		while (baos.toByteArray().length / 1024 > 80 && options >= 1) {
			baos.reset(); // 重置baos即清空baos
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
			options = options - decs[i];
			i++;
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
		// The bitmap is decoded from the last JPEG pass, so it carries that pass's quality loss.
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
		return bitmap;

	}

	/**
	 * 从文件中读取一个缩略图的byte[]
	 * 
	 * @param context
	 *            上下文
	 * @param picPath
	 *            文件路径
	 * @return byte[] 图片数据
	 */
	public static byte[] getByteThumbnailFromFile(Context context,
			String picPath) {
		Bitmap bitmap = getBitmapThumbnail(context, picPath);
		if (bitmap != null) {
			return getBitmapByte(bitmap);
		}
		return null;
	}

	/**
	 * 根据Bitmap获取byte[]
	 */
	public static byte[] getBitmapByte(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		} else {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			try {
				out.flush();
				out.close();
			} catch (IOException e) {
				Log.e(TAG, "getBitmapByte IOException", e);
			}
			// Closing a ByteArrayOutputStream does not discard its data, so the bytes are returned
			// even if the catch runs.
			return out.toByteArray();
		}
	}

}
