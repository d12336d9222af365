/*
 * Makes DateHelper's date methods reachable under this name; it adds nothing.
 */
package app.core.util;

import app.core.helper.DateHelper;

public class DateUtil extends DateHelper {
}
