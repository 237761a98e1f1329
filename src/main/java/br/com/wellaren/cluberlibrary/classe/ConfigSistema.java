/*
 * Copies the config into the app's shared preferences in one saveConfig call, and also writes the
 * build's version code when asked. Most values are written as they are, so a field left unset is
 * stored as Java's default of false, 0 or null. Five settings instead fall back to
 * AppConfig.Defaults when missing.
 */
package br.com.wellaren.cluberlibrary.classe;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

/**
 * The system config that the server gives (at start, and by push when it changes). Each field is
 * stored under its own name in the app's preferences, where the screens read it.
 */
public class ConfigSistema {
    private boolean UTILIZA_MOBILIDADE;
    private boolean UTILIZA_LOGIN_FACEBOOK;
    private boolean UTILIZA_LOGIN_GOOGLE;
    private boolean EXIGE_SELFIE;
    private boolean PERMITE_CNPJ_CLIENTES;
    /**
     * Like every String field except MODO_PREVISAO_VIAGEM, a null here goes to putString, which
     * then removes the key, so an older stored value is dropped rather than kept.
     */
    private String PAIS;
    private String URL_ADMIN;
    private boolean AGENDAMENTO_TELA_INICIAL;
    private boolean VIAGEM_TERCEIRO_TELA_INICIAL;
    private boolean PERMITE_INFORMAR_DESTINO_DEPOIS;
    private boolean PERMITE_INFORMAR_DESTINO_DEPOIS_REGIAO;
    /**
     * Stored as is, so 0 when unset; unlike the GPS and Places intervals, it has no default.
     */
    private int MAXIMO_DIAS_AGENDAMENTO;
    private boolean CONSULTA_DIRECTIONS_VIAGEM_MEIO;
    private boolean CONSULTA_DIRECTIONS_VIAGEM_FINAL;
    private boolean GEOCODE_MAPA_NATIVO;
    /**
     * When null, saveConfig stores AppConfig.Defaults.MODO_PREVISAO_VIAGEM instead.
     */
    private String MODO_PREVISAO_VIAGEM;
    private boolean EXIBE_CHAT;
    private boolean EXIBE_CHAT_ADMIN;
    private boolean EXIBE_CHAT_ADMIN_ENTREGA;
    private boolean UTILIZA_AUDIO_CHAT;
    private boolean TIPO_SERVICO_HORIZONTAL;
    /**
     * Zero or negative counts as unset and saveConfig stores AppConfig.Defaults.TS_GPS instead;
     * for example, 0 becomes that default while 15 stays 15.
     */
    private int TS_GPS_DISPONIVEL_CLIENTE;
    /**
     * Falls back to the same AppConfig.Defaults.TS_GPS as the client GPS interval.
     */
    private int TS_GPS_EM_VIAGEM;
    /**
     * A float, stored as is when above 0, otherwise replaced by AppConfig.Defaults.TS_PLACES.
     */
    private float TS_PLACES;
    private String LATITUDE;
    private String LONGITUDE;
    /**
     * Values of 0 or below are replaced by AppConfig.Defaults.STATIC_MAPS_MAPS_API.
     */
    private int STATIC_MAPS_MAPS_API;
    private String GOOGLE_WEBSERVICES_API_KEY;
    private String MAPBOX_WEBSERVICES_API_KEY;
    private String HERE_APP_ID;
    private String HERE_APP_CODE;
    private String HERE_WEBSERVICES_API_KEY;
    private String SA_IMAGENS_URL;
    private boolean UTILIZA_BLACKLIST;
    private boolean UTILIZA_ITENS_PERDIDOS;
    private boolean UTILIZA_MOTIVO_CANCELAMENTO;
    private int VISIBILIDADE_AVALIACOES_CLIENTE;

    /**
     * Stores the config; with salvarVersao it also records that this build has loaded it, which
     * the splash screen waits for.
     */
    public void saveConfig(Context context, boolean salvarVersao) {
        // Each key is a literal string, so the screens that read these settings must use the same
        // spelling; renaming a field does not change its key.
        SharedPreferences.Editor editor = SharedPreferencesUtil.getAppSharedPreferences(context).edit()
                .putBoolean("UTILIZA_MOBILIDADE", UTILIZA_MOBILIDADE)
                .putBoolean("UTILIZA_LOGIN_FACEBOOK", UTILIZA_LOGIN_FACEBOOK)
                .putBoolean("UTILIZA_LOGIN_GOOGLE", UTILIZA_LOGIN_GOOGLE)
                .putBoolean("EXIGE_SELFIE", EXIGE_SELFIE)
                .putBoolean("PERMITE_CNPJ_CLIENTES", PERMITE_CNPJ_CLIENTES)
                .putString("PAIS", PAIS)
                .putString("URL_ADMIN", URL_ADMIN)
                .putBoolean("AGENDAMENTO_TELA_INICIAL", AGENDAMENTO_TELA_INICIAL)
                .putBoolean("VIAGEM_TERCEIRO_TELA_INICIAL", VIAGEM_TERCEIRO_TELA_INICIAL)
                .putBoolean("PERMITE_INFORMAR_DESTINO_DEPOIS", PERMITE_INFORMAR_DESTINO_DEPOIS)
                .putBoolean("PERMITE_INFORMAR_DESTINO_DEPOIS_REGIAO", PERMITE_INFORMAR_DESTINO_DEPOIS_REGIAO)
                .putInt("MAXIMO_DIAS_AGENDAMENTO", MAXIMO_DIAS_AGENDAMENTO)
                .putBoolean("CONSULTA_DIRECTIONS_VIAGEM_MEIO", CONSULTA_DIRECTIONS_VIAGEM_MEIO)
                .putBoolean("CONSULTA_DIRECTIONS_VIAGEM_FINAL", CONSULTA_DIRECTIONS_VIAGEM_FINAL)
                .putBoolean("GEOCODE_MAPA_NATIVO", GEOCODE_MAPA_NATIVO)
                .putString("MODO_PREVISAO_VIAGEM", MODO_PREVISAO_VIAGEM == null ? AppConfig.Defaults.MODO_PREVISAO_VIAGEM : MODO_PREVISAO_VIAGEM)
                .putBoolean("EXIBE_CHAT", EXIBE_CHAT)
                .putBoolean("EXIBE_CHAT_ADMIN", EXIBE_CHAT_ADMIN)
                .putBoolean("EXIBE_CHAT_ADMIN_ENTREGA", EXIBE_CHAT_ADMIN_ENTREGA)
                .putBoolean("UTILIZA_AUDIO_CHAT", UTILIZA_AUDIO_CHAT)
                .putBoolean("TIPO_SERVICO_HORIZONTAL", TIPO_SERVICO_HORIZONTAL)
                .putInt("TS_GPS_DISPONIVEL_CLIENTE", TS_GPS_DISPONIVEL_CLIENTE > 0 ? TS_GPS_DISPONIVEL_CLIENTE : AppConfig.Defaults.TS_GPS)
                .putInt("TS_GPS_EM_VIAGEM", TS_GPS_EM_VIAGEM > 0 ? TS_GPS_EM_VIAGEM : AppConfig.Defaults.TS_GPS)
                .putFloat("TS_PLACES", TS_PLACES > 0 ? TS_PLACES : AppConfig.Defaults.TS_PLACES)
                .putString("LATITUDE", LATITUDE)
                .putString("LONGITUDE", LONGITUDE)
                .putInt("STATIC_MAPS_MAPS_API", STATIC_MAPS_MAPS_API > 0 ? STATIC_MAPS_MAPS_API : AppConfig.Defaults.STATIC_MAPS_MAPS_API)
                .putString("GOOGLE_WEBSERVICES_API_KEY", GOOGLE_WEBSERVICES_API_KEY)
                .putString("MAPBOX_WEBSERVICES_API_KEY", MAPBOX_WEBSERVICES_API_KEY)
                .putString("HERE_APP_ID", HERE_APP_ID)
                .putString("HERE_APP_CODE", HERE_APP_CODE)
                .putString("HERE_WEBSERVICES_API_KEY", HERE_WEBSERVICES_API_KEY)
                .putString("SA_IMAGENS_URL", SA_IMAGENS_URL)
                .putBoolean("UTILIZA_BLACKLIST", UTILIZA_BLACKLIST)
                .putBoolean("UTILIZA_ITENS_PERDIDOS", UTILIZA_ITENS_PERDIDOS)
                .putBoolean("UTILIZA_MOTIVO_CANCELAMENTO", UTILIZA_MOTIVO_CANCELAMENTO)
                .putInt("VISIBILIDADE_AVALIACOES_CLIENTE", VISIBILIDADE_AVALIACOES_CLIENTE);
        // Without salvarVersao, the stored APP_BUILD_VERSION_CODE is left as it was.
        if (salvarVersao) {
            editor.putInt("APP_BUILD_VERSION_CODE", AppConfig.AppBuild.VERSION_CODE);
        }
        // All the puts share one editor and one synchronous commit, so every key is written
        // together before saveConfig returns.
        editor.commit();
    }
}
