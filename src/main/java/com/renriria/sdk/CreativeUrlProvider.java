package com.renriria.sdk;

/**
 * The page an ad web view loads its creative from: the core's boot page, as the controller builds
 * it.
 */
class CreativeUrlProvider {
    private static final CreativeUrlProvider INSTANCE = new CreativeUrlProvider();

    static CreativeUrlProvider getInstance() {
        return INSTANCE;
    }

    String getCreativeUrl() {
        return AdZoneCoreController.getInstance().buildBootUrl();
    }
}
