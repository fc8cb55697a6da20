/*
 * Plain stand-in for the proprietary Wasabi DRM SDK (com.intertrust.wasabi), which no registry
 * serves. It holds only the members PlayerMaster and MediaHandler call. It has no DRM engine: it
 * keeps the runtime state it is told, and it never accepts a service token, so a licence is never
 * granted through it.
 */
package com.intertrust.wasabi;

import java.io.File;
import java.util.EnumMap;

public final class Runtime {

    public enum Property {
        ROOTED_OK
    }

    private static final EnumMap<Property, Object> sProperties = new EnumMap<>(Property.class);
    private static String sPath;
    private static boolean sPersonalized;

    private Runtime() {
    }

    public static synchronized void setProperty(Property property, Object value) {
        sProperties.put(property, value);
    }

    public static synchronized void initialize(String path) throws ErrorCodeException {
        if (path == null || !(new File(path).isDirectory() || new File(path).mkdirs())) {
            throw new ErrorCodeException(-100, "Runtime directory not usable: " + path, null);
        }
        sPath = path;
    }

    public static synchronized boolean isPersonalized() throws ErrorCodeException {
        checkInitialized();
        return sPersonalized;
    }

    public static synchronized void personalize() throws ErrorCodeException {
        checkInitialized();
        sPersonalized = true;
    }

    /**
     * A service token can only be processed by the real DRM engine, so the stand-in refuses it.
     */
    public static synchronized void processServiceToken(String token) throws ErrorCodeException {
        checkInitialized();
        throw new ErrorCodeException(-200, "Service token refused",
                new ErrorCodeExplanation("This build has no DRM engine; protected content cannot be licensed.",
                        "Play unprotected media."));
    }

    private static void checkInitialized() throws ErrorCodeException {
        if (sPath == null) {
            throw new ErrorCodeException(-101, "Runtime not initialized", null);
        }
    }
}
