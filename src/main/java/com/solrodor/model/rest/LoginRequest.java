package com.solrodor.model.rest;

import com.solrodor.model.User;

/**
 * Nests the credentials under a "user" key.
 */
public class LoginRequest {
    public User user;

    public LoginRequest(User user) {
        this.user = user;
    }
}
