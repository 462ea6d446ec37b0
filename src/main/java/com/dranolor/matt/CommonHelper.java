/*
 * Static helpers that start other apps through intents (speech recognition, mail, SMS, dialer,
 * browser, share chooser), list launcher activities, download a bitmap and post form data to the
 * bot server. makeHTTPRequest and getLastErrorString share the static lastErrorString. A failed
 * request stores a random line of R.array.network_errors there and returns null, so a caller that
 * gets null reads the text to show from getLastErrorString. A successful request leaves the stored
 * line unchanged, so the value always belongs to the most recent failure.
 */
package com.dranolor.matt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Intents the app starts for the bot's instructions, and the HTTP calls to the bot server.
 */
public class CommonHelper {

	static final String TAG = CommonHelper.class.getSimpleName();

	/**
	 * One generator, shared by every call, picks the error lines.
	 */
	static final Random random = new Random();

	/** A line of network_errors, kept by the last makeHTTPRequest that got no answer. */
	static String lastErrorString = null;

	/** The installed activities that show in the launcher. */
	static List<ResolveInfo> getApplicationListOtherWay(Context ctx){
		// ACTION_MAIN with CATEGORY_LAUNCHER matches the activities that have a launcher entry;
		// flags 0 apply no extra filtering.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		return ctx.getPackageManager().queryIntentActivities(intent, 0);
	}

	static void startVoiceRecognitionActivity(Activity activity, int requestCode){
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		// The free-form language model asks the recognizer for general dictation rather than short
		// web-search phrases.
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Posts the params form-encoded, with the key as the stiKey cookie. Returns the body, or null
	 * when no answer came, and then getLastErrorString() tells it.
	 */
	static String makeHTTPRequest(Context ctx, String url, Map<String, String> params, String stiKey){
		// Any IOException from building, sending or reading ends up in the single catch below,
		// which turns it into a null result.
		try {
			StringBuilder body = new StringBuilder();
			for(Map.Entry<String, String> param : params.entrySet()){
				// The separator goes before every pair except the first. For example, {query: "hi
				// there", botid: "Matt"} becomes "query=hi+there&botid=Matt", in the map's
				// iteration order.
				if(body.length() > 0)
					body.append('&');
				body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Enabling output makes HttpURLConnection send a request body, which turns the request
			// into a POST.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// With a null key no cookie header is sent, so the server sees a client that has no
			// key.
			if(stiKey != null)
				connection.setRequestProperty("Cookie", "stiKey=" + stiKey);
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// getInputStream throws for status codes of 400 and above. Reading the error stream
			// instead lets the server's error body, such as a JSON error object with a 500, come
			// back to the caller as a normal result.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			// getErrorStream can be null when the error response has no body. Throwing sends that
			// case to the catch, so it is reported like a failed connection.
			if(in == null)
				throw new IOException("HTTP " + connection.getResponseCode() + " without a body");
			String result = new String(in.readAllBytes(), "UTF-8");
			in.close();
			connection.disconnect();
			return result;
		} catch (IOException e) {
			Log.e(TAG, "request to " + url + " failed", e);
			// Unreachable hosts, refused connections and bodiless errors all land here and get the
			// same kind of network error text.
			lastErrorString = randomLine(ctx, R.array.network_errors);
			return null;
		}
	}

	static String getLastErrorString(){
		return lastErrorString;
	}

	static String getRandomServerError(Context ctx){
		return randomLine(ctx, R.array.server_errors);
	}

	private static String randomLine(Context ctx, int arrayId){
		String[] lines = ctx.getResources().getStringArray(arrayId);
		// nextInt(n) returns an index from 0 to n-1, so every line of the array can be picked; an
		// empty array makes nextInt throw.
		return lines[random.nextInt(lines.length)];
	}

	static void showEmail(Context ctx, String email, String subject, String text){
		// A mailto: URI with ACTION_SENDTO offers only apps that handle mail addresses.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		ctx.startActivity(intent);
	}

	static void showSms(Context ctx, String number, String text){
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
		// Messaging apps read "sms_body" as the prefilled message text.
		intent.putExtra("sms_body", text);
		ctx.startActivity(intent);
	}

	/** callnow calls at once; otherwise the dialer opens with the number. */
	static void showDial(Context ctx, String number, boolean callnow){
		// ACTION_CALL places the call at once and needs the CALL_PHONE permission; ACTION_DIAL
		// only fills in the dialer.
		ctx.startActivity(new Intent(callnow ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
	}

	static void showBrowser(Context ctx, String url){
		ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	static void showShareDialog(Context ctx, String title, String text){
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// createChooser makes the system show the app picker with this title each time, instead of
		// reusing a default app.
		ctx.startActivity(Intent.createChooser(intent, title));
	}

	/**
	 * Connection or read failures propagate as IOException. decodeStream returns null when the
	 * bytes are not a decodable image, and the finally block disconnects in both cases.
	 */
	public static Bitmap getRemoteImage(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			InputStream in = connection.getInputStream();
			return BitmapFactory.decodeStream(in);
		} finally {
			connection.disconnect();
		}
	}
}
