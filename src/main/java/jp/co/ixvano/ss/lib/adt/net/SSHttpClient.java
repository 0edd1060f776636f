package jp.co.ixvano.ss.lib.adt.net;

import android.os.Build;

import java.net.SocketTimeoutException;
import java.net.URI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.ixvano.ss.lib.adt.util.pool.GenericPool;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * HTTP
 * 通信クライアント<br>
 * <br>
 * HTTP通信を行うためのクラス。<br>
 */
public class SSHttpClient implements ISSDefine{

	/**
	 * JSON送信時のContent-Type
	 */
	private static final String DEF_CONTENT_TYPE_APPLICATION_JSON = "application/json";

	/**
	 * Pool items are bare requests. post sets the URI, entity and Content-Type header on each use,
	 * overwriting whatever the previous call left.
	 */
	class HttpPostFactory extends GenericPool<HttpPost> {
		@Override
		protected HttpPost onAllocatePoolItem() {
			return new HttpPost();
		}
	}

	/**
	 * 内部HttpClient
	 */
	private final HttpClient _httpClient;
	/**
	 * 内部パラメータ
	 */
	private final List<NameValuePair> _listParams;
	/**
	 * HTTPリクエスト結果保持用
	 */
	private StringBuilder _sb = new StringBuilder();

	/**
	 * 最新エラーID保持
	 * @deprecated
	 */
	@Deprecated
	public String _strLastError = "";

	/**
	 * コンストラクタ
	 */
	public SSHttpClient() {
		_httpClient = new DefaultHttpClient();
		_listParams  = new ArrayList<NameValuePair>();
	}

	/**
	 * HTTPリクエスト結果StringBuilderを取得する
	 * @return _sb	結果
	 */
	public final StringBuilder getStringBuilder() {
		// Returns the live buffer that post overwrites on each successful response, so read it
		// before the next post on this instance.
		return _sb;
	}

	/**
	 * 初期化
	 * <p/>
	 * <PRE>
	 * INNER CALL 各種プロパティをSetする
	 * </PRE>
	 *
	 * @return true 成功
	 *
	 */
	public boolean Initialize() {

			// Any exception during setup is caught and reported only as false.
			try {
				// Android2.1以下の場合はHttpClient#keepAliveを利用しない
				if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
					// This property applies to the whole process, so on these releases keep-alive
					// is off for every connection in the app, not only this client.
					System.setProperty("http.keepAlive", "false");
				}

				//HTTPSセット
				SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

				sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

				// Registering the factory under "https" with port 443 makes https URIs without an
				// explicit port use it.
				Scheme httpsScheme = new Scheme("https", sf, 443);
				_httpClient.getConnectionManager().getSchemeRegistry()
						.register(httpsScheme);

				_httpClient.getParams().setParameter("http.protocol.version",
						HttpVersion.HTTP_1_1);
				// Expectヘッダ指定による遅延防止
				_httpClient.getParams().setParameter("http.protocol.expect-continue", false);

				_httpClient.getParams().setParameter("http.protocol.content-charset", "UTF-8");


				// 成功
				return true;
			} catch (Exception e) {
				// 失敗
				return false;
			}

	}

	/**
	 * HttpClientのParameterオブジェクトを返す
	 * <PRE>
	 * Connection Timeoutなど再セットしたいparameterの変更時に利用する
	 * </PRE>
	 * @return httpparams
	 */
	public final HttpParams getHttpParams(){
		return _httpClient.getParams();
	}

	/**
	 * GETメソッドを送る
	 * <p/>
	 * <PRE>
	 *
	 * </PRE>
	 *
	 * @param strURL
	 *            URL
	 * @param mapRequest
	 *            HashMap<String, String> リクエストデータ
	 * @param strEncode
	 *            エンコード
	 * @return http response データ<br>
	 */
	public final String get(final String strURL,
			final HashMap<String, String> mapRequest,
			final String strEncode) {

		// A null or empty URL returns null without sending any request.
		if(strURL == null || strURL.equals("")){
			return null;
		}

		String strTempURL = strURL;

		// A URL that has a query already gets the parameters after "&".
		if(!strTempURL.endsWith("?")) {
			strTempURL += strTempURL.contains("?") ? "&" : "?";
		}

		// The parameter list is shared with the form branch of post, so one instance must not run
		// get and post at the same time.
		_listParams.clear();

		// mapRequest must not be null. This loop runs outside the try, so a null map throws to the
		// caller.
		for( Map.Entry<String, String> e : mapRequest.entrySet() ) {
			_listParams.add(new BasicNameValuePair(e.getKey(),
					e.getValue()));
		}

		strTempURL += URLEncodedUtils.format(_listParams, strEncode);

		try {

			final HttpGet httpget = new HttpGet(strTempURL);

			final HttpResponse response = _httpClient.execute(httpget);

			if(response != null) {
				// Any status below 400 counts as success, so both 2xx and 3xx bodies are returned.
				if (response.getStatusLine().getStatusCode() < HttpStatus.SC_BAD_REQUEST) {
					final HttpEntity entity = response.getEntity();
					return EntityUtils.toString(entity);
				}
				// A failing status's body is released so the connection can serve the next request.
				if (response.getEntity() != null) {
					response.getEntity().consumeContent();
				}
			}

			return null;

		} catch (final Exception e) {
			// Exceptions and failing statuses both give null, so callers cannot tell them apart.
			return null;
		}

	}

	/**
	 * GET送信パラメータ使用文字セット
	 * <p/>
	 * <PRE>
	 * CALL EXTERN
	 * </PRE>
	 *
	 * @param strKey
	 *            キー値
	 * @param listValue
	 *            設定値
	 * @param strEncode
	 *            文字セット
	 * @return リクエスト文字列
	 *
	 */
	protected final String makeGetRequestWithURLEncode(final String strKey,
			final List<? extends NameValuePair> listValue, final String strEncode) {
		// Example: key "q" with pairs a=1 and b=2 gives "q=a=1&b=2". The formatted part is not
		// encoded again.
		return strKey + "=" + URLEncodedUtils.format(listValue, strEncode);
	}

	private final HttpPostFactory _hpfFactory = new HttpPostFactory();

	/**
	 * POSTメソッドを送る
	 * <p/>
	 * <PRE>
	 *
	 * </PRE>
	 *
	 * @param objUri
	 *            Uri URL
	 * @param jsonRequest
	 *            JSONObject リクエストデータ
	 * @param strEncode
	 *            エンコード
	 * @param strContentType
	 *            コンテントタイプ
	 * @param nRetryCounter
	 *            リトライ回数
	 * @param nRetryInterval
	 *            リトライインターバル
	 * @return int httpresposeステータスコードを取得<br>
	 *         HttpStatus.SC_OK	:httpテキストを取得する<br>
	 *         その他	 	:エラーステータスコードが返る
	 */
	public final int post(final URI objUri,
			final JSONObject jsonRequest,
			final String strEncode,
			final String strContentType,
			final int nRetryCounter,
			final int nRetryInterval) {
		
		// A null request returns -1 without taking a pooled request.
		if (jsonRequest == null) {
			return -1;
		}

		HttpPost method = _hpfFactory.obtainPoolItem();

		int nStatus = -1;

		try {
			method.setURI(objUri);
			
			if (strContentType != null) {
				// Only this exact string sends raw JSON, always encoded as UTF-8 whatever
				// strEncode says. Any other non-null type returns -1 without sending, and finally
				// still recycles the request.
				if (strContentType.equals(DEF_CONTENT_TYPE_APPLICATION_JSON)) {
					method.setHeader("Content-Type", strContentType);

					final StringEntity se = new StringEntity(jsonRequest.toString(),"UTF-8");

					method.setEntity(se);
				} else {
					return -1;
				}
			}else{
				// With no content type, the JSON text is sent as a form field named "json",
				// encoded with strEncode, under the entity's own Content-Type.
				method.removeHeaders("Content-Type");
				_listParams.clear();
				_listParams.add(new BasicNameValuePair(DEF_JSON,jsonRequest.toString()));
		
				method.setEntity(new UrlEncodedFormEntity(_listParams, strEncode));
			}
			
			// nRetryCounter is the total number of attempts. Zero or less sends nothing and
			// returns -1.
			for( int i=0; i < nRetryCounter; i++ ) {
				
				try {

					HttpResponse response = _httpClient.execute(method);

					nStatus = response.getStatusLine().getStatusCode();

					// Any HTTP response ends the loop. Only a 200 with a body replaces the buffer
					// contents.
					if (nStatus == HttpStatus.SC_OK) {
						HttpEntity entity = response.getEntity();

						if (entity != null) {
							if(_sb == null) {
								_sb = new StringBuilder();
							} else {
								_sb.setLength(0);
							}
							
							_sb.append(EntityUtils.toString(entity,"UTF-8"));
						}

					} else {
						// The body is released so the connection can serve the next request.
						if (response.getEntity() != null) {
							response.getEntity().consumeContent();
						}
						break;
					}
					
					break;
					
				} catch (ConnectTimeoutException cte) {
					// 接続タイムアウト時のみ、最終回以外はインターバルを置いてリトライする
					if (nRetryCounter - 1 == i || nRetryCounter <= 0) {
						break;
					} else {
						try {
							Thread.sleep(nRetryInterval);
						} catch (InterruptedException ie) {
							// An interrupt ends the retries and stays set for the caller.
							Thread.currentThread().interrupt();
							break;
						}
					}
				} catch (SocketTimeoutException ste) {
					// A read timeout ends the loop without a retry, leaving -1.
					break;
				}
			}
		} catch (Exception e) {
			
		} finally {
			_hpfFactory.recyclePoolItem(method);
		}
		
		// A result of -1 means no response was received: an exception, timeouts, a rejected
		// content type, or zero attempts.
		return nStatus;
	}

}
