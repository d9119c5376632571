/*
 * Renders text as a QR code bitmap and trims its blank border down to a 10-pixel margin.
 */
package com.fc.share.util;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Hashtable;

/**
 * 二维码生成器
 */
public class QrCodeGenerator {

    /**
     * 生成二维码
     *
     * @param text  生成二维码的文本
     * @param scale 二维码的尺寸
     * @return 生成出来的二维码图片
     * @throws WriterException 生成二维码异常
     */
    public static Bitmap createQrCode(String text, int scale) throws WriterException {
        // The highest error-correction level, plus UTF-8 so that non-ASCII text encodes.
        Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        // scale is both the width and the height in pixels. The matrix includes a blank border
        // around the modules.
        BitMatrix bitMatrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE,
                scale, scale, hints);
        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();
        int[] pixels = new int[width * height];
        // flag marks that the first dark pixel in row-major order has been found. Its x and y give
        // the widths of the left and top borders.
        boolean flag = false;
        int startX = 0;
        int startY = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (bitMatrix.get(x, y)) {
                    if (!flag) {
                        startY = y;
                        startX = x;
                        flag = true;
                    }
                    // Dark pixels become opaque black. The rest stay 0, which is fully
                    // transparent.
                    pixels[y * width + x] = 0xff000000;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        int w = 10; // 距离上下左右边缘的距离
        // Crops only when the border exceeds 10 px, cutting the same amount from each side.
        // Example: 300×300 with the first dark pixel at (30, 30) gives newX = newY = 20 and a
        // 260×260 bitmap from (20, 20).
        if (startX > w) {
            int newX = startX - w;
            int newY = startY - w;
            if (newX >= 0 && newY >= 0) {
                bitmap = Bitmap.createBitmap(bitmap, newX, newY, width - newX * 2, height - newY * 2);
            }
        }
        return bitmap;
    }

}
