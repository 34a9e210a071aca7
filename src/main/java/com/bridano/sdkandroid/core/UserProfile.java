/*
 * Serializable holder of the user-profile values that campaign requests read. Each field starts at
 * UNDEFINED or an empty string, so the getters return non-null until a setter stores null.
 */
package com.bridano.sdkandroid.core;

import java.io.Serializable;

public class UserProfile implements Serializable {

    public enum Gender {
        MALE,
        FEMALE,
        UNDEFINED
    }

    private Gender gender = Gender.UNDEFINED;
    private String birthYear = "";
    private String userAppId = "";
    private String userName = "";

    // Accesseurs
    public Gender getGender() {
        return this.gender;
    }

    /**
     * Maps VC_USER_GENDER_FEMALE and VC_USER_GENDER_MALE to enum values, and any other string
     * becomes UNDEFINED; the argument must be non-null because equals is called on it.
     */
    public void setGender(String gender) {
        if (gender.equals("VC_USER_GENDER_FEMALE")) {
            this.gender = Gender.FEMALE;
        } else if (gender.equals("VC_USER_GENDER_MALE")) {
            this.gender = Gender.MALE;
        } else {
            this.gender = Gender.UNDEFINED;
        }
    }

    public String getBirthYear() {
        return this.birthYear;
    }

    public void setBirthYear(String birthYear) {
        this.birthYear = birthYear;
    }

    public String getUserAppId() {
        return this.userAppId;
    }

    public void setUserAppId(String userAppId) {
        this.userAppId = userAppId;

    }

    public String getUserName() {
        return this.userName;

    }

    public void setUserName(String userName) {
        this.userName = userName;

    }
}
