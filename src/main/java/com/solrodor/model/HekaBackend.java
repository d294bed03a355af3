/*
 * Enum of backend hosts that builds REST and WebSocket base URLs, choosing https/wss or http/ws
 * from each constant's ssl flag. DEFAULT picks the non-ssl constant that reads heka.backend
 * whenever that system property is set.
 */
package com.solrodor.model;

public enum HekaBackend {

    HEROKU_PRODUCTION("api.example",true),
    HEROKU_STAGING("staging.example",true),
    HEROKU_TEST("test.example",true),

    // The system property heka.backend ("host:port") points the app at a plain-http backend on this machine.
    KAZIRIMAX_DEVELOPMENT(System.getProperty("heka.backend", "devbox.example:3000"),false);

    /**
     * Evaluated once at class initialisation, as is the property lookup in the constant above, so
     * setting heka.backend later changes neither.
     */
    public static final HekaBackend DEFAULT = System.getProperty("heka.backend") == null ? HEROKU_PRODUCTION : KAZIRIMAX_DEVELOPMENT;

    private String domain;
    private boolean ssl;

    HekaBackend(String domain, boolean ssl) {
        this.domain = domain;
        this.ssl = ssl;
    }

    public String restUrl() {
        return  (ssl ? "https" : "http") + prefixed();
    }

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

    public String absoluteUrl(String resource) {
        return restUrl()+resource;
    }
}
