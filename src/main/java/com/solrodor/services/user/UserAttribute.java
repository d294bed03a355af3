/*
 * Lists six user attribute kinds as enum constants.
 */
package com.solrodor.services.user;

public enum UserAttribute {
    GROUP,
    FIRSTNAME,
    LASTNAME,
    COMPANYNAME,
    JOBTITLE,
    COUNTRY
}
