package com.mireno.pay;

import android.util.Base64;

import com.mireno.net.Download;
import com.mireno.util.Constants;
import com.mireno.util.MD5Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the payment requests handed to the WeChat and Alipay plugin.
 * The merchant ids below are test settings, not a real merchant's. The Alipay signing key is read
 * from assets/merchant_key.pem (a PKCS#8 PEM RSA key; the one shipped is a generated test key).
 */
public class PayUtils {

	private static final String WX_APP_ID = "wx0000000000000000";
	private static final String WX_PARTNER_ID = "1900000000";
	private static final String WX_NOTIFY_URL = Constants.HOST_NEW + "weixin/notify";

	private static final String ALIPAY_PARTNER = "2088000000000000";
	private static final String ALIPAY_SELLER = "pay@photobook.example";
	private static final String ALIPAY_NOTIFY_URL = Constants.HOST_NEW + "alipay/notify";

	private static final String MERCHANT_KEY_ASSET = "merchant_key.pem";

	private static final SecureRandom RANDOM = new SecureRandom();

	/** A random 32-character hex nonce. */
	public static String genNonceStr() {
		// The hash only fixes the length and form of the nonce; the randomness comes from
		// SecureRandom plus the current nanosecond time.
		return MD5Util.toMD5(Long.toString(RANDOM.nextLong()) + System.nanoTime());
	}

	/**
	 * JSON body of the WeChat "genprepay" request for one order.
	 * @param totalFee amount in fen
	 */
	public static String genProductArgs(long timeStamp, String body, String outTradeNo,
			String totalFee, String nonceStr) {
		try {
			// body, notify_url and out_trade_no are URL-encoded, while partner and total_fee are
			// used as given. For example, totalFee "1990" is 19.90 yuan.
			StringBuilder pkg = new StringBuilder();
			pkg.append("bank_type=WX");
			pkg.append("&body=").append(encode(body));
			pkg.append("&fee_type=1");
			pkg.append("&input_charset=UTF-8");
			pkg.append("&notify_url=").append(encode(WX_NOTIFY_URL));
			pkg.append("&out_trade_no=").append(encode(outTradeNo));
			pkg.append("&partner=").append(WX_PARTNER_ID);
			pkg.append("&total_fee=").append(totalFee);

			JSONObject json = new JSONObject();
			json.put("appid", WX_APP_ID);
			json.put("traceid", outTradeNo);
			json.put("noncestr", nonceStr);
			json.put("package", pkg.toString());
			// timeStamp is stored as a JSON number, not a string.
			json.put("timestamp", timeStamp);
			return json.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Alipay order string: key="value" pairs joined by "&", to be signed with sign().
	 */
	public static String getOrderInfo(String outTradeNo, String subject, String body, String price) {
		// The signature covers this exact string, so the text sent must match it byte for byte.
		StringBuilder sb = new StringBuilder();
		sb.append("partner=\"").append(ALIPAY_PARTNER).append("\"");
		sb.append("&seller_id=\"").append(ALIPAY_SELLER).append("\"");
		sb.append("&out_trade_no=\"").append(outTradeNo).append("\"");
		sb.append("&subject=\"").append(subject).append("\"");
		sb.append("&body=\"").append(body).append("\"");
		sb.append("&total_fee=\"").append(price).append("\"");
		sb.append("&notify_url=\"").append(ALIPAY_NOTIFY_URL).append("\"");
		sb.append("&service=\"mobile.securitypay.pay\"");
		sb.append("&payment_type=\"1\"");
		sb.append("&_input_charset=\"utf-8\"");
		return sb.toString();
	}

	/**
	 * Base64 of the SHA1withRSA signature of the content's UTF-8 bytes, made with the merchant key.
	 */
	public static String sign(String content) {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			// The key is read from the assets on every call, so Download.mContext must be set
			// before the first sign.
			signature.initSign(loadMerchantKey());
			signature.update(content.getBytes(StandardCharsets.UTF_8));
			// NO_WRAP keeps the Base64 on one line, with no line breaks inside the signature.
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Cannot sign with " + MERCHANT_KEY_ASSET, e);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + MERCHANT_KEY_ASSET, e);
		}
	}

	/** The sign_type pair that goes after the signature. */
	public static String getSignType() {
		return "sign_type=\"RSA\"";
	}

	private static PrivateKey loadMerchantKey() throws IOException, GeneralSecurityException {
		StringBuilder base64 = new StringBuilder();
		InputStream in = Download.mContext.getAssets().open(MERCHANT_KEY_ASSET);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
			boolean inKey = false;
			String line;
			while ((line = reader.readLine()) != null) {
				// Only lines between the BEGIN and END markers are kept, trimmed of surrounding
				// whitespace; text outside them is ignored.
				if (line.startsWith("-----BEGIN")) {
					inKey = true;
				} else if (line.startsWith("-----END")) {
					break;
				} else if (inKey) {
					base64.append(line.trim());
				}
			}
		} finally {
			in.close();
		}
		byte[] der = Base64.decode(base64.toString(), Base64.DEFAULT);
		// Only a PKCS#8 key parses here. A PKCS#1 "RSA PRIVATE KEY" body fails with a
		// GeneralSecurityException.
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
	}

	private static String encode(String value) {
		try {
			// Spaces become '+', as in form encoding.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
