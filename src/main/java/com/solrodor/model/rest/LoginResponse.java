package com.solrodor.model.rest;

import com.solrodor.model.User;

/**
 * The signed-in user with its device, attendance, event, ticket codes and tickets.
 */
public class LoginResponse {
    private User user;

    public User getUser() {
        return user;
    }
}
