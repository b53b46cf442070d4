/*
 * Static checks for form fields that append localized error text to a caller's StringBuilder.
 * addCrIfNecessary puts each message on its own line. An empty-field error is always appended.
 * Length and format checks run only while the builder is still empty, so an earlier error, from
 * the same call or a previous one, suppresses them. Resource templates have {0} replaced by the
 * field label and {1} by the limit.
 */
package com.motorola.ccc.sso.widget;

import android.content.res.Resources;
import android.text.TextUtils;

import com.motorola.ccc.sso.app.R;

import java.util.regex.Pattern;

/** Helper for UI validation */
public class ValidateUtility {

    /**
     * Used both as the lower bound in validateCreatePassword and as the number shown in its
     * message.
     */
    public static int MIN_PASSWORD_LENGTH = 6;

    /**
     * Helper function used by the validate functions.
     *     If errorMsg already holds an error, add a line break.
     */
    public static void addCrIfNecessary(StringBuilder errorMsg) {
        // The first message gets no leading newline; later ones are separated by a newline.
        if (errorMsg.length() > 0)
            errorMsg.append('\n');
    }

    /**
     * Reports only emptiness, using the caller's resource id as the message.
     */
    public static void validateEmpty(String field, int resourceStringId,
            StringBuilder errMsgBuilder, Resources res) {
        if (TextUtils.isEmpty(field)) {
            addCrIfNecessary(errMsgBuilder);
            errMsgBuilder.append(res.getString(resourceStringId));
        }
    }

    public static void validateName(String nameField,
            StringBuilder errMsgBuilder, Resources res) {
        if (TextUtils.isEmpty(nameField)) {
            addCrIfNecessary(errMsgBuilder);
            errMsgBuilder.append(res.getString(R.string.error_empty_name));
        }
        else if (errMsgBuilder.length() <= 0) {
            if (nameField.length() < 1) {
                addCrIfNecessary(errMsgBuilder);
                int minValue = 1;

                String nameResource = res.getString(R.string.name);
                String defaultMessage =
                    res.getString(R.string.must_be_at_least)
                            .replace("{0}", nameResource)
                            .replace("{1}", Integer.toString(minValue));
                errMsgBuilder.append(defaultMessage);
            }
            else if (nameField.length() > 100) {
                addCrIfNecessary(errMsgBuilder);
                int maxValue = 100;

                String nameResource = res.getString(R.string.name);
                String defaultMessage =
                    res.getString(R.string.must_not_be_more_than)
                            .replace("{0}", nameResource)
                            .replace("{1}", Integer.toString(maxValue));
                errMsgBuilder.append(defaultMessage);
            }
        }
    }

    public static void validateEmail(String emailField,
            StringBuilder errMsgBuilder, Resources res) {

        if (TextUtils.isEmpty(emailField)) {
            addCrIfNecessary(errMsgBuilder);
            errMsgBuilder.append(res.getString(R.string.error_empty_email));
        }
        else if (errMsgBuilder.length() <= 0) {
            if (emailField.length() < 6) {
                addCrIfNecessary(errMsgBuilder);
                int minValue = 6;

                String emailResource = res.getString(R.string.email);
                String defaultMessage =
                    res.getString(R.string.must_be_at_least)
                            .replace("{0}", emailResource)
                            .replace("{1}", Integer.toString(minValue));
                errMsgBuilder.append(defaultMessage);
            }
            else if (emailField.length() > 128) {
                addCrIfNecessary(errMsgBuilder);
                int maxValue = 128;

                String emailResource = res.getString(R.string.email);
                String defaultMessage =
                    res.getString(R.string.must_not_be_more_than)
                            .replace("{0}", emailResource)
                            .replace("{1}", Integer.toString(maxValue));
                errMsgBuilder.append(defaultMessage);
            }
            else {
                String patternString = "^[\\w\\.=-]+@[\\w\\.-]+\\.[\\w]{2,6}$";
                if (!Pattern.matches(patternString, emailField)) {
                    addCrIfNecessary(errMsgBuilder);
                    errMsgBuilder.append(res.getString(R.string.error_bad_format_email));
                }
            }
        }
    }

    public static void validateFourDigitCode(String fourDigitCodeField, StringBuilder errMsgBuilder,
            Resources res) {

        if (TextUtils.isEmpty(fourDigitCodeField)) {
            addCrIfNecessary(errMsgBuilder);
            errMsgBuilder.append(res.getString(R.string.error_empty_code));
        }
        else if (errMsgBuilder.length() <= 0) {
            int minValue = 4;
            int maxValue = 4;

            // The length must be exactly 4. Both placeholders of the message receive 4.
            if (fourDigitCodeField.length() != minValue) {
                addCrIfNecessary(errMsgBuilder);
                String message = res.getString(R.string.error_bad_format_code)
                        .replace("{0}", Integer.toString(minValue))
                        .replace("{1}", Integer.toString(maxValue));
                errMsgBuilder.append(message);
            }
            else {
                // Because Pattern.matches needs a full match, this accepts only digits; with the
                // length already fixed at 4, 1234 passes and 12a4 fails.
                String patternString = "^[0-9]*";
                if (!Pattern.matches(patternString, fourDigitCodeField)) {
                    addCrIfNecessary(errMsgBuilder);
                    String message = res.getString(R.string.error_bad_format_code)
                            .replace("{0}", Integer.toString(minValue))
                            .replace("{1}", Integer.toString(maxValue));
                    errMsgBuilder.append(message);
                }
            }
        }
    }

    public static void validateCreatePassword(String pw1, String pw2,
            StringBuilder errMsgBuilder, Resources res){
        // The two emptiness checks are independent, so both messages can appear, one per line.
        if (TextUtils.isEmpty(pw1)) {
            addCrIfNecessary(errMsgBuilder);
            errMsgBuilder.append(res.getString(R.string.error_empty_password));
        }

        if (TextUtils.isEmpty(pw2)) {
            addCrIfNecessary(errMsgBuilder);
            errMsgBuilder.append(res.getString(R.string.error_empty_confirm_password));
        }

        // Reaching this block with an empty builder means both passwords are non-empty, so
        // pw1.equals cannot see null.
        if(errMsgBuilder.length() <= 0) {
            if(!pw1.equals(pw2)) {
                addCrIfNecessary(errMsgBuilder);
                errMsgBuilder.append(res.getString(R.string.error_mismatch_passwords));
            }
            else {
                // Allowed lengths run from MIN_PASSWORD_LENGTH to 20 inclusive: five characters
                // fail the minimum, and 21 characters fail the maximum.
                if (pw1.length() < MIN_PASSWORD_LENGTH) {
                    addCrIfNecessary(errMsgBuilder);
                    String passwordResource = res.getString(R.string.password);
                    String defaultMessage =
                        res.getString(R.string.must_be_at_least)
                            .replace("{0}", passwordResource)
                            .replace("{1}", Integer.toString(MIN_PASSWORD_LENGTH));
                    errMsgBuilder.append(defaultMessage);
                }
                else if (pw1.length() > 20) {
                    addCrIfNecessary(errMsgBuilder);
                    String passwordResource = res.getString(R.string.password);
                    String defaultMessage =
                        res.getString(R.string.must_not_be_more_than)
                            .replace("{0}", passwordResource)
                            .replace("{1}", Integer.toString(20));
                    errMsgBuilder.append(defaultMessage);
                }
                else {
                    // Rejects any whitespace, so "my pass1" fails while "mypass1" passes.
                    String patternString = "^[^\\s]*$";

                    if ( ! Pattern.matches(patternString, pw1) ) {
                        addCrIfNecessary(errMsgBuilder);
                        errMsgBuilder.append(res.getString(R.string.error_bad_format_password));
                    }
                }
            }
        }
    }
}
