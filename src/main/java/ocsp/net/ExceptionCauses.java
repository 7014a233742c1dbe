/*
 * Reports whether any cause below a throwable, not the throwable itself, has exactly the given
 * class.
 */
package ocsp.net;

class ExceptionCauses {

	static boolean hasCauseOfType(Throwable t, Class<?> c) {
		// get cause of cause
		do {
			Throwable cause = t.getCause();

			if (cause == null || t == cause) {
				break;
			}
			if (cause.getClass() == c) {
				return true;
			}
			t = cause;
		} while (true);
		return false;
	}

}
