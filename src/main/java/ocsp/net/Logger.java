/*
 * Accepts log messages and discards them, since log has an empty body.
 */
package ocsp.net;

class Logger {

    static void log(String m) {
    }

}
