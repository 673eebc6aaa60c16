/*
 * Defines two deployment targets, each bundling the store app package, the web base URL and the
 * store install URL from BuildConfig. The constructor is private, so SANDBOX and PRODUCTION are
 * the only instances and callers compare them with ==.
 */
package com.jalvinia.sdk;

public class Environment {
    private final String storePackage;
    private final String webBaseUrl;
    private final String storeInstallUrl;
    
    /**
     * The empty install URL, together with the sandbox store package from BuildConfig, means
     * sandbox never checks for or installs the store app.
     */
    public static final Environment SANDBOX = new Environment(
            BuildConfig.SANDBOX_STORE_PACKAGE,
            BuildConfig.SANDBOX_WEB_BASE_URL,
            ""  // No store install URL for sandbox
    );
    
    public static final Environment PRODUCTION = new Environment(
            BuildConfig.PRODUCTION_STORE_PACKAGE,
            BuildConfig.PRODUCTION_WEB_BASE_URL,
            BuildConfig.STORE_INSTALL_URL
    );
    
    private Environment(String storePackage, String webBaseUrl, String storeInstallUrl) {
        this.storePackage = storePackage;
        this.webBaseUrl = webBaseUrl;
        this.storeInstallUrl = storeInstallUrl;
    }
    
    public String getStorePackage() {
        return storePackage;
    }
    
    public String getWebBaseUrl() {
        return webBaseUrl;
    }
    
    public String getStoreInstallUrl() {
        return storeInstallUrl;
    }
    
    /**
     * Matching ignores case, and null or any other name, for example "prod", returns SANDBOX.
     */
    public static Environment fromString(String environment) {
        if (environment != null && environment.equalsIgnoreCase("sandbox")) {
            return SANDBOX;
        } else if (environment != null && environment.equalsIgnoreCase("production")) {
            return PRODUCTION;
        } else {
            // Default to sandbox for unknown values
            return SANDBOX;
        }
    }
    
    @Override
    public String toString() {
        if (this == SANDBOX) {
            return "sandbox";
        } else if (this == PRODUCTION) {
            return "production";
        }
        return "unknown";
    }
}
