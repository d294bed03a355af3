package com.solrodor.model;

public enum HekaBackend {

    HEROKU_PRODUCTION("api.example",true),
    HEROKU_STAGING("staging.example",true),
    HEROKU_TEST("test.example",true),

    KAZIRIMAX_DEVELOPMENT("devbox.example:3000",false);

    public static final HekaBackend DEFAULT = HEROKU_PRODUCTION;

    private String domain;
    private boolean ssl;

    HekaBackend(String domain, boolean ssl) {
        this.domain = domain;
        this.ssl = ssl;
    }

    public String restUrl() {
        return  (ssl ? "https" : "http") + prefixed();
    }

    /**
     * The socket path is always "/websocket" on the same host and port as REST.
     */
    public String wsUrl() {
        return (ssl ? "wss" : "ws") + prefixed() + "/websocket";
    }

    private String prefixed() {
        return "://" + domain;
    }

    public String getDomain() {
        return domain;
    }

    public boolean isSsl() {
        return ssl;
    }

    /**
     * resource is appended as is, so it should begin with "/".
     */
    public String absoluteUrl(String resource) {
        return restUrl()+resource;
    }
}
