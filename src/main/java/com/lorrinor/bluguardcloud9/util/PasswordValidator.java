package com.lorrinor.bluguardcloud9.util;

import java.util.regex.Pattern;

public class PasswordValidator {

    /**
     * #. Should contain atleast one number.
     * #. Should contain atleast one uppercase.
     * #. Should be at least 8 characters long, letters and digits only.
     *
     * @param password Password to validate.
     * @return returns true if the password is valid; false otherwise.
     */
    public static boolean validate(String password) {
        // matches() checks the whole string, so only ASCII letters and digits are allowed, at
        // least 8 long. CASE_INSENSITIVE lets uppercase pass this check.
        Pattern passwordPattern = Pattern.compile("[a-z0-9]{8,}",Pattern.CASE_INSENSITIVE);
        // Case-sensitive, so it requires at least one uppercase letter.
        Pattern upperPattern = Pattern.compile(".*[A-Z]+.*");
        Pattern numberPattern = Pattern.compile(".*[0-9]+.*");
        
        boolean passwordValid = passwordPattern.matcher(password).matches();
        
        if (passwordValid) {
        	passwordValid = numberPattern.matcher(password).matches();
        }
        
        // For example, "abcdefg1" fails here while "Abcdefg1" passes.
        if (passwordValid) {
        	passwordValid = upperPattern.matcher(password).matches();
        }
        
        return passwordValid;
    }
}
