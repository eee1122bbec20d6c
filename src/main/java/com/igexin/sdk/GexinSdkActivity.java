/*
 * Shows a pushed message either as a native alert dialog or as a full-screen WebView page,
 * depending on the "action" extra of the launching intent. onStart reads the message ids and
 * payload from the intent's extras every time the activity starts, then builds whichever UI the
 * action names. onCreate and onConfigurationChanged copy the display size into iw.z and iw.y, and
 * the popup image scaling reads those values. For the dialog form, onPause broadcasts an intent
 * carrying the group, message and next-action ids, unless flag l has been cleared through c(...)
 * first.
 */
package com.igexin.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;

import com.igexin.sdk.aidl.GexinMsgService;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.ec;
import unnamed.fd;
import unnamed.ge;
import unnamed.hf;
import unnamed.id;
import unnamed.ig;
import unnamed.il;
import unnamed.im;
import unnamed.in;
import unnamed.iw;
import unnamed.ja;
import unnamed.jh;
import unnamed.ll;

public class GexinSdkActivity extends Activity {
	
	public static int a = 1;
	private WebView n;
	private AlertDialog.Builder j;
	private in o;
	private il h;
	private im p;
	private Dialog k;
	/**
	 * Holds the "action" extra; "popup" and "popupweb" select the UI in onStart, and onPause and
	 * onDestroy act only on "popup".
	 */
	String c;
	private String i;
	private String m;
	private String e;
	private String f;
	private String g;
	String b;
	/**
	 * Starts true and is only cleared by c(...); while true, onPause sends the popup broadcast.
	 */
	private boolean l = true;
	Context d;
		
	/**
	 * Static bridge to the private intent builder, so code holding an instance can build the same
	 * broadcast.
	 */
	public static Intent a(GexinSdkActivity activity,
			String groupId, String msgId, String nextActionId) {
		return activity.a(groupId, msgId, nextActionId);
	}
	
	/**
	 * The intent's action is this app's package name and its data is the bare "package:" Uri;
	 * nextActionId must be a decimal integer string, because Integer.valueOf parses it before it
	 * is stored as an int extra.
	 */
	private Intent a(String gId, String mId, String nextActionId) {
		Uri uri = Uri.parse("package:");
		Intent intent = new Intent(this.getPackageName(), uri);
		Bundle bundle = new Bundle();
		bundle.putString("groupId", gId);
		bundle.putString("msgId", mId);
		bundle.putString("jsonobjstr", b);
		bundle.putInt("nextActionId", Integer.valueOf(nextActionId));
		intent.putExtras(bundle);
		return intent;
	}
	
	/**
	 * Decodes Base64 text into a Bitmap by hand, four characters at a time, and returns null on
	 * any failure: a bad character, misplaced padding, a trailing partial group, or bytes
	 * BitmapFactory cannot decode.
	 */
	private static Bitmap a(String base64Str) {
		// 将base64的字符串形式转换成byte[]形式
		char[] chars = base64Str.toCharArray();
		Bitmap decodedBmp = null;
		try {
			byte[] decodedBytes = null;
			if (chars != null && chars.length != 0) {
				// Initial capacity is half the character count; the decoded length is about three
				// quarters of it, so the stream may grow once.
				ByteArrayOutputStream bs = new ByteArrayOutputStream(chars.length >> 1);
				char[] base64a = new char[4];
				int i = 0, index = 0;
				// Each pass of the outer loop fills one four-character group, with index counting
				// the characters collected so far.
				while (i < chars.length) {
					index = 0;
					while (i < chars.length) {
						char c = chars[i++];
						// Only alphabet characters and '=' go into the group; CR and LF are
						// dropped, and anything else aborts the decode.
						if (("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
								.indexOf(c) != -1) || (c == '=')) {
							base64a[index++] = c;
						}
						else if (c==13 || c==10) {
							// line breaks are skipped
						}
						else{
							throw (new IOException("bad BASE 64 In->"));
						}
						if (index >= 4) {
							int pos = i;
							boolean end = false;
							// Once an '=' is seen, every later character in the group must also be
							// '=', so "A=B=" throws while "AB==" passes.
							for (int j = 0; j < 4; j++) {
								if ((base64a[j] != '=') && (end)) {
									throw (new IOException("bad BASE 64 In->"));
								}
								if ((!end) && (base64a[j] == '=')) {
									end = true;
								}
							}
							// The group yields 3 bytes, 2 if it ends in one '=', and 1 if it ends
							// in two; a padded group must also be the last one, with only CR or LF
							// after it.
							int len_ = 3;
							if (base64a[3] == '=') {
								len_--;
								while (pos < chars.length && (chars[pos] == 13 || chars[pos] == 10)) {
									pos++;
								}
								if (pos < chars.length) {
									throw (new IOException("bad BASE 64 In->"));
								}
								if (base64a[2] == '=') {
									len_--;
								}
							}
							pos = 0;
							// Packs the four 6-bit alphabet indexes into a 24-bit int, high bits
							// first. For "AB==", A is 0 and B is 1, so pos is 1 << 12 = 4096, and
							// the single byte written is (4096 >>> 16) & 0xFF = 0.
							for (int j = 0; j < 4; j++) {
								if (base64a[j] != '=') {
									pos |= ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
											.indexOf(base64a[j])) << (3 - j) * 6;
								}
							}
							for (int j = 0; j < len_; j++) {
								bs.write(pos >>> (2 - j) * 8 & 0xFF);
							}					
							break;
						}
					}
					// One to three characters left over at the end cannot form a group, so they
					// are rejected.
					if ((index > 0) && (index < 4)) {
						throw (new IOException("bad BASE 64 In->"));
					}
				}
				bs.flush();
				decodedBytes = bs.toByteArray();
				bs.close();
			}
			// For an empty string decodedBytes stays null, so this call throws and the catch below
			// returns null.
			decodedBmp = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
		} catch (Exception e) {
			e.printStackTrace();
			decodedBmp = null;
		}
		
		return decodedBmp;
	}

	/**
	 * Returns f, the "groupid" extra read in onStart.
	 */
	public static String a(GexinSdkActivity gexinActivity) {
		return gexinActivity.f;
	}

	public static String b(GexinSdkActivity gexinActivity) {
		return gexinActivity.e;
	}
	
	public static String d(GexinSdkActivity gexinActivity) {
		return gexinActivity.g;
	}
	
	public static WebView e(GexinSdkActivity gexinActivity) {
		return gexinActivity.n;
	}
	
	/**
	 * Clears l so that a later onPause skips the popup broadcast; it always returns false.
	 */
	public static boolean c(GexinSdkActivity gexinActivity) {
		gexinActivity.l = false;
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		// Re-reads the display size after rotation, so a dialog built later scales its image to
		// the new dimensions.
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		iw.z = dm.heightPixels;
		iw.y = dm.widthPixels;
		ll.b("ConfigurationChanged", "ConfigurationChanged OK");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				android.R.drawable.ic_dialog_info);		
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		iw.z = dm.heightPixels;
		iw.y = dm.widthPixels;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		ja.p = getFilesDir();
		
		d = getApplicationContext();
	}

	@Override
	public void onDestroy() {
		ll.b("test", "onDestroy");
		if (c.equals("popup")) {
			if (k != null) {
				k.dismiss();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if(c.equals("popup")){
			// Arguments go in the builder's order: group id, message id, then the next-action id
			// taken from "doactionid".
			Intent intent = a(f, e, g);
			if(l)
				sendBroadcast(intent);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Extras are re-read on every start, so the fields always reflect the intent currently
		// returned by getIntent.
		e = extras.getString("msgid");
		f = extras.getString("groupid");
		c = extras.getString("action");
		g = extras.getString("doactionid");
		b = extras.getString("jsonobjstr");
		
		if (c.equals("popup")) {
			i = extras.getString("img");
			m = extras.getString("imgname");
			h = (il) extras.getSerializable("popupBean");
			j = new AlertDialog.Builder(this)
					.setTitle(h.a())
					.setMessage(h.b());
			// An empty "img" extra means the dialog has no image.
			if (!i.equals("")) {
				ImageView popupImageView = new ImageView(this);

				Bitmap bmp = null;
				// An http URL is not fetched here; the image is read from a file already at
				// iw.E/<groupid>/<imgname>. If that file is missing, bmp stays null and the dialog
				// shows no image. Any other value is decoded as Base64.
				if (i.startsWith("http://")) {					
					String picName = iw.E + "/" + f + "/" + m;		
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(picName);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}			
					if(fis != null) {
						bmp = BitmapFactory.decodeStream(fis);
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				else
					bmp = a(i);

				if (bmp != null) {
					int w = bmp.getWidth();
					int bmpHeight = bmp.getHeight();

					// Worked example: on an 800-pixel-high, 480-pixel-wide display, a 700×700
					// bitmap gets h_scale = (800/800)·350/700 = 0.5 and w_scale =
					// (480/480)·350/700 = 0.5.
					double h_scale = ((double) iw.z / (double) (800)) * 350 / (double) bmpHeight;
					double w_scale = ((double) iw.y / (double) (480)) * 350 / (double) w;
					float scale = 0;

					// Together the four branches pick the smallest of 1, h_scale and w_scale, so
					// an image is shrunk to fit and never enlarged; the example above is drawn at
					// 350×350.
					if (h_scale >= 1 && w_scale >= 1)
						scale = 1;
					else if (h_scale >= 1 && w_scale < 1)
						scale = (float) w_scale;
					else if (h_scale < 1 && w_scale >= 1)
						scale = (float) h_scale;
					else if (h_scale < 1 && w_scale < 1)
						scale = h_scale > w_scale ? (float) w_scale
								: (float) h_scale;

					Matrix matrix = new Matrix();
					matrix.postScale(scale, scale);

					Bitmap new_b = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
							bmp.getHeight(), matrix, true);

					popupImageView.setImageBitmap(new_b);
					popupImageView.setMaxHeight(0);
					popupImageView.setMinimumHeight(0);
					j.setView(popupImageView);
				}
			}

			// The first three entries of the bean's list become the positive, neutral and negative
			// buttons, in that order; any entries beyond three are ignored.
			if (h.c().size() > 0) {
				id badvs = (id) h.c().get(0);
				j.setPositiveButton(badvs.a(),
						new ec(this, h));
			}
			if (h.c().size() >= 2) {
				id
						badvs = (id) h.c().get(1);
				j.setNeutralButton(badvs.a(),
						new fd(this, h));
			}
			if (h.c().size() >= 3) {
				id
						badvs = (id) h.c().get(2);
				j.setNegativeButton(badvs.a(),
						new ge(this, h));
			}

			// onStart runs again each time the activity comes back, so the earlier dialog is
			// dismissed before a new one replaces it in k.
			if (k != null) {
				k.dismiss();
			}
			k = j.create();		
			k.show();

			k.setOnKeyListener(new hf(this));
		} else if (c.equals("popupweb")) {
			p = (im) extras.getSerializable("popupWebBean");

			ll.e("showWebDialog", "intent = "+ intent.toString());
			ll.c("GexinSdk", "GexinSdkActivity showWebDialog()...");
			
			// The WebView fills the whole activity; its page events and key presses go to ig and
			// jh, both built with this activity.
			n = new WebView(getApplicationContext());
			setContentView(n);
			
			n.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			n.setWebViewClient(new ig(this));
			n.setOnKeyListener(new jh(this));
			n.getSettings().setJavaScriptEnabled(true);
			
			// These read the same extras as the top of onStart, so e and f keep their values.
			Bundle args = intent.getExtras();
			e = args.getString("msgid");
			f = args.getString("groupid");
			String url = args.getString("url");
			String realUrl;
			
			ll.e("showWebDialog", "url = "+ url);
			
			// When the bean's c() is true, its a() URL takes precedence over the "url" extra.
			if(p.c())
				realUrl = p.a();
			else
				realUrl = url;
			
			// Looks up the per-message object in GexinMsgService.b, keyed as "<msgid>:<groupid>";
			// the bridge below receives it.
			String mappingKey = e + ":" + f;
			o = (in) GexinMsgService.b.get(mappingKey);		
			
			// The "sdk" bridge is handed only to a page fetched over https, so no page altered on
			// the way can run script against it.
			if (realUrl != null && "https".equalsIgnoreCase(Uri.parse(realUrl).getScheme()))
				n.addJavascriptInterface( new b(this, d, f, e, o), "sdk");
			n.loadUrl(realUrl);
		}
	}
}
