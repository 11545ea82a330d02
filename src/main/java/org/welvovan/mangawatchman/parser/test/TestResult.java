package org.welvovan.mangawatchman.parser.test;

/**
 * Outcome of a parser self-test: the number of failed checks and the log of the run.
 */
public class TestResult {
	public int count;
	public StringBuilder logOutput = new StringBuilder();
	public boolean printDetails;

	public boolean success() {
		return count == 0;
	}

	void log(String msg) {
		logOutput.append(msg).append('\n');
		if (printDetails)
			System.out.println(msg);
	}

	void check(boolean ok, String what) {
		if (!ok)
			count++;
		log((ok ? "ok: " : "FAIL: ") + what);
	}
}
