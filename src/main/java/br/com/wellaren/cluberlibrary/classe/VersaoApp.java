package br.com.wellaren.cluberlibrary.classe;

import br.com.wellaren.cluberlibrary.AppConfig;

/**
 * Answer of the version check: the lowest build that may still run, where the store page is, and
 * the API URL the app is to use.
 */
public class VersaoApp {
    private int VersaoMinima;
    private String StoreAppUrl;
    private String WebApiUrl;

    public String getWebApiUrl() {
        return WebApiUrl;
    }

    public String getStoreAppUrl() {
        return StoreAppUrl;
    }

    /**
     * The running build is older than the lowest one the server accepts.
     */
    public boolean needUpdate() {
        return AppConfig.AppBuild.VERSION_CODE < VersaoMinima;
    }
}
