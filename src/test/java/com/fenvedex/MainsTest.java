/*
 * Runs both main methods directly. The first prints into a buffer that stands in for standard
 * output, and the text must parse as a date from one second before the call onward; the second
 * only has to return.
 */
package com.fenvedex;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;

import org.junit.Test;

/**
 * The two small programs: ObjectDbInfo prints the current timestamp, EntryPoint does nothing.
 */
public class MainsTest {

	@Test
	public void objectDbInfoPrintsTheCurrentTimestamp() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Rounds down to a whole second and then takes one more away, so a printed time cut to
		// whole seconds still passes: 12345678 ms gives 12344000.
		long before = System.currentTimeMillis() / 1000 * 1000 - 1000;
		System.setOut(new PrintStream(bytes, true));
		try {
			ObjectDbInfo.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		Date printed = DateFormat.getDateTimeInstance().parse(bytes.toString().trim());
		assertTrue(printed.getTime() >= before);
		assertTrue(printed.getTime() <= System.currentTimeMillis());
	}

	@Test
	public void entryPointReturnsNormally() {
		EntryPoint.main(new String[0]);
	}
}
