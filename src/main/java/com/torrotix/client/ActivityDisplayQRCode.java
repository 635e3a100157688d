/*
 * Renders a QR code for the "code" string extra of the launching intent. onCreate inflates the
 * layout and calls initQrView. initQrView sets the title and posts a delayed task that encodes the
 * code with ZXing into a 400 by 400 bitmap. That task shows the bitmap and hides the progress
 * view.
 */
package com.torrotix.client;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

public class ActivityDisplayQRCode extends FragmentActivity {
	private void initQrView() {
		setTitleBar("扫描二维码");
		// The Handler is built on the main thread, so the task runs there 200 ms later, after the
		// screen with its progress view has had a chance to appear.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				String code = getIntent().getStringExtra("code");
				// createQrBitmap returns null for a missing or empty code or an encoding failure;
				// the image view then gets null, and the progress view is hidden anyway.
				Bitmap bm = createQrBitmap(code, 400, 400);
				ImageView qrCodeImage = (ImageView) findViewById(R.id.qrcode);
				qrCodeImage.setImageBitmap(bm);
				findViewById(R.id.process).setVisibility(View.GONE);				
			}
		}, 200);
	}
	
	/**
	 * 设置标题栏，包括返回键处理函数和标题
	 * @param title
	 */
	private void setTitleBar(String title) {
		View btnBack = findViewById(R.id.bar_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView titleText = (TextView) findViewById(R.id.bar_title);
		titleText.setText(title);
	}
	
	public Bitmap createQrBitmap(String qrCode, int w, int h) {
	        Bitmap bitmap = null;
	        try {
	            if (qrCode != null && !"".equals(qrCode) && qrCode.length() >= 1) {
	                // With UTF-8 as the character set, non-ASCII characters in the code are
	                // encoded as their UTF-8 bytes.
	                Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
	                // 字符转码格式设置
	                hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
	                // 二维码生成信息矩阵类
	                BitMatrix bitMatrix = new QRCodeWriter().encode(qrCode,
	                        BarcodeFormat.QR_CODE, w, h, hints);
	                // Pixels are stored row by row: pixel (x, y) sits at y*w + x. With w = 400,
	                // the point x = 3, y = 2 lands at index 803, which matches setPixels with a
	                // stride of w.
	                int[] pixels = new int[w * h];
	                for (int y = 0; y < h; y++) {
	                    for (int x = 0; x < w; x++) {
	                        if (bitMatrix.get(x, y))
	                            pixels[y * w + x] = Color.BLACK;// 填充自定义二维码颜色(黑色)
	                        else
	                            pixels[y * w + x] = Color.WHITE;// 填充自定义背景颜色(白色)
	                    }
	                }
	                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	                bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
	 
	            }
	        } catch (WriterException e) {
	            e.printStackTrace();
	        }
	        return bitmap;
	    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_display_qrcode);
		initQrView();
	}
}
