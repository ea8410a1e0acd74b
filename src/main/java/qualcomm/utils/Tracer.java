/*
 * Collects trace lines of the form "sys: entry" in one buffer until reset; each getTracer call
 * makes a new, independent Tracer.
 */
package qualcomm.utils;

/* Execution trace utility */
public class Tracer {
	private final StringBuffer traceBuffer;

	public void log(String sys, String entry) {
		traceBuffer.append(sys + ": " + entry + "\n");
	}

	public void reset() {
		traceBuffer.delete(0, traceBuffer.length());
	}

	public String getTrace() {
		return traceBuffer.toString();
	}

	private Tracer() {
		traceBuffer = new StringBuffer();
	}

	public static Tracer getTracer() {
		return new Tracer();
	}
}
