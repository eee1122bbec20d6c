/*
 * Renders a string as a QR code bitmap in a task and puts it into an ImageView. The task is run
 * with width and height as two Integer arguments. doInBackground hands them to encode2, which asks
 * ZXing for a matrix at exactly that size and paints set cells black and the rest white.
 * onPostExecute shows the result only if it is a usable bitmap.
 */
package me.papa.qr;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

import me.papa.task.BaseAsyncTask;

public class QrGenerator extends BaseAsyncTask{

    private String content;

    private ImageView imageView;

    public QrGenerator(ImageView imageView, String content) {
        this.content = content;
        this.imageView = imageView;
    }

    private Bitmap encode2(String content, int width, int height) {
        Bitmap bitmap = null;
        try {
            // Null or empty content yields null. An encoding failure is printed and also yields
            // null, so no image is shown rather than an exception being raised.
            if (content != null && !"".equals(content)) {
                if (content.length() < 1)
                    return null;
                // 配置参数
                Hashtable<EncodeHintType, Object> hst = new Hashtable<EncodeHintType, Object>();
                hst.put(EncodeHintType.CHARACTER_SET, "utf-8");

                // 生成二维矩阵,编码时指定大小,不要生成了图片以后再进行缩放,这样会模糊导致识别失败
                BitMatrix matrix = new QRCodeWriter().encode(content,
                        BarcodeFormat.QR_CODE, width, height, hst);
                // 二维矩阵转为一维像素数组,也就是一直横着排了
                int[] pixels = new int[width * height];

                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        if (matrix.get(x, y)) {
                            // Row-major index. For width 200, cell x=3, y=2 lands at 2*200+3 =
                            // 403.
                            pixels[y * width + x] = 0xff000000;
                        } else {
                            pixels[y * width + x] = 0xffffffff;
                        }
                    }
                }

                // ARGB_8888 matches the packed 32-bit opaque colors written above.
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            }
        } catch (WriterException ex) {
            ex.printStackTrace();
        }
        return bitmap;
    }

    protected Bitmap generateBitmap(Integer... params){
        return encode2(content, params[0], params[1]);
    }

    protected void showBitmap(Bitmap bitmap){
        // A null result from encode2, or a recycled bitmap, leaves the view unchanged.
        if (imageView != null && bitmap != null && !bitmap.isRecycled())
            imageView.setImageBitmap(bitmap);
    }

    @Override
    protected Object doInBackground(Object... args) {
        // args must be two Integers, width then height. Fewer arguments or other types throw here.
        return generateBitmap((Integer) args[0], (Integer) args[1]);
    }

    @Override
    protected void onPostExecute(Object result) {
        showBitmap((Bitmap)result);
    }
}
