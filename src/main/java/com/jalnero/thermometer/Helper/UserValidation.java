package com.jalnero.thermometer.Helper;

import android.util.Patterns;

/**
 * Field rules of the create-account form.
 */
public class UserValidation {

    public boolean validateUser(String userName) {
        return userName != null && !userName.trim().equals("");
    }

    /**
     * A phone number is ten digits.
     */
    public boolean validPhone(String phone) {
        return phone != null && phone.matches("\\d{10}");
    }

    public boolean validateEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * More than 5 characters, as the form's hint says.
     */
    public boolean validatePassword(String password) {
        return password != null && password.length() > 5;
    }

    /**
     * The lock password is four digits, as the form's hint says.
     */
    public boolean validateLockPassword(String lockPassword) {
        return lockPassword != null && lockPassword.matches("\\d{4}");
    }

    public boolean isPasswordCorrect(String password, String confirmPassword) {
        return password != null && password.equals(confirmPassword);
    }
}
