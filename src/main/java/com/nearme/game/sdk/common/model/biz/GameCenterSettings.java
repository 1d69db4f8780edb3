/*
 * Holds the game's settings: single-game and debug flags, key and secret, orientation, package and
 * version details, and app and game types. It travels between components both as Serializable and
 * as Parcelable. writeToParcel and CREATOR must stay in step: the first writes eight fields in a
 * fixed order, and the second builds an empty instance and reads them back in that same order.
 */
package com.nearme.game.sdk.common.model.biz;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class GameCenterSettings implements Parcelable,Serializable{

    private static final long serialVersionUID = -6724408697032535570L;
    /**
     * The fields are public and also have getters and setters, so direct access and the accessors
     * read and write the same values.
     */
    public boolean isSingleGame;
    public String app_key;
    public String app_secret;

    public boolean isDebugModel = false;
    public boolean isOrientationPort= false;

    public String pkgName;
    public int versionCode;
    public String versionName;

    public int appType;
    public int gameType;

    /**
     * The no-argument constructor lets createFromParcel build an empty instance and then fill each
     * field from the parcel.
     */
    public GameCenterSettings() {
    }
    public GameCenterSettings(boolean isSingleGame, String app_key,
            String app_secret, boolean isDebugModel,boolean isOrientationPort) {
        super();
        this.isSingleGame = isSingleGame;
        this.app_key = app_key;
        this.app_secret = app_secret;
        this.isDebugModel = isDebugModel;
        this.isOrientationPort = isOrientationPort;
    }
    /**
     * Chains to the five-argument constructor and then sets gameType; pkgName, versionCode and
     * versionName stay null or 0 until their setters run.
     */
    public GameCenterSettings(boolean isSingleGame, String app_key,
            String app_secret, boolean isDebugModel,boolean isOrientationPort, int gameType) {
        this(isSingleGame, app_key, app_secret, isDebugModel, isOrientationPort);
        this.gameType = gameType;
    }
    @Override
    public int describeContents() {
        // Returning 0 means the parcel carries no file descriptors.
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel stores no field names, so this order must match the reads in createFromParcel
        // exactly; reordering either side shifts every later value. Booleans are written as 1 for
        // true and 0 for false.
        dest.writeInt(isSingleGame?1:0);
        dest.writeString(app_key);
        dest.writeString(app_secret);
        dest.writeInt(isDebugModel?1:0);
        dest.writeInt(isOrientationPort?1:0);
        dest.writeString(pkgName);
        dest.writeInt(versionCode);
        dest.writeString(versionName);
        
    }
    
    public static final Creator<GameCenterSettings> CREATOR = new Creator<GameCenterSettings>()
    {
        @Override
        public final GameCenterSettings createFromParcel(Parcel source)
        {
            GameCenterSettings settings = new GameCenterSettings();
            // Any int other than 1 reads back as false, mirroring the flag ? 1 : 0 encoding used
            // on the write side.
            settings.isSingleGame = (source.readInt()==1);
            settings.app_key = source.readString();
            settings.app_secret = source.readString();
            settings.isDebugModel = (source.readInt()==1);
            settings.isOrientationPort = (source.readInt()==1);
            settings.pkgName = source.readString();
            settings.versionCode = source.readInt();
            settings.versionName = source.readString();

            return settings;
        }

        @Override
        public final GameCenterSettings[] newArray(int size)
        {
            // The array comes back with every slot null; the parcel framework fills it.
            return new GameCenterSettings[size];
        }
    };
    public String getApp_key() {
        return app_key;
    }
    public void setApp_key(String app_key) {
        this.app_key = app_key;
    }
    public String getApp_secret() {
        return app_secret;
    }
    public void setApp_secret(String app_secret) {
        this.app_secret = app_secret;
    }
    public boolean isDebugModel() {
        return isDebugModel;
    }
    public void setDebugModel(boolean isDebugModel) {
        this.isDebugModel = isDebugModel;
    }
    public boolean isOrientationPort() {
        return isOrientationPort;
    }
    public void setOrientationPort(boolean isOrientationPort) {
        this.isOrientationPort = isOrientationPort;
    }
    public String getPkgName() {
        return pkgName;
    }
    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }
    public int getVersionCode() {
        return versionCode;
    }
    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }
    public String getVersionName() {
        return versionName;
    }
    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
    public boolean isSingleGame() {
        return isSingleGame;
    }
    public void setSingleGame(boolean isSingleGame) {
        this.isSingleGame = isSingleGame;
    }
    
    
}
