/*
 * Robolectric tests for ValidateUtility's form checks, which append messages to a caller's
 * StringBuilder using the app's strings. Several messages in one builder are joined by "\n", and
 * the length messages fill {0} with the field's name and {1} with the limit.
 */
package com.motorola.ccc.sso.widget;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import com.motorola.ccc.sso.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 13: form checks with the app's strings. */
@RunWith(RobolectricTestRunner.class)
public class ValidateUtilityTest {

    /**
     * Resources from the Robolectric application, so expected messages are built from the same
     * strings the validator loads.
     */
    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    private String s(int id) {
        return res.getString(id);
    }

    /**
     * For example, limit(must_not_be_more_than, name, 100) puts the name string in place of {0}
     * and "100" in place of {1}.
     */
    private String limit(int id, int field, int value) {
        return s(id).replace("{0}", s(field)).replace("{1}", Integer.toString(value));
    }

    private String repeat(int n) {
        // n NUL chars turned into 'a', so repeat(3) gives "aaa".
        return new String(new char[n]).replace('\0', 'a');
    }

    @Test
    public void emptyAndName() {
        StringBuilder sb = new StringBuilder();
        ValidateUtility.validateEmpty("", R.string.error_empty_code, sb, res);
        ValidateUtility.validateName("", sb, res);
        // The second message follows the first after a single "\n", with no newline at the end.
        assertEquals(s(R.string.error_empty_code) + "\n" + s(R.string.error_empty_name), sb.toString());

        ValidateUtility.validateName(repeat(101), sb, res);
        assertEquals(2, sb.toString().split("\n").length);
        // Emptied so that the long-name message can be compared on its own.
        sb.setLength(0);
        ValidateUtility.validateName(repeat(101), sb, res);
        assertEquals(limit(R.string.must_not_be_more_than, R.string.name, 100), sb.toString());
    }

    private String email(String value) {
        StringBuilder sb = new StringBuilder();
        ValidateUtility.validateEmail(value, sb, res);
        return sb.toString();
    }

    @Test
    public void email() {
        assertEquals(s(R.string.error_empty_email), email(""));
        assertEquals(limit(R.string.must_be_at_least, R.string.email, 6), email("a@b.c"));
        // 120 + 9 = 129 characters, one over the limit of 128.
        assertEquals(limit(R.string.must_not_be_more_than, R.string.email, 128), email(repeat(120) + "@mail.com"));
        // "abcdef" passes the length checks but has no @, so only the format message is left.
        assertEquals(s(R.string.error_bad_format_email), email("abcdef"));
        assertEquals("", email("a.b@example.com"));
    }

    private String code(String value) {
        StringBuilder sb = new StringBuilder();
        ValidateUtility.validateFourDigitCode(value, sb, res);
        return sb.toString();
    }

    @Test
    public void fourDigitCode() {
        // Both placeholders of the format message are filled with 4.
        String badFormat = s(R.string.error_bad_format_code).replace("{0}", "4").replace("{1}", "4");
        assertEquals(s(R.string.error_empty_code), code(""));
        // A short code and one with a letter give the same format message.
        assertEquals(badFormat, code("123"));
        assertEquals(badFormat, code("12a4"));
        assertEquals("", code("1234"));
    }

    private String password(String pw1, String pw2) {
        StringBuilder sb = new StringBuilder();
        ValidateUtility.validateCreatePassword(pw1, pw2, sb, res);
        return sb.toString();
    }

    @Test
    public void createPassword() {
        // Both fields empty give two messages, one per field.
        assertEquals(s(R.string.error_empty_password) + "\n" + s(R.string.error_empty_confirm_password),
                password("", ""));
        assertEquals(s(R.string.error_mismatch_passwords), password("secret1", "secret2"));
        // "abc" is shorter than MIN_PASSWORD_LENGTH.
        assertEquals(limit(R.string.must_be_at_least, R.string.password, ValidateUtility.MIN_PASSWORD_LENGTH),
                password("abc", "abc"));
        // 21 characters, one over the limit of 20.
        assertEquals(limit(R.string.must_not_be_more_than, R.string.password, 20), password(repeat(21), repeat(21)));
        // "abc def" has a valid length, so the space alone causes the format message.
        assertEquals(s(R.string.error_bad_format_password), password("abc def", "abc def"));
        assertEquals("", password("secret1", "secret1"));
    }
}
