package jp.co.ixvano.ss.lib.adt.net;

/**
 * HTTP関連デフォルト値定義
 *
 */
public interface ISSDefine
{
	/**
	 * JSONデータ
	 */
	public static final String DEF_JSON = "json";

	/**
	 * 値
	 */
	public static final String DEF_VAL = "val";

	/**
	 * JSONプロジェクトネーム定義
	 */
	public static final String DEF_PROJECT_NAME = "project_name";

	/**
	 * JSONサーバ側エラーコード上位3桁
	 */
	public static final String DEF_UPPER_SERVER_ERROR = "900";
	/**
	 * JSONサーバ側エラーコード中位桁0固定
	 */
	public static final String DEF_MIDDLE_SERVER_ERROR = "0";

	/**
	 * JSONサーバ側エラーコード下位3桁
	 */
	public static final String DEF_UNDER_SERVER_ERROR = "000";

	/**
	 * JSONサーバ側エラーコードデフォルト値
	 */
	public static final String DEF_BASE_SERVER_ERROR = "9000000";
}
