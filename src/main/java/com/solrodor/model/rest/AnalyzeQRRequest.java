/*
 * Request body carrying the scanned code's text in qrCode.
 */
package com.solrodor.model.rest;

public class AnalyzeQRRequest {
    public String qrCode;

    public AnalyzeQRRequest(String qrCode) {
        this.qrCode = qrCode;
    }
}
