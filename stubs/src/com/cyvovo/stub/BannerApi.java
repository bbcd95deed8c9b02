/* Part of the stand-in for the shop's server (see StubServer). */
package com.cyvovo.stub;

public class BannerApi {

    static void register(StubServer s) {
    }
}
