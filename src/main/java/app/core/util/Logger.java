/*
 * Makes ErrorLogger's logging reachable under this name, adding nothing.
 */
package app.core.util;

import app.core.helper.ErrorLogger;

public class Logger extends ErrorLogger {
}
