package com.solrodor.model.rest;

/**
 * Body of an error response: {"message": "..."}.
 */
public class RestError {
    public String message;
}
