/*
 * Holds app-wide settings as mutable static fields: server credentials and cipher material read
 * from a native library, feature flags, map and geocoding options, default location and locale,
 * incentive values, and build info. The native library is loaded in the static initializer.
 * Because the Defaults fields call the AppConfig native getters, initializing Defaults first
 * initializes AppConfig, so the library is loaded before those calls run. The webservice base URL
 * is private. It can be written only through a setter that lets a non-empty local override win. A
 * getter returns it with any trailing maintenance segment stripped.
 */
package br.com.wellaren.cluberlibrary;

import br.com.wellaren.cluberlibrary.classe.Manutencao;

import java.util.Locale;

public class AppConfig {
    static {
        // If the library can't be loaded, an UnsatisfiedLinkError aborts class initialization, and
        // then no native getter and no Defaults field can be used.
        System.loadLibrary("util");
    }

    public static native String getServerUsername();
    public static native String getServerPassword();
    public static native String getServerCrypto();
    public static native String getCryptoKey();
    public static native byte[] getCryptoIV();
    public static native byte[] getServerCryptoIV();

    public static class Defaults {
        /**
         * Starts empty, so both URL getters return an empty string until setServerUrlWebservices
         * has been called.
         */
        private static String SERVER_URL_WEBSERVICES = ""; //dinamico!!

        public static String SERVER_URL_WEBSERVICES_BACKUP = ""; //backup
        public static String SERVER_URL_WEBSERVICES_LOCAL = ""; //teste

        /**
         * Each native value is read once, when Defaults is initialized. Later reads return the
         * cached field and do not call native code again.
         */
        public static String SERVER_USERNAME = AppConfig.getServerUsername();
        public static String SERVER_PASSWORD = AppConfig.getServerPassword();

        public static String SERVER_CRYPTO = AppConfig.getServerCrypto();
        public static byte[] SERVER_CRYPTO_IV = AppConfig.getServerCryptoIV();
        public static String CRYPTO_KEY = AppConfig.getCryptoKey();
        public static byte[] CRYPTO_IV = AppConfig.getCryptoIV();

        public static String NOTIFICATION_CHANNEL_ID = "_channel_id";

        public static String NOME_CONSTANTE = "";

        public static int TS_GPS = 7;
        public static boolean TIPO_SERVICO_HORIZONTAL = false;
        public static boolean EXIBE_CHAT = false;
        public static boolean FOTO_CLIENTE_OBRIGATORIO = false;
        public static boolean EXIBE_ANUNCIO = false;

        public static boolean PERMITE_INFORMAR_DESTINO_DEPOIS = false;

        //Parcerias personalizadas
        public static boolean UTILIZA_CONFIGURACAO_PARCERIAS = false;

        public static boolean EXIGE_SELFIE = false;

        public static boolean UTILIZA_SERVICO_VENDA = false;

        //Endereço
        public static int ENDERECO_HISTORICO_QTDE_MAPA = 2;
        public static int ENDERECO_HISTORICO_QTDE_LISTA = 5;
        public static int STATIC_MAPS_MAPS_API = 1;
        public static float TS_PLACES = 1;

        public static String MODO_PREVISAO_VIAGEM = "F";

        public static boolean CONSULTA_DIRECTIONS_VIAGEM_MEIO = false;
        public static boolean CONSULTA_DIRECTIONS_VIAGEM_FINAL = false;

        //Quando retorna vazio, tenta consultar no GOOGLE
        public static boolean GEOCODE_GOOGLE_CONTINGENCIA = false;
        public static boolean DIRECTIONS_GOOGLE_CONTINGENCIA = false;

        public static boolean GEOCODE_MAPA_NATIVO = true;

        public static int MODO_DIRECTIONS_ROTA = 3;
        public static boolean PLACES_DEVBASE = false;
        public static boolean GRAVAR_CLIENTE_ONLINE = false;

        public static double LATITUDE = -23.5489;
        public static double LONGITUDE = -46.6388;

        public static long GENERO_ID_FIXO = 0;

        public static int SPLASH_MINIMUM_DISPLAY_LENGTH = 0;
        public static int SPLASH_GIF_RES = 0;
        public static int SPLASH_GIF_LOOP_COUNT = 0;

        public static float GOOGLE_SESSION_TOKEN_REFRESH_MINUTES = 2;

        //Parcerias
        public static String PARCERIA_LINK = null;

        //Tela inicial
        public static boolean LOGIN_BTN_CADASTRO_CARD = false;

        public static int PAIS = 0;

        //default Brasil
        public static Locale LOCALE = new Locale("pt", "BR");

        //Cadastro com dados estrangeiros - Passaporte
        public static boolean CADASTRO_ESTRANGEIRO = false;

        public static double VALOR_INCENTIVO_1 = 1;
        public static double VALOR_INCENTIVO_2 = 3;
        public static double VALOR_INCENTIVO_3 = 5;
        public static double VALOR_INCENTIVO_4 = 10;

        public static Manutencao objManutencao = null;
        public static boolean MANUTENCAO_API = false;


        //CONFIG DE SERVIDOR
        public static String getServerUrlWebservices() {
            return SERVER_URL_WEBSERVICES;
        }

        public static String getServerUrlWebservicesSemManutencao() {
            int nManutencao = 0;
            String strUrl = SERVER_URL_WEBSERVICES;
            String strPalavraManutencao = "manutencao";

            String strUrlMinusculo = strUrl.toLowerCase();
            if (strUrlMinusculo.endsWith(strPalavraManutencao)) {
                // Since the string ends with the word, lastIndexOf returns exactly where that
                // suffix starts.
                nManutencao = strUrlMinusculo.lastIndexOf(strPalavraManutencao);
            } else if (strUrlMinusculo.endsWith(strPalavraManutencao + "/")) {
                nManutencao = strUrlMinusculo.lastIndexOf(strPalavraManutencao + "/");
            }
            // A match at index 0 means the whole URL is the word itself. It is left untouched
            // rather than reduced to an empty string.
            if (nManutencao > 0) {
                strUrl = strUrl.substring(0, nManutencao);
            }
            return strUrl;
        }

        /**
         * When SERVER_URL_WEBSERVICES_LOCAL is non-empty, the argument is ignored and the local
         * URL is stored instead. With the local URL empty, as declared, the passed value is stored
         * as is.
         */
        public static void setServerUrlWebservices(String serverUrlWebservices) {
            if (SERVER_URL_WEBSERVICES_LOCAL.isEmpty()) {
                SERVER_URL_WEBSERVICES = serverUrlWebservices;
            } else {
                SERVER_URL_WEBSERVICES = SERVER_URL_WEBSERVICES_LOCAL;
            }
        }
    }

    /**
     * Build metadata as plain static fields. DEBUG stays false and VERSION_CODE stays 0 unless
     * something assigns them.
     */
    public static class AppBuild {
        public static String APPLICATION_ID = "br.com.wellaren.cluberlibrary";
        public static String BUILD_TYPE = "release";
        public static boolean DEBUG;
        public static String VERSION_NAME = "";
        public static int VERSION_CODE;
    }
}
