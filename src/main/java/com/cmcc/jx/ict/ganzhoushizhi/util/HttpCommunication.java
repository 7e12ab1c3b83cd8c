/*
 * Wraps Apache HttpClient calls to the backend, sending GET or POST requests and returning the
 * response body as a String, or null when the status is not 200. Every method takes the single
 * shared client from getHttpClient, which is built lazily with one thread-safe connection pool and
 * fixed connect, socket and pool-wait timeouts. Most methods retry only when execute itself
 * throws, up to ten attempts or until the caller's timeout has passed, and then give up with
 * MySoapException. The POST forms differ in how they encode the body and how they post-process the
 * reply: newline stripping, URL-decoding, gzip inflation via uncompress, or GBK decoding.
 */
package com.cmcc.jx.ict.ganzhoushizhi.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ProxySelector;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * http通信类 
 * 
 */
public class HttpCommunication {
	/**
	 * Base to which service names are appended; the GET forms also add '?' and the caller's query
	 * text verbatim, so paras must already be encoded.
	 */
	private static final String NAMESPACE = "http://203.0.113.10:9090/gzsns/";		// Gzz 命名空间   
	private static final String GZZGW_NAMESPACE = "http://203.0.113.10:9090/";		// Gzz 命名空间   
	private static final String UPDATE_NAMESPACE = "http://203.0.113.10:9090/gzsns/"; //更新接口	
	/**
	 * Created once by getHttpClient and shared by every call, static or instance, across threads.
	 */
	private static HttpClient customerHttpClient;
	private static final String CHARSET = "UTF-8";
	
	private boolean isFile = false;
	public boolean isFile() {
		return isFile;
	}

	public void setFile(boolean isFile) {
		this.isFile = isFile;
	}
	
	/**
	 * 从url中直接读取内容
	 * @param url
	 * @return
	 * @throws MySoapException
	 * @throws IOException
	 */
	public static String httpCommunication(String url, int timeout) throws MySoapException, IOException {
		// The url is used as given, with no base prefix and no encoding.
		String result = null;
		String request = url;
		HttpGet get = new HttpGet(request);
		long startTime = 0;
		int count = 0;
		try {
			HttpClient httpclient = getHttpClient();
			HttpResponse response = null;
			startTime = System.currentTimeMillis();
			// Only an exception from execute leads to another pass; any response ends the loop.
			// With count > 10, a host that always fails gets ten attempts, and the eleventh pass
			// throws.
			while (true) {
				count++;
				// The clock is checked only before each attempt, so one slow attempt can run past
				// timeout by up to the client's connect and socket timeouts.
				if (System.currentTimeMillis() - startTime > timeout || count > 10) {
					throw new MySoapException();
				}
				try {
					response = httpclient.execute(get);
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
				// A non-200 status returns null at once rather than retrying.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					result = EntityUtils.toString(response.getEntity());
				} else {
					// Consuming the entity hands the connection back to the shared pool; skipping
					// it would tie up a pooled connection.
					EntityUtils.consume(response.getEntity());
				}
				return result;
			}
		} catch (ClientProtocolException e) {
			// Failures while reading the body also surface as MySoapException, so callers see a
			// single exception type.
			throw new MySoapException();
		} catch (IOException e) {
			throw new MySoapException();
		}
	}
	
	/**
	 * 基础通讯处理函数
	 * @param serviceName
	 * @param paras
	 * @return
	 * @throws MySoapException
	 * @throws IOException
	 */
	public static String httpCommunication(String serviceName, String paras, int timeout) throws MySoapException, IOException {
		String result = null;
		// Same retry logic as the url form, with the address built as NAMESPACE + serviceName +
		// "?" + paras.
		String request = NAMESPACE + serviceName + "?" + paras;
		HttpGet get = new HttpGet(request);
		long startTime = 0;
		int count = 0;
		try {
			HttpClient httpclient = getHttpClient();
			HttpResponse response = null;
			startTime = System.currentTimeMillis();
			while (true) {
				count++;
				if (System.currentTimeMillis() - startTime > timeout || count > 10) {
					throw new MySoapException();
				}
				try {
					response = httpclient.execute(get);
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					result = EntityUtils.toString(response.getEntity());
				} else {
					EntityUtils.consume(response.getEntity());
				}
				return result;
			}
		} catch (ClientProtocolException e) {
			throw new MySoapException();
		} catch (IOException e) {
			throw new MySoapException();
		}
	}
	
	/**
	 * 更新服务的基础通讯处理
	 */
	public static String updateCommunication(String serviceName, String paras, int timeout) throws MySoapException, IOException {
		String result = null;
		// Identical to the preceding method apart from the UPDATE_NAMESPACE prefix.
		String request = UPDATE_NAMESPACE + serviceName + "?" + paras;
		HttpGet get = new HttpGet(request);
		long startTime = 0;
		int count = 0;
		try {
			HttpClient httpclient = getHttpClient();
			HttpResponse response = null;
			startTime = System.currentTimeMillis();
			while (true) {
				count++;
				if (System.currentTimeMillis() - startTime > timeout || count > 10) {
					throw new MySoapException();
				}
				try {
					response = httpclient.execute(get);
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					result = EntityUtils.toString(response.getEntity());
				} else {
					EntityUtils.consume(response.getEntity());
				}
				return result;
			}
		} catch (ClientProtocolException e) {
			throw new MySoapException();
		} catch (IOException e) {
			throw new MySoapException();
		}
	}
	
	public String communication(String serviceName, String paras, int timeout) throws MySoapException {
		// Makes one attempt with no retry and no use of the clock; if execute throws, response
		// stays null and the method returns null.
		String result = null;
		HttpResponse response = null;
		String request = NAMESPACE + serviceName + "?" + paras;
		HttpGet get = new HttpGet(request);
		try {
			HttpClient httpclient = getHttpClient();
			try {
				response = httpclient.execute(get);
			} catch (Exception e) {
				e.printStackTrace();
			} 
			if(response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				result = "";
				// All '\n' characters are removed from the body before it is returned.
				result = EntityUtils.toString(response.getEntity()).replace("\n", "");
			} else if (response != null) {
				EntityUtils.consume(response.getEntity());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 重做服务的基础通讯处理
	 * @param serviceName
	 * @param paras
	 * @param timeout
	 * @return
	 * @throws MySoapException
	 */
	public String reDoCommunication(String serviceName, String paras, int timeout) throws MySoapException {
		String result = null;
		// Sends paras as the raw UTF-8 POST body rather than as a query string.
		HttpPost post = new HttpPost(NAMESPACE + serviceName);
		long startTime = 0;
		int count = 0;
		try {
			HttpClient httpclient = getHttpClient();
			StringEntity entity = new StringEntity(paras, CHARSET);
			post.setEntity(entity);
			HttpResponse response = null;
			startTime = System.currentTimeMillis();
			while (true) {
				count++;
				if (System.currentTimeMillis() - startTime > timeout || count > 10) {
					// MySoapException is not caught by the two handlers below, so hitting the
					// limit reaches the caller.
					throw new MySoapException();
				}
				try {
					response = httpclient.execute(post);
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
					result = "";
					result = EntityUtils.toString(response.getEntity()).replace("\n", "");
					// URL-decoding turns '+' into spaces and %xx sequences into UTF-8 characters,
					// so a reply holding a literal '+' or '%' comes back changed.
					result = URLDecoder.decode(result, CHARSET);
				} else {
					EntityUtils.consume(response.getEntity());
				}
				return result;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public String communication(String serviceName, Map<String, Object> paras, int timeout) throws MySoapException {
		// Single POST attempt whose body is the JSON text from JsonUtil.map2Json(paras).
		String result = null;
		HttpResponse response = null;
		HttpPost post = new HttpPost(NAMESPACE + serviceName);
		try {
			HttpClient httpclient = getHttpClient();
			String json = JsonUtil.map2Json(paras);
			StringEntity entity = new StringEntity(json, CHARSET);
			post.setEntity(entity); 
			
			try {
				response = httpclient.execute(post);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// If execute threw, response is still null here; the resulting exception lands in the
			// catch-all below and null is returned.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = "";
				if (response.getEntity() != null) {  
					InputStream instream = response.getEntity().getContent();  
					BufferedReader reader = new BufferedReader(new InputStreamReader(instream, "utf-8"));  
					StringBuilder builder = new StringBuilder();   
					// Joining readLine results drops every line break, much as the newline
					// stripping in the String forms does.
					for (String line = null; (line = reader.readLine()) != null;){  
						builder.append(line);
					}  
					result = new String(builder); 
					// The joined text is then URL-decoded as UTF-8 before it is returned.
					result = URLDecoder.decode(result, "utf-8");
					reader.close();
				} 
			} else {
				EntityUtils.consume(response.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public String reDoCommunication(String serviceName, Map<String, Object> paras, int timeout) throws MySoapException {
		// Retrying JSON POST; unlike the String form, the catch-all below also catches the limit's
		// MySoapException, so here the caller gets null instead of an exception.
		String result = null;
		HttpPost post = new HttpPost(NAMESPACE + serviceName);
		long startTime = 0;
		int count = 0;
		try {
			HttpClient httpclient = getHttpClient();
			String json = JsonUtil.map2Json(paras);
			StringEntity entity = new StringEntity(json, CHARSET);
			post.setEntity(entity);
			HttpResponse response = null;
			startTime = System.currentTimeMillis();
			while (true) {
				count++;
				if (System.currentTimeMillis() - startTime > timeout || count > 10) {
					throw new MySoapException();
				}
				try {
					response = httpclient.execute(post);
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
				int isOk = response.getStatusLine().getStatusCode();
				if (isOk == HttpStatus.SC_OK) {
					result = "";
					if (response.getEntity() != null) {  
						InputStream instream = response.getEntity().getContent();  
						BufferedReader reader = new BufferedReader(new InputStreamReader(instream, "utf-8"));  
						StringBuilder builder = new StringBuilder();   
						for (String line = null; (line = reader.readLine()) != null;){  
						builder.append(line);
						}  
						// No URL-decoding happens on this path; the joined lines are returned as
						// they are.
						result = new String(builder); 
						reader.close();
					}  
				} else {
					EntityUtils.consume(response.getEntity());
				}
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	 
	public static String communication(String serviceName, List<NameValuePair> params, int timeout) throws MySoapException {
		String result = null;
		// POSTs params as a UTF-8 application/x-www-form-urlencoded body, and the reply is
		// expected to be gzip data.
		HttpPost post = new HttpPost(NAMESPACE + serviceName);
		long startTime = 0;
		int count = 0;
		try {
			HttpClient httpclient = getHttpClient();
			post.setEntity(new UrlEncodedFormEntity(params, CHARSET));
			HttpResponse response = null;
			startTime = System.currentTimeMillis();
			while (true) {
				count++;
				if (System.currentTimeMillis() - startTime > timeout || count > 10) {
					throw new MySoapException();
				}
				try {
					response = httpclient.execute(post);
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					result = "";
					result = EntityUtils.toString(response.getEntity());  
					// The body text is inflated by uncompress, so a reply that is not gzip raises
					// an IOException, which is logged, and null is returned.
					result = uncompress(result);
				} else {
					EntityUtils.consume(response.getEntity());
				}
				return result;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public String communication(String serviceName, Map<String, String> paras) throws MySoapException {
		// One attempt with no retry; the JSON body is built with JsonUtil.toJson, and the reply is
		// passed through JavaBase64.decode and read as GBK.
		String result = null;
		HttpPost post = new HttpPost(NAMESPACE + serviceName);
		try {
			HttpClient httpclient = getHttpClient();
			String json = JsonUtil.toJson(paras);
			StringEntity entity = new StringEntity(json, CHARSET);
			post.setEntity(entity);
			HttpResponse response = httpclient.execute(post);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = "";
				result = EntityUtils.toString(response.getEntity());
				result = new String(JavaBase64.decode(result), "GBK");
			} else {
				EntityUtils.consume(response.getEntity());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The constructor is package-private, so only code in this package can create it; the message
	 * is always the fixed text.
	 */
	public static class MySoapException extends Exception {	 
		MySoapException() {
			super("MySoapException");
		}
	}
    
	/**
	 * synchronized makes threads that call at the same time get the same single client instead of
	 * each building one.
	 */
	public static synchronized HttpClient getHttpClient() {   
		try {
			if (customerHttpClient == null) {   
				HttpParams params = new BasicHttpParams();   
				 
				// 设置一些基本参数   
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);   
				HttpProtocolParams.setContentCharset(params, CHARSET);   
				HttpProtocolParams.setUseExpectContinue(params, true);   
				HttpProtocolParams.setUserAgent(params, "Mozilla/5.0(Linux;U;Android 2.2.1;en-us;Nexus One Build.FRG83) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1");   
				  
				// 超时设置   
				/* 从连接池中取连接的超时时间 */   
				ConnManagerParams.setTimeout(params, 2000);   
				/* 连接超时 */   
				HttpConnectionParams.setConnectionTimeout(params, 5000);   
				/* 请求超时 */   
				HttpConnectionParams.setSoTimeout(params, 15000);    
				// 设置我们的HttpClient支持HTTP和HTTPS两种模式   
				SchemeRegistry schReg = new SchemeRegistry();   
				schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));   
				schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

				// The thread-safe manager lets the worker threads in HttpThreadRequest share this
				// one client at the same time.
				ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg); 
				customerHttpClient = new DefaultHttpClient(conMgr, params); 
				// The system's proxy setting holds for these calls as for HttpURLConnection's.
				((DefaultHttpClient) customerHttpClient).setRoutePlanner(new ProxySelectorRoutePlanner(schReg, ProxySelector.getDefault()));
			}
		} catch (Exception e) {
			// If setup throws, the field stays null and null is returned; the next call tries the
			// setup again.
			System.out.println("http ERROR===========================" + e);
		} 
		return customerHttpClient;   
	}  
	
	/**
	 * Turns gzip data carried in a String back into GBK text; null or empty input is returned
	 * unchanged.
	 */
	public static String uncompress(String str) throws IOException {   
        if (str == null || str.length() == 0) {   
            return str;   
        }   
        ByteArrayOutputStream out = new ByteArrayOutputStream();   
        // ISO-8859-1 maps each char below 256 to the matching single byte, so the gzip bytes come
        // back only if the string was built that way.
        ByteArrayInputStream in = new ByteArrayInputStream(str.getBytes("ISO-8859-1"));   
        GZIPInputStream gunzip = new GZIPInputStream(in);   
        byte[] buffer = new byte[256];   
        int n;   
        // read returns -1 at the end of the stream; a 0 result simply loops again.
        while ((n = gunzip.read(buffer)) >= 0) {   
            out.write(buffer, 0, n);   
        }   
        
        // The inflated bytes are decoded as GBK, not UTF-8.
        return out.toString("GBK");   
    }  
}
