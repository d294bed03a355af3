// Stand-in for the fitpolo band SDK's answer to one order; the app reads the band's state from
// MokoSupport instead, so the answer carries nothing.
package com.fitpolo.support.entity;

public class OrderTaskResponse {
}
