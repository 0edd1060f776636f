/*
 * Gives one shared factory that posts JSON requests through pooled SSHttpClient objects and
 * answers with a JSONObject or null. Settings kept on the factory (timeouts, user agent, encoding,
 * content type, URL, retries) reach each request in different ways. Timeouts are pushed into a
 * borrowed client's params before every post, while the user agent is read only when a pool item
 * is allocated. post(String, JSONObject) resolves and caches the URI, borrows a client, hands the
 * send and retry loop to SSHttpClient.post, parses the buffered body on status 200 and returns the
 * client to the pool; every failure past the null checks becomes an error JSON built from the
 * request's project name.
 */
package jp.co.ixvano.ss.lib.adt.net;

import java.net.URI;
import java.net.URISyntaxException;

import jp.co.ixvano.ss.lib.adt.util.pool.GenericPool;

import org.apache.http.HttpStatus;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP通信クライアントファクトリ<br>
 *
 * HTTPクライアントを生成するクラス。<br>
 * クラス内でHttpClientのオブジェクトプールを保持しており、<br>
 * オブジェクトプールの全インスタンスは必要となるタイミングにて生成される。<br>
 *
 */
public class SSHttpClientFactory implements ISSDefine{

	/**
	 * ユーザーエージェント
	 */
	private static final String DEF_HTTP_PARAM_USER_AGENT = "http.useragent";

	/**
	 * The single instance, created on the first getInstance call.
	 */
	private static SSHttpClientFactory _this = null;

	/**
	 * 内部HttpClientクラス
	 *
	 */
	class InnerHttpClient extends GenericPool<SSHttpClient> {

		@Override
		protected SSHttpClient onAllocatePoolItem() {
			try {

				SSHttpClient objHttpClient = new SSHttpClient();

				objHttpClient.Initialize();

				HttpParams params = objHttpClient.getHttpParams();
				// The user agent is read here, at allocation, so setUserAgent affects only clients
				// allocated after the call.
				params.setParameter(DEF_HTTP_PARAM_USER_AGENT, SSHttpClientFactory.this._strUserAgent);

				return objHttpClient;
			} catch (Exception e) {
				// A null pool item is answered by post with the error JSON.
				return null;
			}

		}

	}

	// Connection Timeoutデフォルトセット
	private int _nConnectionTimeout = 5000;

	// Receive Timeoutデフォルトセット
	private int _nReceiveTimeout = 30000;

	// UserAgent設定
	private String _strUserAgent = "itokailib";

	// エンコード設定用
	private String _strEncoding = "UTF-8";

	// Content-Type設定用
	private String _strContentType = null;

	// URL設定用
	private String _strPostURL = "";
	// URI設定用
	private URI _uri = null;
	// リトライ設定用
	private int _nRetryCounter = 3;
	// リトライwait設定用
	private int _nRetryInterval = 3000;

	// HttpClientPool保持用
	private InnerHttpClient _objHttpClientPool = null;

	/**
	 * コンストラクタ
	 */
	private SSHttpClientFactory() {
	}

	/**
	 * 唯一のクラスのインスタンス取得
	 * @return ファクトリオブジェクト
	 */
	public static final SSHttpClientFactory getInstance() {
		if (_this == null) {
			_this = new SSHttpClientFactory();
		}

		// The pool is created on any getInstance call that finds it missing, not only the first.
		if(_this._objHttpClientPool == null) {
			_this.createHttpClientPool();
		}

		return _this;
	}

	/**
	 * ClientPool作成
	 *
	 */
	private final void createHttpClientPool() {
		if(_objHttpClientPool == null){
			_objHttpClientPool = new InnerHttpClient();
		}

	}

	/**
	 * ユーザーエージェントセット
	 * <PRE>
	 *
	 * </PRE>
	 * @param strUserAgent ユーザーエージェント指定値
	 */
	public final void setUserAgent(final String strUserAgent) {
		_strUserAgent = strUserAgent;
	}

	/**
	 * コネクションタイムアウトセット
	 * <PRE>
	 *
	 * </PRE>
	 * @param nConnectionTimeout タイムアウト設定値
	 */
	public final void setConnectionTimeout(final int nConnectionTimeout) {
		_nConnectionTimeout = nConnectionTimeout;
	}

	/**
	 * レシーブタイムアウトセット
	 * <PRE>
	 *
	 * </PRE>
	 * @param nReceiveTimeout レシーブタイムアウト設定値
	 */
	public final void setReceiveTimeout(final int nReceiveTimeout) {
		_nReceiveTimeout = nReceiveTimeout;
	}

	/**
	 * エンコーダセット
	 * <PRE>
	 *
	 * </PRE>
	 * @param strEncode  エンコーディング指定値
	 */
	public final void setEncoding(final String strEncode) {
		_strEncoding = strEncode;
	}

	/**
	 * URLセット
	 * <PRE>
	 *
	 * </PRE>
	 * @param strURL URL設定値
	 */
	public final void setPostURL(final String strURL) {
		_strPostURL = strURL;
	}

	/**
	 * Content-Typeセット
	 * <PRE>
	 *
	 * </PRE>
	 * @param strContentType  Content-Type設定値
	 */
	public final void setContentType(final String strContentType) {
		_strContentType = strContentType;
	}

	/**
	 * リトライ回数/リトライwaitセット
	 * <PRE>
	 *
	 * </PRE>
	 * @param nCount リトライ回数
	 * @param nInterval リトライwait
	 */
	public final void setRetryCount(final int nCount, final int nInterval) {
		_nRetryCounter = nCount;
		_nRetryInterval = nInterval;
	}

	/**
	 * POSTデータ送信
	 * <PRE>
	 *
	 * </PRE>
	 * @param jsonRequest POSTデータ(JSONフォーマット)
	 * @return POSTリクエスト結果(JSONフォーマット) null:URLまたはリクエストが未指定の場合
	 */
	public final JSONObject post(final JSONObject jsonRequest) {
		// Sends to the URL from setPostURL; with the default "" the overload returns null.
		return post(_strPostURL,jsonRequest);
		
	}

	/**
	 * 最新エラーコード値取得
	 * <PRE>
	 * 　常に""を返す
	 * </PRE>
	 * @deprecated
	 * @return ""
	 */
	@Deprecated
	public final String getLastError(){
		return "";
	}

	/**
	 * POSTデータ送信
	 * <PRE>
	 *
	 * </PRE>
	 * @param 　strURL 　URL設定値
	 * @param jsonRequest  POSTデータ(JSONフォーマット)
	 * @return POSTリクエスト結果(JSONフォーマット)<br>
	 *        	 null:URLまたはリクエストが未指定の場合<br>
	 *			 エラー時<br>
	 *			 {"command_id":{"val":"(project_name)9000000","type":"string"}}<br>
	 */
	public final JSONObject post(final String strURL,final JSONObject jsonRequest) {
		
		if(strURL == null || strURL.equals("")){
			return null;
		}

		if(jsonRequest == null) {
			return null;
		}
		
		// Each post sends to its own copy, as another thread may replace the cached URI meanwhile.
		URI uri = _uri;
		try {
			// The cached URI is reused only when its string form equals strURL exactly; any other
			// URL is parsed and replaces the cache.
			if(uri == null || !uri.toString().equals(strURL)) {
				uri = new URI(strURL);
				_uri = uri;
			}
			
		} catch (URISyntaxException use) {
			// A malformed URL gives the error JSON rather than null, unlike an empty URL.
			return getErrorJSON(jsonRequest,DEF_BASE_SERVER_ERROR);
		}
		
		SSHttpClient jss = _objHttpClientPool.obtainPoolItem();

		if(jss == null) {
			return getErrorJSON(jsonRequest,DEF_BASE_SERVER_ERROR);
		}

		HttpParams params = jss.getHttpParams();

		// Applied on every borrow, so timeout setters take effect on the next post even for
		// clients already in the pool.
		HttpConnectionParams.setConnectionTimeout(params, this._nConnectionTimeout);
		HttpConnectionParams.setSoTimeout(params, this._nReceiveTimeout);

			try {
				int nResponseCode = -1;

				// A count of zero or below is clamped to 1 and written back to the field, so
				// SSHttpClient.post makes at least one attempt.
				if(_nRetryCounter <= 0) {
					_nRetryCounter = 1;
				}

				nResponseCode = jss.post(uri,
										   jsonRequest,
										   _strEncoding,
										   _strContentType,
										   _nRetryCounter,
										   _nRetryInterval);

				// Only 200 reads the body; any other status, including -1 from a failed send,
				// gives the error JSON.
				if(nResponseCode == HttpStatus.SC_OK){
					final StringBuilder sbResult = jss.getStringBuilder();
					if(sbResult != null) {
						// A body that is not valid JSON throws JSONException, caught below as the
						// error JSON.
						return new JSONObject(sbResult.toString());
					} else {
						return getErrorJSON(jsonRequest,DEF_BASE_SERVER_ERROR);
					}
				} else {
					return getErrorJSON(jsonRequest,DEF_BASE_SERVER_ERROR);
				}
				
			} catch (Exception e) {
				return getErrorJSON(jsonRequest,DEF_BASE_SERVER_ERROR);
			} finally {
				// Returned to the pool on every path after a successful borrow, including early
				// returns and exceptions.
				_objHttpClientPool.recyclePoolItem(jss);
			}

	}

	/**
	 * 送信時にエラーが発生した場合にエラーJSONを作成する<br>
	 * @param obj パラメータ
	 * @param strErrNum　エラーナンバー指定
	 * @return エラー発生時のエラーJSON
	 */
	private final JSONObject getErrorJSON(final JSONObject obj,final String strErrNum){
		
		String strProjectName = "";

		try {
			// Expects a request like {"project_name":{"val":"abc"}}; if the key is absent, the
			// JSONException is swallowed and the name stays "".
			strProjectName = (String)((JSONObject)obj.get(DEF_PROJECT_NAME)).get(DEF_VAL);
			
		} catch (final JSONException e1) {
			
		}

		try {
			// With name "abc" and code "9000000" this parses to
			// {"command_id":{"val":"abc9000000","type":"string"}}; with no name the val is just
			// "9000000".
			return new JSONObject("{"
									 +'"'
									 +"command_id"
									 +'"'
									 +':'
									 +"{"
									 +'"'
									 +DEF_VAL
									 +'"'
									 +':'
									 +'"'
									 +strProjectName
									 +strErrNum
									 +'"'
									 +","
									 +'"'
									 +"type"
									 +'"'
									 +':'
									 +'"'
									 +"string"
									 +'"'
									 +"}"
									 +"}");
		} catch (final JSONException e) {

		}

		// Reached only when the assembled text fails to parse.
		return null;
	}
}
