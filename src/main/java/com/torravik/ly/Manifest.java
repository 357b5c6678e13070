package com.torravik.ly;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * Permission names are prefixed with the package name, making them unique to this app.
     */
    public static final class permission {
        /**
         *  Permission so only C2D Messages send by the same package that
         *   the clients use are picked up.
        */
        public static final String C2D_MESSAGE="com.torravik.ly.permission.C2D_MESSAGE";
    }
}
