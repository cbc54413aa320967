/*
 * APPLICATION is the tag that the Log calls in this package pass. It is not final, so assigning it
 * changes that tag everywhere; the other names are fixed strings.
 */
package mobi.telvania.android;

public abstract class Constants {

	public static String APPLICATION = "IFire";
	public static final String UTF8 = "utf-8";
	
	public static final String TOTAL = "total";
	public static final String ERROR = "errors";
	public static final String MESSAGE = "msg";
	public static final String SUCCESS = "success";
	public static final String OFFSET = "offset";
	public static final String LIMIT = "limit";
	public static final String DATA = "data";
	public static final String CODE = "code";
	public static final String POSITION = "position";
}
