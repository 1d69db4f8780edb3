package com.nearme.game.sdk.common.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ApiRequest implements Serializable{

    private static final long serialVersionUID = 4059808429728006510L;

    public int requestCode;
    public long seq;

    public byte[] params;


    @Override
    public boolean equals(Object o) {
        if (o instanceof ApiRequest) {
            boolean equal = false;
            ApiRequest r = (ApiRequest) o;
            if (r.requestCode == this.requestCode) {
                if (r.params == null && this.params == null) {
                    equal = true;
                } else {
                    if ((r.params == null && this.params != null) ||
                            (r.params != null && this.params == null)) {
                        equal = false;
                        return equal;
                    }
                    Set paramerSet = new HashSet();

                    for (byte p : r.params)
                        paramerSet.add(p);

                    Set paramerSet1 = new HashSet();
                    for (byte p : this.params)
                        paramerSet1.add(p);

                    equal = Arrays.equals(r.params, this.params);
                }
            }

            return equal;
        } else {
            return false;
        }
    }

}
