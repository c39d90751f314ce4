/*
 * Plain JUnit checks, without Robolectric, of MultipartSender's static rules for mail addresses
 * and numeric answers.
 */
package de.garlevel.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MultipartSenderTest {

	@Test
	public void emailRule() {
		assertTrue(MultipartSender.isEmailValid("erika.muster@stadt.example.org"));
		assertFalse(MultipartSender.isEmailValid("erika@"));
		assertFalse(MultipartSender.isEmailValid("erika muster@example.org"));
		// A seven-letter top-level domain is rejected.
		assertFalse(MultipartSender.isEmailValid("erika@example.toolong"));
	}

	@Test
	public void numericRule() {
		assertTrue(MultipartSender.isNumeric("4711"));
		// Blanks around a number and exponent notation both count as numeric; null gives false
		// instead of throwing.
		assertTrue(MultipartSender.isNumeric(" 1e3 "));
		assertFalse(MultipartSender.isNumeric("Abgelehnt: Name fehlt"));
		assertFalse(MultipartSender.isNumeric(null));
	}
}
