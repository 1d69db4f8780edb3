/*
 * Converts objects to and from Java serialization bytes. Both methods return null on any failure
 * instead of throwing, and only the reader prints the error.
 */
package com.nearme.game.sdk.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class IOUtil {



    /**
     * Needs a complete serialized stream, header included. A null array fails inside the try
     * block, and the method then returns null.
     */
    public static Object ByteArrToObject(byte[] bytArray){
        Object object= null;
        try {
            ByteArrayInputStream bi =new ByteArrayInputStream(bytArray);
            try (ObjectInputStream oi = new ObjectInputStream(bi)){
                object = oi.readObject();

            }
        }catch (Exception e){
         e.printStackTrace();
        }

        return object;
    }

    /**
     * Anything not Serializable makes writeObject throw, and the method then returns null without
     * logging.
     */
    public static byte[] ObjectToByte(Object obj){
        byte[] data = null;
        try {
            ByteArrayOutputStream bo=new ByteArrayOutputStream();
            try (ObjectOutputStream oo=new ObjectOutputStream(bo)){
                oo.writeObject(obj);
                data=bo.toByteArray();
            }
        }catch (Exception e){
        }

        return data;
    }


}
