// Stand-in for Tapjoy's TJActionRequest: passed to reward and purchase callbacks, which never happen here.
package com.tapjoy;

public interface TJActionRequest {
}
