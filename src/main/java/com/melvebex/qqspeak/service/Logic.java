/*
 * Runs a web login and a post-publishing flow over HTTP, keeping the login state in static fields
 * that every instance shares. Login posts the account and password, follows one redirect, and then
 * scans the returned HTML for one of three outcomes: a captcha prompt, a success page carrying a
 * sid, or a failure. It reports the outcome through LogicListener. When a captcha appears, the
 * form is kept in a Verification and the image is saved, so that InputVerifyCode can resubmit the
 * form with the typed code. Speak then publishes a post using the static user and sid, which come
 * from a login or from LoadConfig; when pictures are attached, it first uploads them through
 * UpLoadPics and registers them through PreUpload, whose results become the richval field. All
 * requests share one lazily created static AndroidHttpClient, and the posts after login also pass
 * a static context holding the cookies that Login parsed.
 */
package com.melvebex.qqspeak.service;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.util.Base64;

import com.amap.api.maps2d.model.LatLng;
import com.google.gson.Gson;
import com.evridor.qqspeak.Config;
import com.melvebex.qqspeak.entity.FileInfo;
import com.melvebex.qqspeak.entity.ImageItem;
import com.melvebex.qqspeak.entity.PicInfo;
import com.melvebex.qqspeak.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class Logic
{

	/**
	 * Holds cookies parsed by hand from Login's response headers. Login installs it into the
	 * static context, so only requests executed with that context send these cookies.
	 */
	BasicCookieStore cookieStore = new BasicCookieStore();
	/**
	 * Login and InputVerifyCode report every outcome through this listener. An object built with
	 * the no-argument constructor leaves it null, so such an object should not run those two
	 * methods.
	 */
	LogicListener listener;
	/**
	 * Shared by all instances. Speak, PreUpload and UpLoadPics send it as uin or res_uin, next to
	 * sid.
	 */
	public static String user;
	public static String sid;
	/**
	 * Set when a redirect target contains the index page address. loginSid is the text after
	 * "&sid=" up to the end of that target.
	 */
	public static String loginSid;
	public static String loginQzoneUrl;
	String hexpwd, r_sid;
	/**
	 * Body of the last reply read by Login, httpPost or httpGet. Each of them resets it to null
	 * first, so a reply other than 200 yields null.
	 */
	String result_str;
	/**
	 * One client for all instances. Whichever method first finds it null creates it with that
	 * method's own user agent, and every later call reuses it with that agent.
	 */
	static AndroidHttpClient client = null;
	/**
	 * Login stores the cookie store here. InputVerifyCode, Speak, PreUpload and UpLoadPics pass
	 * this context to execute; Login, httpPost and httpGet do not.
	 */
	static BasicHttpContext context = new BasicHttpContext();
	/**
	 * Captcha form from the last reply that asked for a code. InputVerifyCode does nothing while
	 * it is null, and each new captcha page replaces it.
	 */
	static Verification verify = null;
	String verifyCode;
	String rip;
	String extend;
	private static String AndroidUA = "Mozilla/5.0 (Linux; U; Android 4.2.1; zh-cn; R815T Build/JOP40D) AppleWebKit/533.1 (KHTML, like Gecko)Version/4.0 MQQBrowser/4.5 Mobile Safari/533.1";

	public Logic(LogicListener listener)
	{
		this.listener = listener;
	}

	public Logic()
	{

	}

	/**
	 * Fills sid and user from saved settings only when they are null or empty, so values already
	 * set in this process by a login are kept. Speak and the upload methods need both, so call
	 * this first when no login has run.
	 */
	public static void LoadConfig(Context ctx)
	{

		if (sid == null || sid.equals(""))
			sid = Utils.readXmlStringByKey("sid", ctx);
		if (user == null || user.equals(""))
			user = Utils.readXmlStringByKey("user", ctx);
	}

	/**
	 * Returns null when a captcha image was fetched, when the sid was found, or on an exception.
	 * Otherwise it returns the body, or null for a reply other than 200. Most of those cases also
	 * call loginFailed; the exceptions are a success page without " ontimer=" and a captcha page
	 * without an image, which return the body and make no listener call.
	 */
	public String Login(String user, String pwd)
	{
		try
		{
			String url = "https://my.imtt.qq.com/weblogin/mttlogin/?f_g=0&wt=0";
			// Cleared so that a final status other than 200 returns null from the line near the
			// end.
			result_str = null;
			if (client == null)
				client = AndroidHttpClient.newInstance(AndroidUA);
			HttpPost post = new HttpPost(url);

			// Accept-Encoding gzip lets the server compress the body, so the reading code below
			// checks Content-Encoding before decoding.
			post.setHeader("Accept", "*/*");
			post.setHeader("Accept-Language", "zh-cn");
			post.setHeader("Charset", "UTF-8");
			post.setHeader("Accept-Encoding", "gzip");
			post.setHeader(
					"Q-UA",
					"ADRQBX45_GA/450540&X5MTT_3/024500&ADR&305014& R815T &60009&9251&Android4.2.1 &V3");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("pwd", pwd));
			nameValuePairs.add(new BasicNameValuePair("loginsubmit", "提交"));
			nameValuePairs.add(new BasicNameValuePair("go_url",
					"http://my.imtt.qq.com/c/"));
			nameValuePairs.add(new BasicNameValuePair("name", "uc"));
			nameValuePairs.add(new BasicNameValuePair("aid", "nLoginMobileCharge"));
			nameValuePairs
					.add(new BasicNameValuePair("q_from", "mobileCharge"));
			nameValuePairs.add(new BasicNameValuePair("loginType", "3"));
			nameValuePairs.add(new BasicNameValuePair("qq", user));
			// The form is URL-encoded as UTF-8, which the non-ASCII loginsubmit value needs.
			HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
			post.setEntity(entity);
			HttpResponse response;
			try
			{
				// A send failure reports failure and returns here, so the catch blocks at the end,
				// which would call loginFailed a second time, are not reached.
				response = client.execute(post);
			} catch (Exception e)
			{
				e.printStackTrace();
				listener.loginFailed();
				return null;
			}
			StatusLine line = response.getStatusLine();
			Header[] allHeaders = response.getAllHeaders();
			// Every header whose name contains "Cookie", such as Set-Cookie, is parsed into
			// cookieStore.
			for (Header header : allHeaders)
			{
				// cookie values are session credentials and are not logged
				System.out.println("-------------" + header.getName() + ":"
						+ (header.getName().contains("Cookie") ? "***" : header.getValue()));
				String name = header.getName();
				String value = header.getValue();
				if (name.contains("Cookie"))
				{
					BasicClientCookie cookie = null;
					// Example: "a=1; path=/; domain=x; HttpOnly" splits into "a=1", " path=/", "
					// domain=x" and " HttpOnly". The first part creates cookie a with value 1, the
					// next two set its path and domain, and the flag is skipped. Attribute names
					// keep the space that follows each semicolon, which is why the comparisons
					// include it.
					String c[] = value.split(";");
					for (int i = 0; i < c.length; i++)
					{
						if (c[i].indexOf("=") == -1)
							continue; // a flag such as HttpOnly has no value
						String n = c[i].substring(0, c[i].indexOf("="));
						String v = c[i].substring(c[i].indexOf("=") + 1);
						if (n.equalsIgnoreCase(" domain"))
						{
							if (cookie != null)
								cookie.setDomain(v);
						} else if (n.equalsIgnoreCase(" path"))
						{
							if (cookie != null)
								cookie.setPath(v);
						} else if (n.equalsIgnoreCase(" expires"))
						{
							if (cookie != null)
								cookie.setExpiryDate(new Date(v));
						} else
						{
							// Any other name=value pair starts a new cookie and drops the one
							// being built, so only the last cookie of a header reaches the store.
							cookie = new BasicClientCookie(n, v);
						}

					}

					if (cookie != null)
						cookieStore.addCookie(cookie);
				}
				// Runs once per header and sets the same store each time, so the context holds it
				// even when no cookie header arrived.
				context.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
			}
			int statusCode = line.getStatusCode();
			// Only one redirect is followed: the reply to the resent request is not checked again
			// for 301 or 302.
			if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY
					|| statusCode == HttpStatus.SC_MOVED_TEMPORARILY)
			{
				Header headers = response.getFirstHeader("location"); // 跳转的目标地址是在
																			// HTTP-HEAD上
				if (headers != null)
				{
					String location = headers.getValue(); // 这就是跳转后的地址，再向这个地址发出新申请
					System.out
							.println("The page was redirected to:" + location);
					// Example: a target ending "index.jsp?x=1&sid=AB" stores the whole URL and
					// sets loginSid to "AB".
					if (location.contains("http://z.qq.com/index.jsp"))
					{
						loginQzoneUrl = location;
						loginSid = location.substring(location
								.indexOf("&sid=") + "&sid=".length());
					}
					// Resends the same POST, form included, to the new address. The old entity is
					// consumed first so that the client can reuse its connection.
					post.setURI(new URI(location));
					if (response.getEntity() != null)
						response.getEntity().consumeContent();
					response = client.execute(post);
				} else
				{
					System.out.println("Location field value is null.");
				}
			}

			line = response.getStatusLine();
			System.err.println(line.toString());
			if (HttpStatus.SC_OK == line.getStatusCode())
			{
				InputStream is = response.getEntity().getContent();
				Header header = response.getFirstHeader("Content-Encoding");
				if (header != null && header.getValue().equals("gzip"))
					is = new GZIPInputStream(is);
				result_str = readStream(is);
				// readStream returns null only when reading failed.
				if (result_str == null)
					listener.loginFailed();
				else if (result_str
						.contains("请输入下面的验证码"))
				{
					// A captcha page. The text from the prompt up to the submit button holds the
					// form: its action becomes the url, and each hidden input becomes a parameter.
					verify = new Verification();
					String temps = subString(result_str, "请输入下面的验证码",
							"type=\"submit\"");
					verify.setUrl(subString(temps, "action=\"", "\" method"));
					// Example: after splitting, a piece reading 'name="a" value="1"/>' yields a→1,
					// because "lue=\"" matches the tail of value=".
					String ss[] = temps.split("<input type=\"hidden\" ");
					for (int i = 0; i < ss.length; i++)
					{
						if (ss[i].contains("name="))
						{
							String k = subString(ss[i], "name=\"", "\"");
							String v = subString(ss[i], "lue=\"", "\"");
							verify.addParam(k, v);
						}
					}
					// The first img src on the whole page is taken as the captcha.
					// httpGetRemoteImg runs synchronously, so the file is written before the
					// listener is asked for a code.
					String imgAddress = subString(result_str, "<img src=\"",
							"\"");
					if (imgAddress != null)
					{
						System.out.println(imgAddress);
						httpGetRemoteImg(imgAddress);
						listener.inputVerifyCode();
						return null;
					}

				} else if (result_str.indexOf("登录成功") != -1)
				{
					// Example: a page containing 'href="p?sid=AB12">' gives sid "AB12", which is
					// the text from the first "?sid=" up to the next '">'.
					if (result_str.indexOf(" ontimer=") != -1)
					{
						int start_length = result_str.indexOf("?sid=");
						String targetsid = result_str.substring(start_length);
						int end_length = targetsid.indexOf("\">");
						sid = targetsid.substring("?sid=".length(), end_length);
						listener.loginSucess(sid);
						return null;
					}

				} else if (result_str
						.indexOf("登录密码错误，请检查字母大小写是否正确，确认后请重试") != -1)
					listener.loginFailed();
				else
				{
					listener.loginFailed();
				}
			} else
				listener.loginFailed();
			return result_str;
		} catch (ClientProtocolException e)
		{
			e.printStackTrace();
		} catch (IllegalStateException e)
		{
			e.printStackTrace();
		} catch (URISyntaxException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		listener.loginFailed();
		return null;
	}

	/**
	 * Posts an empty body, handles one redirect the same way Login does, and returns the body only
	 * when the final status is 200. It does not pass the shared context and does not decode gzip;
	 * a send failure returns null without a listener call.
	 */
	public String httpPost(String url)
	{
		if (url != null && !url.equals(""))
			try
			{
				result_str = null;
				// This agent is used only when this method is the first to create the shared
				// client.
				if (client == null)
					client = AndroidHttpClient
							.newInstance("Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 6.1; WOW64; Trident/5.0; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; .NET4.0C; LBBROWSER)");
				HttpPost post = new HttpPost(url);
				HttpResponse response = null;
				try
				{
					response = client.execute(post);
				} catch (ClientProtocolException e)
				{
					e.printStackTrace();
					return null;
				} catch (IOException e)
				{
					e.printStackTrace();
					return null;
				}
				StatusLine line = response.getStatusLine();
				Header[] allHeaders = response.getAllHeaders();
				for (Header header : allHeaders)
				{
					// cookie values are session credentials and are not logged
					System.out.println("-------------" + header.getName() + ":"
							+ (header.getName().contains("Cookie") ? "***" : header.getValue()));
				}

				int statusCode = line.getStatusCode();
				if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY
						|| statusCode == HttpStatus.SC_MOVED_TEMPORARILY)
				{
					Header headers = response.getFirstHeader("location"); // 跳转的目标地址是在
																				// HTTP-HEAD上
					if (headers != null)
					{
						String location = headers.getValue(); // 这就是跳转后的地址，再向这个地址发出新申请
						System.out.println("The page was redirected to:"
								+ location);
						// Records the index page target and its trailing sid, just as Login does.
						if (location.contains("http://z.qq.com/index.jsp"))
						{
							loginQzoneUrl = location;
							loginSid = location.substring(location
									.indexOf("&sid=") + "&sid=".length());
						}
						post.setURI(new URI(location));
						if (response.getEntity() != null)
							response.getEntity().consumeContent();
						response = client.execute(post);
					} else
					{
						System.out.println("Location field value is null.");
					}
				}

				line = response.getStatusLine();
				System.err.println(line.toString());
				if (HttpStatus.SC_OK == line.getStatusCode())
				{
					InputStream is = response.getEntity().getContent();
					result_str = readStream(is);
				}
				return result_str;
			} catch (ClientProtocolException e)
			{
				e.printStackTrace();
			} catch (IllegalStateException e)
			{
				e.printStackTrace();
			} catch (URISyntaxException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		return null;

	}

	/**
	 * Sends one GET without the shared context and returns the body only for status 200. An empty
	 * or null url, another status, or an exception gives null.
	 */
	public String httpGet(String url)
	{
		if (url != null && !url.equals(""))
		{
			result_str = null;
			if (client == null)
				client = AndroidHttpClient
						.newInstance("Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 6.1; WOW64; Trident/5.0; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; .NET4.0C; LBBROWSER)");

			try
			{
				HttpGet get = new HttpGet(new URI(url));
				HttpResponse response = client.execute(get);
				if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode())
				{
					InputStream is = response.getEntity().getContent();
					result_str = readStream(is);
				}
			} catch (IOException e)
			{
				e.printStackTrace();
			} catch (URISyntaxException e)
			{
				e.printStackTrace();
			}
			return result_str;
		}
		return null;

	}

	/**
	 * Downloads the captcha image to a fixed file and overwrites the previous one. The file is
	 * opened before the status is checked, so a reply other than 200 leaves it empty.
	 */
	public void httpGetRemoteImg(String url)
	{

		if (url != null && !url.equals(""))
		{
			String userAgent = "Mozilla/5.0 iPhone; CPU iPhone OS 50 like Mac OS X AppleWebKit/534.46 KHTML, like Gecko Version/5.1 Mobile/9A334 Safari/7534.48.3";
			if (client == null)
			{
				client = AndroidHttpClient.newInstance(userAgent);
			}

			try
			{
				HttpGet get = new HttpGet(new URI(url));
				HttpResponse response = client.execute(get);
				StatusLine line = response.getStatusLine();
				FileOutputStream fos = new FileOutputStream(
						"/mnt/sdcard/verify.gif");
				if (HttpStatus.SC_OK == line.getStatusCode())
				{
					InputStream is = response.getEntity().getContent();
					byte buf[] = new byte[1024];
					int len;
					while ((len = is.read(buf)) != -1)
						fos.write(buf, 0, len);
					is.close();
				}
				fos.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			} catch (URISyntaxException e)
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * Reads the stream to its end without closing it, and returns null when a read fails.
	 */
	public static String readStream(InputStream is)
	{
		try
		{
			// bytes are gathered whole, so that a character split across reads decodes as one
			ByteArrayOutputStream sb = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = is.read(buf)) != -1)
			{
				sb.write(buf, 0, len);
			}
			// Decodes the collected bytes with the platform's default charset, not the charset the
			// reply declares.
			return sb.toString();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the text between the first fromStr and the next endStr after it, or null when
	 * fromStr is absent. Example: subString("v=\"x\" b", "v=\"", "\"") gives "x".
	 */
	public String subString(String source, String fromStr, String endStr)
	{
		int start_index = source.indexOf(fromStr);
		if (start_index == -1)
			return null;
		start_index += fromStr.length();
		int end_index = source.indexOf(endStr, start_index);
		source = source.substring(start_index, end_index);
		return source;
	}

	/**
	 * Sends the stored hidden fields plus "verify" to the stored action URL with the shared
	 * context, then handles the reply as Login does: a new captcha replaces verify, and a success
	 * page sets sid. Results reach the caller only through the listener. An IOException reports
	 * failure, while an encoding or state error is only printed.
	 */
	public void InputVerifyCode(String verify_str)
	{

		if (verify != null)
			try
			{
				String url = verify.getUrl();
				if (client == null)
				{
					client = AndroidHttpClient.newInstance(AndroidUA);
				}

				HttpPost post = new HttpPost(url);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				HashMap<String, String> map = verify.getParam();
				// HashMap iteration order is not insertion order, so the fields may be sent in a
				// different order than they appeared on the page.
				for (String key : map.keySet())
				{
					nameValuePairs.add(new BasicNameValuePair(key, map.get(key)));
				}
				nameValuePairs.add(new BasicNameValuePair("verify", verify_str));
				HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
				post.setEntity(entity);
				post.setHeader("Accept", "*/*");
				post.setHeader("Accept-Language", "zh-cn");
				post.setHeader("Charset", "UTF-8");
				post.setHeader("Accept-Encoding", "gzip");
				post.setHeader(
						"Q-UA",
						"ADRQBX45_GA/450540&X5MTT_3/024500&ADR&305014& R815T &60009&9251&Android4.2.1 &V3");
				HttpResponse response = client.execute(post, context);
				StatusLine line = response.getStatusLine();
				System.err.println(line.toString());
				if (HttpStatus.SC_OK == line.getStatusCode())
				{
					InputStream is = response.getEntity().getContent();
					Header header = response.getFirstHeader("Content-Encoding");
					if (header != null && header.getValue().equals("gzip"))
						is = new GZIPInputStream(is);
					String result_str = readStream(is);
					if (result_str != null)
						System.out.println(result_str);
					if (result_str == null)
						listener.loginFailed();
					else if (result_str
							.contains("请输入下面的验证码"))
					{
						verify = new Verification();
						String temps = subString(result_str, "请输入下面的验证码",
								"type=\"submit\"");
						verify.setUrl(subString(temps, "action=\"", "\" method"));
						String ss[] = temps.split("<input type=\"hidden\" ");
						for (int i = 0; i < ss.length; i++)
						{
							if (ss[i].contains("name="))
							{
								String k = subString(ss[i], "name=\"", "\"");
								String v = subString(ss[i], "lue=\"", "\"");
								verify.addParam(k, v);
							}
						}
						String imgAddress = subString(result_str,
								"<img src=\"", "\"");
						if (imgAddress != null)
						{
							System.out.println(imgAddress);
							httpGetRemoteImg(imgAddress);
							listener.inputVerifyCode();
						}

					} else if (result_str.indexOf("登录成功") != -1)
					{
						if (result_str.indexOf(" ontimer=") != -1)
						{
							int start_length = result_str.indexOf("?sid=");
							String targetsid = result_str
									.substring(start_length);
							int end_length = targetsid.indexOf("\">");
							sid = targetsid.substring("?sid=".length(),
									end_length);
							listener.loginSucess(sid);
						}
					} else if (result_str
							.indexOf("登录密码错误，请检查字母大小写是否正确，确认后请重试") != -1)
					{
						listener.loginFailed();
					} else
					{
						listener.loginFailed();
					}
				} else
					listener.loginFailed();
			} catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			} catch (IllegalStateException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
				listener.loginFailed();
			}
	}

	/**
	 * Holds the captcha form's action URL and its hidden fields. addParam overwrites a repeated
	 * name, so the last value on the page wins.
	 */
	class Verification
	{
		String url;
		HashMap<String, String> param = new HashMap<String, String>();

		public String getUrl()
		{
			return url;
		}

		public void setUrl(String url)
		{
			this.url = url;
		}

		public HashMap<String, String> getParam()
		{
			return param;
		}

		public void setParam(HashMap<String, String> param)
		{
			this.param = param;
		}

		public void addParam(String key, String value)
		{
			param.put(key, value);
		}

	}

	/**
	 * Looks up the model name by index into Config.phoneModel; an index outside that array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String getPhoneModel(int clientType)
	{
		return Config.phoneModel[clientType];
	}

	/**
	 * Returns true only for a 200 reply whose body contains code":0 and no code":-. It uses the
	 * static user and sid, so a login or LoadConfig must run first, and pictureList must not be
	 * null.
	 */
	public static boolean Speak(final String phoneModel, String content,
			boolean isVip, List<ImageItem> pictureList, LatLng latlng)
	{
		String lat = "";
		String lon = "";
		if (latlng != null)
		{
			// Coordinates are scaled by a million and written as plain decimal text. Example:
			// latitude 40.5 becomes "40500000". A product a double can't hold exactly prints its
			// full binary expansion.
			lat = new BigDecimal(latlng.latitude * 1E6).toPlainString();
			lon = new BigDecimal(latlng.longitude * 1E6).toPlainString();
		}

		String richval = "";
		// Each picture is uploaded before the post is sent. Pictures whose upload failed drop out,
		// and PreUpload runs only when at least one succeeded.
		List<FileInfo> fileInfos = UpLoadPics(pictureList);
		if (fileInfos.size() > 0)
		{
			List<PicInfo> picInfos = PreUpload(fileInfos);
			for (int i = 0; i < picInfos.size(); i++)
			{
				PicInfo info = picInfos.get(i);
				// One group per picture: albumid,lloc,sloc,type,height,width followed by ",,, ".
				// Example: two pictures give "A1,L1,S1,T1,H1,W1,,, A2,L2,S2,T2,H2,W2,,, ".
				richval += info.getAlbumid() + "," + info.getLloc() + ","
						+ info.getSloc() + "," + info.getType() + ","
						+ info.getHeight() + "," + info.getWidth() + ",,,"
						+ " ";
			}
		}

		// "hone" matches both "iPhone" and "Phone" and is checked first. Example: "iPhone6" gives
		// "2", "iPad Air" gives "3", and any other model gives "4".
		String is_winphone = "4";
		if (phoneModel.contains("hone"))
		{
			is_winphone = "2";
		} else if (phoneModel.contains("pad") || phoneModel.contains("Pad"))
		{
			is_winphone = "3";
		}
		String str_content = content;
		// Empty content is replaced by a fixed promotional text; non-VIP posts also get a
		// signature line after CRLF.
		if (content.equals(""))
		{
			str_content = "我正在使用狂人说说发表神器可模拟各种型号手机发布说说，如iphone6、iphone6(限量版)、三星、小米等型号，也可定位至纽约 日本 巴黎等任意位置,而且可带图发布说说噢。http://www.speakapp.example";
		}
		if (!isVip)
		{
			str_content += "\r\n" + "--来自狂人说说神器";
		}
		try
		{
			String speakUrl = "http://m.qzone.com/mood/publish_mood";
			if (client == null)
			{
				client = AndroidHttpClient.newInstance(AndroidUA);
			}

			HttpPost post = new HttpPost(speakUrl);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("content", str_content));
			nameValuePairs.add(new BasicNameValuePair("sid", sid));
			nameValuePairs.add(new BasicNameValuePair("res_uin", user));
			nameValuePairs.add(new BasicNameValuePair("lat", lat));
			nameValuePairs.add(new BasicNameValuePair("lon", lon));
			nameValuePairs.add(new BasicNameValuePair("address", ""));
			nameValuePairs.add(new BasicNameValuePair("lbsid", ""));
			nameValuePairs.add(new BasicNameValuePair("richval", richval));
			nameValuePairs.add(new BasicNameValuePair("source_name", phoneModel));
			nameValuePairs.add(new BasicNameValuePair("is_winphone",
					is_winphone));
			nameValuePairs
					.add(new BasicNameValuePair("opr_type", "publish_shuoshuo"));
			nameValuePairs.add(new BasicNameValuePair("format", "json"));
			nameValuePairs.add(new BasicNameValuePair("issyncweibo", "0"));

			HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
			post.setEntity(entity);

			post.setHeader("Accept", "*/*");
			post.setHeader("Accept-Language", "zh-cn");
			post.setHeader("Charset", "UTF-8");
			post.setHeader("Accept-Encoding", "gzip");
			post.setHeader(
					"Q-UA",
					"ADRQBX45_GA/450540&X5MTT_3/024500&ADR&305014& R815T &60009&9251&Android4.2.1 &V3");

			// Passes the shared context, so the cookies parsed during Login go with the post.
			HttpResponse response = client.execute(post, context);
			StatusLine line = response.getStatusLine();
			System.err.println(line.toString());
			if (HttpStatus.SC_OK == line.getStatusCode())
			{
				InputStream is = response.getEntity().getContent();
				Header header = response.getFirstHeader("Content-Encoding");
				if (header != null && header.getValue().equals("gzip"))
					is = new GZIPInputStream(is);
				String result_str = readStream(is);
				if (result_str != null)
					System.out.println(result_str);
				// The negative-code check runs first, so a body with both patterns returns false;
				// a body with neither also ends in false.
				if (result_str == null || result_str.contains("code\":-"))
					return false;
				if (result_str.contains("code\":0"))
					return true;
			}
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		} catch (IllegalStateException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Registers already uploaded pictures in one batch and parses one PicInfo per returned entry.
	 * Entries whose albumid is the text "null" are skipped. Any failure returns whatever list has
	 * been built so far, which may be empty.
	 */
	public static List<PicInfo> PreUpload(List<FileInfo> fileInfos)
	{
		List<PicInfo> picInfos = new ArrayList<PicInfo>();
		String md5 = "", filelen = "";
		// Joins the values with "|" and no trailing separator. Example: three files give
		// "m1|m2|m3" and "l1|l2|l3".
		for (int i = 0; i < fileInfos.size(); i++)
		{
			String end = "|";
			if (i == fileInfos.size() - 1)
				end = "";
			md5 += fileInfos.get(i).filemd5 + end;
			filelen += fileInfos.get(i).filelen + end;
		}
		try
		{
			if (client == null)
			{
				client = AndroidHttpClient.newInstance(AndroidUA);
			}

			HttpPost post = new HttpPost(
					"http://up.qzone.com/cgi-bin/upload/cgi_upload_pic_v2");
			ArrayList<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
			param.add(new BasicNameValuePair("output_type", "json"));
			param.add(new BasicNameValuePair("preupload", "2"));
			param.add(new BasicNameValuePair("md5", md5));
			param.add(new BasicNameValuePair("filelen", filelen));
			// batchid is the millisecond time followed by three zeros.
			param.add(new BasicNameValuePair("batchid", System
					.currentTimeMillis() + "000"));
			param.add(new BasicNameValuePair("currnum", "0"));
			param.add(new BasicNameValuePair("uploadNum", fileInfos.size() + ""));
			param.add(new BasicNameValuePair("uploadtime", System
					.currentTimeMillis() + ""));
			param.add(new BasicNameValuePair("uploadtype", "1"));
			param.add(new BasicNameValuePair("upload_hd", "0"));
			param.add(new BasicNameValuePair("albumtype", "7"));
			param.add(new BasicNameValuePair("big_style", "1"));
			param.add(new BasicNameValuePair("op_src", "15003"));
			param.add(new BasicNameValuePair("charset", "utf-8"));
			param.add(new BasicNameValuePair("output_charset", "utf-8"));
			param.add(new BasicNameValuePair("uin", user));
			param.add(new BasicNameValuePair("sid", sid));
			param.add(new BasicNameValuePair("logintype", "sid"));
			param.add(new BasicNameValuePair("refer", "shuoshuo"));

			post.setEntity(new UrlEncodedFormEntity(param, "UTF-8"));

			post.setHeader("Accept", "*/*");
			post.setHeader("Accept-Language", "zh-cn");
			post.setHeader("Charset", "UTF-8");
			post.setHeader("Accept-Encoding", "gzip");
			post.setHeader(
					"Q-UA",
					"ADRQBX45_GA/450540&X5MTT_3/024500&ADR&305014& R815T &60009&9251&Android4.2.1 &V3");

			HttpResponse response = client.execute(post, context);
			if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode())
			{
				InputStream is = response.getEntity().getContent();
				Header header = response.getFirstHeader("Content-Encoding");
				if ((header != null)
						&& (header.getValue().equals("gzip")))
					is = new GZIPInputStream(is);
				String content = readStream(is);

				if ((content != null) && (content.contains("Callback")))
				{
					// The reply is wrapped as _Callback(...); and getSpecifi extracts the JSON
					// array between the two markers.
					JSONArray ja = new JSONArray(getSpecifi(content,
							"_Callback(", ");"));
					for (int i = 0; i < ja.length(); i++)
					{
						JSONObject jb = (JSONObject) ja.get(i);
						JSONObject picinfo_jsonobj = jb.getJSONObject("picinfo");
						Gson gs = new Gson();
						PicInfo inf = gs.fromJson(picinfo_jsonobj.toString(),
								PicInfo.class);
						if (inf != null && (!inf.getAlbumid().equalsIgnoreCase("null")))
						{
							picInfos.add(inf);
						}
					}
					return picInfos;
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return picInfos;
	}

	/**
	 * Sends one request per image, with the file base64-encoded and preupload=1. Each 200 reply
	 * containing "Callback" gives a FileInfo whose filelen and filemd5 come from a text search. A
	 * failing image is printed and skipped, so the result can be shorter than the input and its
	 * positions need not match.
	 */
	public static List<FileInfo> UpLoadPics(List<ImageItem> imageItems)
	{
		ArrayList<FileInfo> fileInfos = new ArrayList<FileInfo>();
		for (int i = 0; i < imageItems.size(); i++)
		{

			if (client == null)
			{
				client = AndroidHttpClient.newInstance(AndroidUA);
			}
			try
			{
				HttpPost post = new HttpPost(
						"http://up.qzone.com/cgi-bin/upload/cgi_upload_pic_v2");
				ArrayList<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
				param.add(new BasicNameValuePair("base64", "1"));
				param.add(new BasicNameValuePair("hd_height", imageItems.get(i)
						.getImageHeight()));
				param.add(new BasicNameValuePair("hd_width", imageItems.get(i)
						.getImageWidth()));
				param.add(new BasicNameValuePair("hd_quality", "90"));
				param.add(new BasicNameValuePair("output_type", "json"));
				param.add(new BasicNameValuePair("preupload", "1"));
				param.add(new BasicNameValuePair("charset", "utf-8"));
				param.add(new BasicNameValuePair("output_charset", "utf-8"));
				param.add(new BasicNameValuePair("logintype", "sid"));
				param.add(new BasicNameValuePair("Exif_CameraMaker", ""));
				param.add(new BasicNameValuePair("Exif_CameraModel", ""));
				param.add(new BasicNameValuePair("Exif_Time", ""));
				param.add(new BasicNameValuePair("uin", user));
				param.add(new BasicNameValuePair("sid", sid));
				param.add(new BasicNameValuePair("picture", readPicture(imageItems
						.get(i).getImagePath())));

				post.setEntity(new UrlEncodedFormEntity(param, "UTF-8"));
				post.setHeader("Accept", "*/*");
				post.setHeader("Accept-Language", "zh-cn");
				post.setHeader("Charset", "UTF-8");
				post.setHeader("Accept-Encoding", "gzip");
				post.setHeader(
						"Q-UA",
						"ADRQBX45_GA/450540&X5MTT_3/024500&ADR&305014& R815T &60009&9251&Android4.2.1 &V3");
				HttpResponse response = client.execute(post, context);
				if (HttpStatus.SC_OK == response.getStatusLine()
						.getStatusCode())
				{

					InputStream is = response.getEntity().getContent();
					Header header = response
							.getFirstHeader("Content-Encoding");
					if ((header != null)
							&& (header.getValue().equals("gzip")))
						is = new GZIPInputStream(is);
					String content = readStream(is);
					if ((content != null) && (content.contains("Callback")))
					{
						FileInfo info = new FileInfo();
						// Example: a reply containing "filelen" : 2048, and "filemd5" : "abc"
						// gives filelen "2048" and filemd5 "abc".
						info.filelen = getSpecifi(content, "filelen\" : ", ",");
						info.filemd5 = getSpecifi(content, "filemd5\" : \"",
								"\"");
						fileInfos.add(info);
					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return fileInfos;
	}

	/**
	 * Returns the text between the first begin and the next end after it. Example:
	 * getSpecifi("x_Callback([1]);", "_Callback(", ");") gives "[1]".
	 */
	private static String getSpecifi(String content, String begin, String end)
	{
		int bl = begin.length();
		int startLength = content.indexOf(begin)+bl;
		String content2 = content.substring(startLength);
		int endLength = content2.indexOf(end)+startLength;
		content = content.substring(startLength, endLength);
		return content;
	}

	/**
	 * Reads the file with one read call into a buffer 100 bytes larger than its length, then
	 * Base64-encodes the bytes that read returned. DEFAULT flags insert line breaks into the
	 * output. Any exception leaves the result as an empty string.
	 */
	public static String readPicture(String path)
	{
		String r="";
		try
		{
			File imgFile = new File(path);
			FileInputStream fis = new FileInputStream(imgFile);
			byte[] file_bytes = new byte[(int)imgFile.length()+100];
			int i = fis.read(file_bytes);
			fis.close();
			r = Base64.encodeToString(file_bytes, 0, i,
					Base64.DEFAULT);

		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return r;
	}

}
