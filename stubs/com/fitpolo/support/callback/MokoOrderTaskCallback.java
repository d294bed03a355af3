// Stand-in for the fitpolo band SDK's order listener: a result per order, and a finish once the
// band's order queue is empty.
package com.fitpolo.support.callback;

import com.fitpolo.support.entity.OrderTaskResponse;

public interface MokoOrderTaskCallback {
    void onOrderResult(OrderTaskResponse response);

    void onOrderTimeout(OrderTaskResponse response);

    void onOrderFinish();
}
