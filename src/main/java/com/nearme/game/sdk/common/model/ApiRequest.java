/*
 * Carries a request as an integer code, a sequence number and a raw byte payload, and defines
 * equality over the code and the payload contents only.
 */
package com.nearme.game.sdk.common.model;

import java.io.Serializable;
import java.util.Arrays;

public class ApiRequest implements Serializable{

    private static final long serialVersionUID = 4059808429728006510L;

    public int requestCode;
    public long seq;

    public byte[] params;


    @Override
    public boolean equals(Object o) {
        // seq is never compared, so two requests with the same code and equal payload bytes are
        // equal even when their sequence numbers differ.
        if (o instanceof ApiRequest) {
            boolean equal = false;
            ApiRequest other = (ApiRequest) o;
            if (other.requestCode == this.requestCode) {
                // Two null payloads count as equal, and exactly one null payload makes the result
                // false; otherwise Arrays.equals compares the arrays element by element.
                if (other.params == null && this.params == null) {
                    equal = true;
                } else {
                    if ((other.params == null && this.params != null) ||
                            (other.params != null && this.params == null)) {
                        equal = false;
                        return equal;
                    }
                    equal = Arrays.equals(other.params, this.params);
                }
            }

            return equal;
        } else {
            return false;
        }
    }

}
