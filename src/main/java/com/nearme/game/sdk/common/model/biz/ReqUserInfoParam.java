/*
 * Holds a token and an ssoid for a user-info request. As a Parcelable it writes the two strings in
 * order, and CREATOR reads them back in that order and passes them to the constructor.
 */
package com.nearme.game.sdk.common.model.biz;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ReqUserInfoParam implements Parcelable,Serializable{

    private static final long serialVersionUID = -7044407677910014760L;
    private  String mToken;
    private  String mSsoid;

    public ReqUserInfoParam(String token, String ssoid) {
        mToken = token;
        mSsoid = ssoid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The token goes first and the ssoid second; createFromParcel relies on this order, so
        // swapping either side swaps the two values.
        dest.writeString(mToken);
        dest.writeString(mSsoid);
    }
   
        public static final Creator<ReqUserInfoParam> CREATOR = new Creator<ReqUserInfoParam>() {
            public ReqUserInfoParam createFromParcel(Parcel source){
                String token = source.readString();
                String ssoid = source.readString();
                // Rebuilding goes through the public constructor, because both fields are private
                // and there is no no-argument constructor.
                return new ReqUserInfoParam(token, ssoid);
            }
            public ReqUserInfoParam[] newArray(int size) {
                return new ReqUserInfoParam[size];
            }
        };
        
        
}
