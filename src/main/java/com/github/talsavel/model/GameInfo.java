/*
 * Carries a game's URL, language, orientation and optional storage mapping as one Serializable
 * value, so it can travel as an Intent extra. No setters exist, so the value cannot change once
 * built.
 */
package com.github.talsavel.model;

import java.io.Serializable;

/**
 * What a game screen needs to open a game. storagePath and virtualStoragePath, when set, map a
 * path of the game's URL onto files under the app's external files dir.
 */
public class GameInfo implements Serializable {

    private String gameUrl;
    private String language;
    private boolean portrait;
    /**
     * Resolved against the external files dir. Example pair: games/Tank with virtual path /Tank.
     * PlayGameActivity never reads either field, and the test passes null for both there.
     */
    private String storagePath;
    private String virtualStoragePath;

    public GameInfo(String gameUrl, String language, boolean portrait, String storagePath, String virtualStoragePath) {
        this.gameUrl = gameUrl;
        this.language = language;
        this.portrait = portrait;
        this.storagePath = storagePath;
        this.virtualStoragePath = virtualStoragePath;
    }

    public String getGameUrl() {
        return gameUrl;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isPortrait() {
        return portrait;
    }

    public String getStoragePath() {
        return storagePath;
    }

    public String getVirtualStoragePath() {
        return virtualStoragePath;
    }
}
