/*
 * Rule flags for the rules bitmasks: each named rule is a distinct power of two, so rules combine
 * with |, for example REMOVE_WWW | REMOVE_FRAGMENT = 8 | 65536 = 65544.
 */
package net.alribex.utils.url;

public interface UrlUtilsProxyConstants {
	int REMOVE_USERNAME_PASSWORD = 1;
	int HOSTNAME_IS_REVERSED = 2;
	int OUTPUT_REVERSED_HOSTNAME = 4;
	int REMOVE_WWW = 8;
	int REMOVE_DECIMAL_SUFFIX_FROM_WWW = 16;
	int REMOVE_TAIL_DOTS_FROM_HOSTNAME = 32;
	int WHITESPACE_TO_PLUS = 64;
	int REMOVE_DOUBLE_SLASH = 128;
	int DOWNCASE_PATH = 256;
	int SORT_PARAMETERS = 512;
	int PRESERVE_PARAMETER_VALUE_ORDER = 1024;
	int REMOVE_SESSIONID_FROM_PARAMETERS = 2048;
	int SORT_QUERIES = 4096;
	int PRESERVE_QUERY_VALUE_ORDER = 8192;
	int DOWNCASE_QUERIES = 16384;
	int REMOVE_SESSIONID_FROM_QUERIES = 32768;
	int REMOVE_FRAGMENT = 65536;
	int DOWNCASE_PERCENT_ENCODING = 131072;
	int UPCASE_PERCENT_ENCODING = 262144;
	int TREAT_SID_AS_SESSIONID = 524288;
	int NO_RULE = 0;
	/**
	 * -1 has all 32 bits set; Rules skips this value and NO_RULE when it maps names to bits.
	 */
	int ALL_RULES = -1;
}
